/*
 * Holds the pattern for an auth callback URL whose transaction id has 1 to 128 letters, digits,
 * underscores or hyphens.
 */
package cn.selrirex.app;

import java.util.regex.Pattern;

public abstract class AuthCallbackUrls {
    /**
     * matches() must cover the whole string, so extra query parameters or trailing text are
     * rejected.
     */
    public static final Pattern callbackUrl = Pattern.compile("selrirex-auth://callback\\?transaction_id=[A-Za-z0-9_-]{1,128}");
}
