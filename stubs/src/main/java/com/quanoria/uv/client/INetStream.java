// Stand-in for the RTMP library's stream type, which no registry serves: only the members that the
// project calls. The stream itself is the project's own UltraNetStream.
package com.quanoria.uv.client;

import java.util.Map;

public interface INetStream {

    /** A stream's listener: it does nothing until overridden. */
    class ListenerAdapter {
        public void onNetStatus(INetStream source, Map<String, Object> info) {
        }
    }
}
