/*
 * Tests UrlPolicy directly, with no activity, against a set of three origin strings. The test
 * expects two of them never to match: a plain-HTTP one and one carrying a path and query.
 */
package cn.selrirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class UrlPolicyTest {
    final UrlPolicy policy = new UrlPolicy(new HashSet<>(List.of("https://www.service.example", "http://plain.example", "https://q.example/?a")));

    /**
     * Route names match case-insensitively, and %2D decodes to a hyphen. parseDeepLink returns
     * null for an empty fragment or query, a second parameter, a bad or cut-off escape, a plus
     * sign, an extra path segment, a query next to a fragment, or leading whitespace.
     */
    @Test
    public void deepLinkRoutesTakeOneStrictlyDecodedParameter() {
        assertEquals("ab-1", policy.parseDeepLink("selrirex://space?id=ab%2D1").params.get("id"));
        assertEquals("main", policy.parseDeepLink("https://service.example/").action);
        assertEquals("main", policy.parseDeepLink("selrirex://MAIN").action);
        assertNull(policy.parseDeepLink("https://service.example/#"));
        assertNull(policy.parseDeepLink("selrirex://main?"));
        assertNull(policy.parseDeepLink("selrirex://space?id=x&y=z"));
        assertNull(policy.parseDeepLink("selrirex://space?id=%4"));
        assertNull(policy.parseDeepLink("selrirex://space?id=%zz"));
        assertNull(policy.parseDeepLink("selrirex://space?id=a+b"));
        assertNull(policy.parseDeepLink("selrirex://space/x?id=a"));
        assertNull(policy.parseDeepLink("https://service.example/?x=1#main"));
        assertNull(policy.parseDeepLink(" selrirex://main"));
    }

    /**
     * Origins match on scheme, host and the default port and ignore path, query and fragment, but
     * user info is refused. APK links must be HTTPS and sit directly under /download/. A welcome
     * URL may carry a fragment but not a query.
     */
    @Test
    public void originsPagesAndApkLinks() {
        assertTrue(policy.isAllowedOrigin("https://www.service.example:443/any?q#f"));
        assertFalse(policy.isAllowedOrigin("http://plain.example/"));
        assertFalse(policy.isAllowedOrigin("https://q.example/"));
        assertFalse(policy.isAllowedOrigin("https://user@www.service.example/"));
        assertTrue(policy.isApkUrl("https://service.example/download/app-1.2.apk"));
        assertFalse(policy.isApkUrl("https://service.example/download/a/app.apk"));
        assertFalse(policy.isApkUrl("http://service.example/download/app.apk"));
        assertTrue(policy.isRootUrl("https://service.example"));
        assertFalse(policy.isRootUrl("https://service.example/index.html"));
        assertTrue(policy.isMainUrl("https://SERVICE.example/index.html"));
        assertTrue(policy.isWelcomeUrl("https://service.example/welcome.html#x"));
        assertFalse(policy.isWelcomeUrl("https://service.example/welcome.html?x"));
    }
}
