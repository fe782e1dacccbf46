/*
 * Checks URLs and deep links against one fixed service origin and a set of HTTPS origins passed to
 * the constructor. Every check starts with parseUri, which bounds the length and turns parse
 * errors into null, and compares origins built by toOrigin. parseDeepLink accepts either the
 * custom selrirex scheme or an HTTPS main-page URL with a fragment. It hands the route name and
 * query to resolveRoute, which looks the name up in the static route table and validates one
 * key=value parameter through decodeStrict. The tables are static and read-only; each instance
 * holds only the fixed origin and the allowed set.
 */
package cn.selrirex.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class UrlPolicy {
    /**
     * Applied after percent-decoding, so a route parameter must end up as 1 to 128 letters,
     * digits, underscores or hyphens; spaces, dots and non-ASCII text are refused.
     */
    public static final Pattern paramPattern = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    public static final Set mainPaths = Collections.unmodifiableSet(new HashSet(Arrays.asList("/", "/index.html")));
    public static final Set welcomePaths = Collections.unmodifiableSet(new HashSet(Arrays.asList("/welcome.html")));
    /**
     * Must match the whole raw path, so only a file directly under /download/ qualifies, e.g.
     * /download/app-1.2.apk; a nested path fails because the class excludes the slash.
     */
    public static final Pattern apkPattern = Pattern.compile("/download/[A-Za-z0-9._-]+\\.apk");
    public static final Map routes;
    /**
     * parseOrigin returns null on bad input, which is why the single-origin checks also test this
     * field for null.
     */
    public final Origin origin = parseOrigin("https://service.example/");
    public final Set allowedOrigins;

    static {
        HashMap routeSpecs = new HashMap();
        routeSpecs.put("inning", new RouteSpec("kreview", "id", "inning_id", false));
        routeSpecs.put("space", new RouteSpec("space", "id", "id", false));
        routeSpecs.put("main", new RouteSpec("main", null, null, false));
        routeSpecs.put("overview", new RouteSpec("overview", null, null, false));
        routeSpecs.put("setting", new RouteSpec("setting", null, null, false));
        routeSpecs.put("vip", new RouteSpec("vip", null, null, false));
        routeSpecs.put("enableservice", new RouteSpec("enableservice", null, null, false));
        routeSpecs.put("kreview", new RouteSpec("kreview", "inning_id", "inning_id", true));
        routes = Collections.unmodifiableMap(routeSpecs);
    }

    public UrlPolicy(HashSet urls) {
        HashSet allowed = new HashSet();
        Iterator it = urls.iterator();
        while (it.hasNext()) {
            // Each element is cast to String; anything parseOrigin rejects, such as a URL with a
            // query or a non-main path, is dropped silently, and http origins are dropped on the
            // next line.
            Origin candidate = parseOrigin((String) it.next());
            if (candidate != null && "https".equals(candidate.scheme) && candidate.hasValidOrigin()) {
                allowed.add(candidate);
            }
        }
        this.allowedOrigins = Collections.unmodifiableSet(allowed);
    }

    public static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    public static Origin parseOrigin(String value) {
        URI uri = parseUri(4096, value);
        if (uri == null || uri.isOpaque() || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            return null;
        }
        if (!mainPaths.contains(uri.getRawPath()) && !uri.getRawPath().isEmpty()) {
            return null;
        }
        Origin candidate = toOrigin(uri);
        if (!candidate.hasValidOrigin() || !("https".equals(candidate.scheme) || "http".equals(candidate.scheme))) {
            return null;
        }
        return candidate;
    }

    public static Origin toOrigin(URI uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        String lowerHost = host == null ? null : host.toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        if (port == -1) {
            if ("https".equals(scheme)) {
                port = 443;
            } else if ("http".equals(scheme)) {
                port = 80;
            } else {
                port = -1;
            }
        }
        return new Origin(scheme, lowerHost, port);
    }

    public static URI parseUri(int maxLength, String value) {
        // Leading or trailing whitespace rejects the value rather than being trimmed; callers
        // choose the cap (512, 2048 or 4096), and any syntax error below becomes null instead of
        // an exception.
        if (value == null || value.isEmpty() || value.length() > maxLength || !value.equals(value.trim())) {
            return null;
        }
        try {
            return new URI(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static ActionRequest resolveRoute(String name, String query, boolean fromFragment) {
        if (name == null) {
            return null;
        }
        RouteSpec routeSpec = (RouteSpec) routes.get(name.toLowerCase(Locale.ROOT));
        // fragmentOnly routes are reachable only from an HTTPS fragment, never from a
        // custom-scheme host.
        if (routeSpec == null || (routeSpec.fragmentOnly && !fromFragment)) {
            return null;
        }
        String route = routeSpec.route;
        String key = routeSpec.key;
        if (key == null) {
            // Routes without a key accept no query at all; even an empty query string is refused,
            // since only null passes.
            return query == null ? new ActionRequest(route, Collections.emptyMap()) : null;
        }
        if (query == null || query.isEmpty() || query.length() > 1024) {
            return null;
        }
        // Exactly one '=' is required: "a&b" has none and "id=x&y=z" has two, so both fail;
        // "id=x&y" passes here, but its value x&y later fails paramPattern.
        int separator = query.indexOf('=');
        if (separator < 0 || query.indexOf('=', separator + 1) >= 0) {
            return null;
        }
        if (!key.equals(query.substring(0, separator))) {
            return null;
        }
        String rawValue = query.substring(separator + 1);
        // Example: for a spec whose key is id, "id=ab%2D1" gives raw value ab%2D1, which decodes
        // to ab-1, passes paramPattern and is returned under the spec's paramName.
        String decoded = decodeStrict(rawValue);
        if (decoded == null || !paramPattern.matcher(decoded).matches()) {
            return null;
        }
        return new ActionRequest(route, Collections.singletonMap(routeSpec.paramName, decoded));
    }

    // Rejects malformed percent escapes and values that do not decode as UTF-8.
    private static String decodeStrict(String value) {
        int i = 0;
        // A value without '%' is returned as is, so null stays null and URLDecoder never runs on
        // it.
        if (value == null || value.indexOf('%') < 0) {
            return value;
        }
        while (i < value.length()) {
            if (value.charAt(i) != '%') {
                i++;
            } else {
                int first = i + 1;
                int second = i + 2;
                // Each '%' needs two hex digits after it: "%4" at the end and "%zz" return null,
                // while "%2d" passes.
                if (second >= value.length() || !isHexDigit(value.charAt(first)) || !isHexDigit(value.charAt(second))) {
                    return null;
                }
                i = second;
            }
        }
        try {
            String decoded = URLDecoder.decode(value, "UTF-8");
            // URLDecoder puts U+FFFD in place of bytes that are not valid UTF-8, so its presence,
            // even as an escaped literal, rejects the value; '+' becomes a space, which
            // paramPattern refuses.
            if (decoded.indexOf('\uFFFD') >= 0) {
                return null;
            }
            return decoded;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean isApkUrl(String value) {
        URI uri = parseUri(4096, value);
        if (uri == null || uri.isOpaque() || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || this.origin == null) {
            return false;
        }
        String rawPath = uri.getRawPath();
        if (rawPath == null || !apkPattern.matcher(rawPath).matches()) {
            return false;
        }
        Origin candidate = toOrigin(uri);
        return "https".equals(candidate.scheme) && candidate.equals(this.origin);
    }

    public final boolean isRootUrl(String value) {
        URI uri = parseUri(512, value);
        if (uri == null || uri.isOpaque() || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            return false;
        }
        String rawPath = uri.getRawPath();
        // Unlike isMainUrl, an empty path counts here and /index.html does not.
        return (rawPath == null || rawPath.isEmpty() || "/".equals(rawPath)) && this.origin != null && toOrigin(uri).equals(this.origin);
    }

    public final boolean isWelcomeUrl(String value) {
        URI uri;
        // The fragment is not examined, so "/welcome.html#x" on the fixed origin is accepted; the
        // scheme comes only from equality with the fixed origin.
        return !(value == null || (uri = parseUri(4096, value)) == null || this.origin == null || uri.isOpaque() || uri.getRawQuery() != null || uri.getRawUserInfo() != null || !welcomePaths.contains(uri.getRawPath()) || !toOrigin(uri).equals(this.origin));
    }

    public final boolean isMainUrl(String value) {
        URI uri;
        return !(value == null || (uri = parseUri(4096, value)) == null || this.origin == null || uri.isOpaque() || uri.getRawQuery() != null || uri.getRawUserInfo() != null || !mainPaths.contains(uri.getRawPath()) || !toOrigin(uri).equals(this.origin));
    }

    public final boolean isAllowedOrigin(String value) {
        URI uri = parseUri(4096, value);
        // Only scheme, host and port are compared, so any path, query or fragment on an allowed
        // origin passes; user info alone is refused.
        if (uri == null || uri.isOpaque() || uri.getRawUserInfo() != null) {
            return false;
        }
        Origin candidate = toOrigin(uri);
        return "https".equals(candidate.scheme) && candidate.hasValidOrigin() && this.allowedOrigins.contains(candidate);
    }

    public final ActionRequest parseDeepLink(String value) {
        URI uri = parseUri(2048, value);
        if (uri == null || uri.isOpaque() || uri.getRawUserInfo() != null || this.origin == null) {
            return null;
        }
        if ("selrirex".equalsIgnoreCase(uri.getScheme())) {
            if (uri.getPort() != -1 || uri.getRawFragment() != null) {
                return null;
            }
            String host = uri.getHost();
            String rawPath = uri.getRawPath();
            if (host != null && (rawPath == null || rawPath.isEmpty() || "/".equals(rawPath))) {
                return resolveRoute(host, uri.getRawQuery(), false);
            }
            return null;
        } else if (!"https".equals(toOrigin(uri).scheme) || !toOrigin(uri).equals(this.origin) || !mainPaths.contains(uri.getRawPath())) {
            return null;
        } else {
            if (uri.getRawQuery() != null) {
                return null;
            }
            String rawFragment = uri.getRawFragment();
            if (rawFragment == null || rawFragment.isEmpty()) {
                // A missing fragment opens main, but a bare "#" gives an empty fragment and is
                // rejected.
                if (rawFragment == null) {
                    return new ActionRequest("main", Collections.emptyMap());
                }
                return null;
            } else if (rawFragment.indexOf('#') >= 0) {
                return null;
            } else {
                // Splits at the first '?': "#kreview?inning_id=9" calls resolveRoute("kreview",
                // "inning_id=9", true), while "#main" passes a null query.
                int queryStart = rawFragment.indexOf('?');
                return resolveRoute(queryStart < 0 ? rawFragment : rawFragment.substring(0, queryStart), queryStart >= 0 ? rawFragment.substring(queryStart + 1) : null, true);
            }
        }
    }
}
