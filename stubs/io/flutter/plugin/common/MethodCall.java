// Stand-in for the Flutter embedding's MethodCall: no registry here serves the engine that loads
// this plug-in. The arguments are a Map, as the standard codec gives them.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Unlike Flutter's, JSONObject arguments are not read here.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
