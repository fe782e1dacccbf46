/*
 * Keeps the extension passed in, plus a default one from a reflective factory, and returns a
 * read-only list of extensions.
 */
package cn.selrirex.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class HookRegistry {
    public final List<Extension> extensions;

    static {
        Pattern.compile("[A-Za-z0-9_-]{1,128}");
        new HashSet(Arrays.asList(new String[]{"secret", "redeem_secret", "client_secret", "access_token", "refresh_token", "id_token", "code_verifier", "pkce_verifier", "authorization", "token", "subject", "user_id"}));
        new HashSet(Arrays.asList(new String[]{"state", "nonce", "code_challenge", "code_challenge_method", "authorization_url", "client_id", "scope", "redirect_uri", "provider"}));
    }

    /**
     * placeholder is not read.
     */
    public HookRegistry(Extension extension, Placeholder placeholder) {
        Extension defaultExtension;
        // Looked up reflectively; falls back to a plain instance when unavailable
        try {
            // invoke with a null receiver calls a static create method. If the method is missing
            // or fails, the exception is caught and a new instance is used.
            defaultExtension = (Extension) FeatureGate.class.getMethod("create", (Class<?>[]) null).invoke(null, (Object[]) null);
        } catch (ReflectiveOperationException | LinkageError e) {
            defaultExtension = new Extension();
        }
        // Reference equality decides: the same instance is listed once, and two different
        // instances are listed in the order passed, then default. A fallback instance is always
        // new, so that branch always lists two.
        this.extensions = extension == defaultExtension
                ? Collections.singletonList(extension)
                : Arrays.asList(new Extension[]{extension, defaultExtension});
    }

    /**
     * The inner loop walks an empty list, so the map is never filled and the result is always an
     * empty read-only list.
     */
    public List getExtensions() {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Extension extension : this.extensions) {
            for (Object entry : Collections.emptyList()) {
                if (entry != null) {
                    throw new ClassCastException();
                }
            }
        }
        return Collections.unmodifiableList(new ArrayList(linkedHashMap.values()));
    }
}
