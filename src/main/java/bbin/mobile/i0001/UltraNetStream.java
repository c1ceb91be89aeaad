/*
 * Receives the server's onStatus info for one UltraNetConnection. Constructing it registers it in
 * the connection's stream list, and the connection calls onStatus on the main looper, which hands
 * the info to each added listener.
 */
package bbin.mobile.i0001;

import com.quanoria.uv.client.INetStream;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stream of an UltraNetConnection: its listeners get the onStatus info that reaches the connection.
 */
public class UltraNetStream implements INetStream {
    private final List<ListenerAdapter> listeners = new CopyOnWriteArrayList<>();

    public UltraNetStream(UltraNetConnection connection) {
        // Streams are only ever added to this list, so the stream gets every status for the
        // connection's lifetime.
        connection.streams.add(this);
    }

    public void addEventListener(ListenerAdapter listener) {
        listeners.add(listener);
    }

    void onStatus(Map<String, Object> info) {
        for (ListenerAdapter listener : listeners) {
            listener.onNetStatus(this, info);
        }
    }
}
