/*
 * Checks billing bridge calls by method name and exact parameter set, and maps billing error codes
 * to status numbers. Every failed check throws IllegalArgumentException whose message is
 * billing_invalid. parseRequest never returns normally, so callers must read the message of the
 * exception it throws.
 */
package cn.selrirex.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public abstract class BillingValidator {

    /**
     * Product ids have 1 to 128 letters, digits, dots, underscores or hyphens.
     */
    public static final Pattern productIdPattern = Pattern.compile("[A-Za-z0-9._-]{1,128}");
    public static final HashSet providers = new HashSet(Arrays.asList("huawei", "google"));
    /**
     * Requires a lowercase UUID of version 4 with variant bits 8, 9, a or b in the fourth group.
     * An uppercase UUID or one of another version fails.
     */
    public static final Pattern purchaseIdPattern = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");

    public static IllegalArgumentException invalidRequest() {
        return new IllegalArgumentException("billing_invalid");
    }

    /**
     * 499 cancelled, 409 busy, 400 invalid, 503 unavailable; any other code, null included, gives
     * 502.
     */
    public static int statusCodeFor(String code) {
        if ("billing_cancelled".equals(code)) {
            return 499;
        }
        if ("billing_busy".equals(code)) {
            return 409;
        }
        if ("billing_invalid".equals(code)) {
            return 400;
        }
        if ("billing_unavailable".equals(code)) {
            return 503;
        }
        return 502;
    }

    /**
     * Each case checks the exact key set first, then the type and form of each value. A null
     * method becomes the empty string and takes the default branch.
     */
    public static BridgeRequest parseRequest(String method, HashMap params) {
        if (method == null) {
            method = "";
        }
        switch (method) {
            case "queryProducts":
                // Exactly two keys. Example: the ids ["a","a"] fail the duplicate check, and
                // eleven ids fail the size check.
                requireKeys(params, "provider", "product_ids");
                requireProvider(params);
                Object productIdsValue = params.get("product_ids");
                if (!(productIdsValue instanceof List)) {
                    throw invalidRequest();
                }
                List list = (List) productIdsValue;
                if (list.isEmpty() || list.size() > 10) {
                    throw invalidRequest();
                }
                ArrayList validIds = new ArrayList();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Object item = it.next();
                    if (!(item instanceof String)) {
                        throw invalidRequest();
                    }
                    String productId = (String) item;
                    // contains on the list makes this loop quadratic, which the limit of 10 keeps
                    // small.
                    if (!productIdPattern.matcher(productId).matches() || validIds.contains(productId)) {
                        throw invalidRequest();
                    }
                    validIds.add(productId);
                }
                // The read-only list is built but not stored, so only the checks have an effect.
                Collections.unmodifiableList(validIds);
                break;
            case "purchase":
                requireKeys(params, "provider", "product_id", "purchase_id");
                Object productIdValue = params.get("product_id");
                // Checked before the provider, so a request with both a bad product id and a bad
                // provider fails on the product id first; both give billing_invalid.
                if (!(productIdValue instanceof String) || !productIdPattern.matcher((String) productIdValue).matches()) {
                    throw invalidRequest();
                }
                Object purchaseIdValue = params.get("purchase_id");
                if (!(purchaseIdValue instanceof String)) {
                    throw invalidRequest();
                }
                String purchaseId = (String) purchaseIdValue;
                if (purchaseId == null || !purchaseIdPattern.matcher(purchaseId).matches()) {
                    throw invalidRequest();
                }
                requireProvider(params);
                break;
            case "queryPendingPurchases":
                requireKeys(params, "provider");
                requireProvider(params);
                break;
            default:
                throw invalidRequest();
        }
        // Well-formed requests are still reported as unavailable
        throw new IllegalArgumentException("billing_unavailable");
    }

    /**
     * The key count must equal the number of keys given, so an extra key fails even when all
     * required keys are there. Example: purchase with a fourth key is rejected.
     */
    public static void requireKeys(HashMap params, String... keys) {
        if (params.size() != keys.length) {
            throw invalidRequest();
        }
        for (String key : keys) {
            if (!params.containsKey(key)) {
                throw invalidRequest();
            }
        }
    }

    /**
     * The value must be a String in the providers set; a missing key gives null, which is not a
     * String and is rejected.
     */
    public static String requireProvider(HashMap params) {
        Object provider = params.get("provider");
        if (!(provider instanceof String) || !providers.contains(provider)) {
            throw invalidRequest();
        }
        return (String) provider;
    }
}
