/*
 * Patterns for image data URIs: base64 raster images, URL-encoded SVG and base64 SVG.
 */
package cn.selrirex.app;

import java.util.regex.Pattern;

public abstract class ImageDataUris {
    /**
     * Matching ignores case. Group 1 holds the base64 body, which must have at least one character
     * and at most two padding signs at the end.
     */
    public static final Pattern base64ImagePattern = Pattern.compile("(?i)^data:image/(?:png|jpeg|gif|webp);base64,([A-Za-z0-9+/]+={0,2})$");
    /**
     * Group 1 is the rest of the line. A carriage return or line feed anywhere makes the match
     * fail.
     */
    public static final Pattern svgUrlPattern = Pattern.compile("(?i)^data:image/svg\\+xml,([^\\r\\n]+)$");
    public static final Pattern svgBase64Pattern = Pattern.compile("(?i)^data:image/svg\\+xml;base64,([A-Za-z0-9+/]+={0,2})$");
}
