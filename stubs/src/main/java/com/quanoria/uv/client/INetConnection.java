// Stand-in for the RTMP library's connection type, which no registry serves: only the members that the
// project calls. The connection itself is the project's own UltraNetConnection.
package com.quanoria.uv.client;

import java.util.Map;

public interface INetConnection {

    /** A connection's listener: each method does nothing until overridden. */
    class ListenerAdapter {
        public void onAsyncError(INetConnection source, String message, Exception e) {
        }

        public void onIOError(INetConnection source, String message) {
        }

        public void onNetStatus(INetConnection source, Map<String, Object> info) {
        }
    }
}
