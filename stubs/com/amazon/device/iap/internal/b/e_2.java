// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
// The context of one store request, as the vendored handlers in b/e use it: c() the request id, d() where
// values and the response go (Sink.a(key, value) keeps a value, Sink.a(response) takes the response).
package com.amazon.device.iap.internal.b;

import java.util.HashMap;
import java.util.Map;

public class e_2 {
    private final String requestId;
    private final Sink sink = new Sink();

    public e_2(String requestId) {
        this.requestId = requestId;
    }

    public String c() {
        return requestId;
    }

    public Sink d() {
        return sink;
    }

    public static class Sink {
        public final Map<String, Object> values = new HashMap<>();
        public Object response;

        public void a(String key, Object value) {
            values.put(key, value);
        }

        public void a(Object response) {
            this.response = response;
        }
    }
}
