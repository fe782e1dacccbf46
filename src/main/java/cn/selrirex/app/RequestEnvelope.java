/*
 * Bridge request with type, id, payload and extras, whose fields cannot be reassigned.
 */
package cn.selrirex.app;

import java.util.Collections;
import java.util.Map;

public final class RequestEnvelope {
    public final String id;
    public final Map<String, Object> extras;
    public final String payload;
    public final String type;

    public RequestEnvelope(String type, String id, Map<String, Object> extras, String payload) {
        this.type = type;
        this.id = id;
        // A null map becomes an empty map. Otherwise the map is wrapped in a read-only view, so
        // callers can't change it through this field, but later changes to the caller's map still
        // show.
        this.extras = extras == null ? Collections.emptyMap() : Collections.unmodifiableMap(extras);
        this.payload = payload;
    }
}
