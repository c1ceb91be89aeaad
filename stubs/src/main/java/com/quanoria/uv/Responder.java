// Stand-in for the RTMP library's Responder type, which no registry serves: only the members that the
// project calls. It answers one server call made by UltraNetConnection.call.
package com.quanoria.uv;

import java.util.Map;

public interface Responder {
    void onResult(Object result);

    void onStatus(Map<String, Object> info);
}
