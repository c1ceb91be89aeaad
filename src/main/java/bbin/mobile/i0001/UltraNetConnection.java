/*
 * Runs an RTMP client over one socket. connect does the version-3 handshake, sends the connect
 * command and starts a reader thread; call sends further commands whose answers are matched by
 * transaction id. The reader thread rebuilds messages with ChunkReader, decodes them from AMF0 and
 * hands each to dispatch, which posts every callback to the main looper. Writes from any thread go
 * through the static write, which locks the output stream for each message. The closed and
 * connected flags, guarded by this object's lock, make close run once and decide whether Closed or
 * Failed is reported.
 */
package bbin.mobile.i0001;

import android.os.Handler;
import android.os.Looper;

import com.quanoria.uv.Responder;
import com.quanoria.uv.client.INetConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The RTMP client: the plain handshake, then AMF0 commands in chunks. The server's answers and calls
 * reach the listeners, responders and the client object on the main looper.
 */
public class UltraNetConnection implements INetConnection {
    /**
     * RTMP message type ids; write and ChunkReader branch on these two only.
     */
    public static final int SET_CHUNK_SIZE = 1;
    public static final int COMMAND = 20;
    private static final int CHUNK_SIZE = 128;
    private static final int HANDSHAKE_SIZE = 1536;

    /**
     * Copy-on-write because the main looper iterates this list while other code may still add
     * listeners.
     */
    private final List<ListenerAdapter> listeners = new CopyOnWriteArrayList<>();
    /**
     * Package-visible so UltraNetStream's constructor can register itself; every stream gets each
     * onStatus the server sends.
     */
    final List<UltraNetStream> streams = new CopyOnWriteArrayList<>();
    /**
     * Values are numbers of seconds, read by timeout while connecting.
     */
    private final Map<String, Object> configuration = new HashMap<>();
    /**
     * Keyed by transaction id; synchronized because call adds entries on the caller's thread while
     * the reader thread removes them.
     */
    private final Map<Integer, Responder> responders = Collections.synchronizedMap(new HashMap<Integer, Responder>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Socket socket = new Socket();
    private OutputStream out;
    private Object client;
    /**
     * The last transaction id used; 1 belongs to the connect command, so call pre-increments and
     * the first call gets 2.
     */
    private int transaction = 1;
    /**
     * Volatile because the reader thread sets it while connected() is read from other threads.
     */
    private volatile boolean connected;
    private boolean closed;

    public void addEventListener(ListenerAdapter listener) {
        listeners.add(listener);
    }

    public void client(Object client) {
        this.client = client;
    }

    public Map<String, Object> configuration() {
        return configuration;
    }

    public boolean connected() {
        return connected;
    }

    /** Connects to rtmp://host[:port]/app and sends the connect command; its answer arrives later. */
    public void connect(String url) {
        try {
            URI uri = URI.create(url);
            int timeout = timeout("handshakeTimeout");
            // A URI without a port gives -1, so the RTMP default 1935 is used; a timeout of 0
            // waits without limit.
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), timeout);
            socket.setSoTimeout(timeout);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            // C0 is the version byte 3 and C1 is 1536 random bytes; the server must answer S0 = 3,
            // then S1, which is echoed back as C2, then S2, which is read and dropped.
            byte[] c1 = new byte[HANDSHAKE_SIZE];
            new Random().nextBytes(c1);
            out.write(3);
            out.write(c1);
            out.flush();
            if (in.readUnsignedByte() != 3) {
                throw new IOException("not an RTMP version 3 server");
            }
            byte[] s1 = new byte[HANDSHAKE_SIZE];
            in.readFully(s1);
            out.write(s1);
            out.flush();
            in.readFully(new byte[HANDSHAKE_SIZE]);
            int inactivity = timeout("inactivityTimeout");
            int io = timeout("IOTimeout");
            // For the rest of the session the read timeout is the smaller of the two when both are
            // set, else whichever is nonzero: inactivity 5 and IO 2 give 2000 ms, inactivity 0 and
            // IO 1 give 1000 ms, both 0 give no limit. A read that times out ends the reader
            // thread, which closes the connection.
            socket.setSoTimeout(inactivity == 0 || (io != 0 && io < inactivity) ? io : inactivity);

            Map<String, Object> command = new HashMap<>();
            command.put("app", uri.getPath().substring(1));
            command.put("tcUrl", url);
            // Transaction id 1 marks the connect command; dispatch treats the answer carrying that
            // id as the connection's result.
            write(out, CHUNK_SIZE, COMMAND, encode("connect", 1, command));
            // Started only after the handshake, so from here on this thread alone reads the input
            // stream.
            new Thread(() -> read(in)).start();
        } catch (Exception e) {
            // close reports nothing here because connected is still false; the Failed status
            // follows it.
            close();
            netStatus(info("error", "NetConnection.Connect.Failed"));
        }
    }

    /** Calls the server's method; args null means none. Its answer goes to the responder. */
    public synchronized void call(String name, Responder responder, Object... args) throws IOException {
        // The id is both the key for this responder and the transaction sent in the command; the
        // method lock keeps the increment and the put together.
        responders.put(++transaction, responder);
        write(out, CHUNK_SIZE, COMMAND, encode(command(name, transaction, args)));
    }

    /** An AMF0 command's values: its name, transaction id, a null command object, then the args (null for none). */
    public static Object[] command(String name, int transaction, Object[] args) {
        List<Object> command = new ArrayList<>();
        // The third value is AMF0 null because these commands carry no command object.
        Collections.addAll(command, name, transaction, null);
        if (args != null) {
            Collections.addAll(command, args);
        }
        return command.toArray();
    }

    public void close() {
        boolean wasConnected;
        // Only the first call gets past this check; later calls, including the reader thread's
        // once the socket is closed, return at once.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            wasConnected = connected;
            connected = false;
        }
        try {
            // Closing the socket makes the reader thread's blocked read throw, which ends that
            // thread.
            socket.close();
        } catch (IOException ignored) {
        }
        // Closed is reported only for a connection the server answered with _result; a failed or
        // rejected one reports its own status instead.
        if (wasConnected) {
            netStatus(info("status", "NetConnection.Connect.Closed"));
        }
    }

    /** A configuration key in seconds, as milliseconds; 0 (no limit) when absent. */
    private int timeout(String key) {
        Object seconds = configuration.get(key);
        // A value that is not a Number throws ClassCastException, which makes connect fail; 2
        // gives 2000.
        return seconds == null ? 0 : ((Number) seconds).intValue() * 1000;
    }

    private void read(DataInputStream in) {
        ChunkReader reader = new ChunkReader(in);
        try {
            // Loops until a read or decode throws: end of stream, a read timeout, a closed socket,
            // an unknown AMF0 type or a malformed command.
            while (true) {
                dispatch(decode(reader.read()));
            }
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                // A failure before the connect answer, with no close, is reported as
                // Connect.Failed; after that answer, close reports Connect.Closed instead.
                if (!closed && !connected) {
                    netStatus(info("error", "NetConnection.Connect.Failed"));
                }
            }
            close();
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(List<Object> command) {
        final String name = (String) command.get(0);
        final int id = ((Number) command.get(1)).intValue();
        // Index 3 is the first value after the name, the transaction id and the command object,
        // that is, the result or the info object.
        final Object value = command.size() > 3 ? command.get(3) : null;
        boolean answer = name.equals("_result") || name.equals("_error");
        // Transaction 1 is the answer to the connect command.
        if (answer && id == 1) {
            if (name.equals("_result")) {
                // Set before the status is posted, so listeners already see connected() as true.
                connected = true;
            } else {
                // On _error, close reports nothing because connected was never set, and the
                // server's info, such as a rejection, goes to the listeners.
                close();
            }
            netStatus((Map<String, Object>) value);
        } else if (answer) {
            // Removing the entry means each responder answers once; an answer with an unknown id
            // is dropped.
            final Responder responder = responders.remove(id);
            if (responder != null) {
                mainHandler.post(() -> {
                    if (name.equals("_result")) {
                        responder.onResult(value);
                    } else {
                        responder.onStatus((Map<String, Object>) value);
                    }
                });
            }
        } else if (name.equals("onStatus")) {
            // Every registered stream gets the same info; message stream ids are never read.
            for (UltraNetStream stream : streams) {
                mainHandler.post(() -> stream.onStatus((Map<String, Object>) value));
            }
        } else {
            // Every value after the command object is an argument of the server's call, which is
            // posted to run on the main looper.
            final Object[] args = command.subList(3, command.size()).toArray();
            mainHandler.post(() -> invoke(name, args));
        }
    }

    private void invoke(String name, Object[] args) {
        try {
            // The client must have a public method of that name taking Object[], as a varargs
            // Object... method does; the arguments go in as that single array.
            client.getClass().getMethod(name, Object[].class).invoke(client, (Object) args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // The exception the client method threw is reported, unwrapped when it is an
            // Exception.
            asyncError(name + " failed", cause instanceof Exception ? (Exception) cause : e);
        } catch (Exception e) {
            // NoSuchMethodException and any other reflection failure end up here.
            asyncError("no client method " + name, e);
        }
    }

    private void asyncError(String message, Exception e) {
        // invoke calls this on the main looper, so listeners get async errors on the same thread
        // as net statuses.
        for (ListenerAdapter listener : listeners) {
            listener.onAsyncError(this, message, e);
        }
    }

    private void netStatus(final Map<String, Object> info) {
        // Posted so listeners always run on the main looper, whichever thread reported the status.
        mainHandler.post(() -> {
            for (ListenerAdapter listener : listeners) {
                listener.onNetStatus(this, info);
            }
        });
    }

    /**
     * The level/code map the server sends as status info; this class also builds it for the
     * statuses it reports itself.
     */
    public static Map<String, Object> info(String level, String code) {
        Map<String, Object> info = new HashMap<>();
        info.put("level", level);
        info.put("code", code);
        return info;
    }

    //************** RTMP chunks and AMF0, shared with the game server stand-in **************

    /** Sends one message on chunk stream 3 (2 for Set Chunk Size), in chunks of the given size. */
    public static void write(OutputStream out, int chunkSize, int type, byte[] body) throws IOException {
        // The header is one basic header byte with format 0, a zero timestamp, the 3-byte body
        // length, the type, and message stream id 0; each further chunk has only the format-3 byte
        // 0xC0 | stream. A 300-byte body at chunk size 128 goes as the 12-byte header plus 128
        // bytes, then 0xC3 plus 128, then 0xC3 plus 44.
        int stream = type == SET_CHUNK_SIZE ? 2 : 3;
        int length = body.length;
        // Locking the stream stops messages written by two threads from interleaving their chunks.
        synchronized (out) {
            out.write(new byte[] {(byte) stream, 0, 0, 0, (byte) (length >> 16), (byte) (length >> 8), (byte) length,
                    (byte) type, 0, 0, 0, 0});
            for (int i = 0; i < length; i += chunkSize) {
                if (i > 0) {
                    out.write(0xC0 | stream);
                }
                out.write(body, i, Math.min(chunkSize, length - i));
            }
            out.flush();
        }
    }

    /** Reads the AMF0 command messages out of their chunks; Set Chunk Size is applied, other messages skipped. */
    public static class ChunkReader {
        private final DataInputStream in;
        private int chunkSize = CHUNK_SIZE;
        /**
         * For each chunk stream: the message length, its type, and whether the last full header
         * had an extended timestamp.
         */
        private final Map<Integer, int[]> headers = new HashMap<>();
        /**
         * Partial message bodies are kept per chunk stream, so chunks of different streams may
         * interleave.
         */
        private final Map<Integer, ByteArrayOutputStream> messages = new HashMap<>();

        public ChunkReader(DataInputStream in) {
            this.in = in;
        }

        public byte[] read() throws IOException {
            while (true) {
                int first = in.readUnsignedByte();
                int format = first >> 6;
                int stream = first & 0x3F;
                // Chunk stream ids 0 and 1 mark the 2- and 3-byte basic headers: 0x01 followed by
                // 0x10 and 0x02 gives 64 + 16 + 512 = 592.
                if (stream == 0) {
                    stream = 64 + in.readUnsignedByte();
                } else if (stream == 1) {
                    stream = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
                }
                int[] header = headers.get(stream); // length, type, extended timestamp
                if (header == null) {
                    headers.put(stream, header = new int[3]);
                }
                // Format 0 carries the timestamp, length, type and a 4-byte message stream id;
                // format 1 drops the stream id, format 2 keeps only the timestamp, and format 3
                // reuses everything from the stream's last header.
                if (format < 3) {
                    int timestamp = readInt24();
                    if (format < 2) {
                        header[0] = readInt24();
                        header[1] = in.readUnsignedByte();
                        if (format == 0) {
                            in.readInt();
                        }
                    }
                    // A timestamp of 0xFFFFFF means 4 extended timestamp bytes follow; the flag
                    // stays set for the stream's later format-3 chunks.
                    header[2] = timestamp == 0xFFFFFF ? 1 : 0;
                }
                if (header[2] == 1) {
                    in.readInt();
                }
                ByteArrayOutputStream message = messages.get(stream);
                if (message == null) {
                    messages.put(stream, message = new ByteArrayOutputStream());
                }
                // Reads at most one chunk's worth of what the message still lacks, so a 300-byte
                // message at chunk size 128 arrives as 128, 128 and 44 bytes.
                byte[] part = new byte[Math.min(chunkSize, header[0] - message.size())];
                in.readFully(part);
                message.write(part);
                if (message.size() == header[0]) {
                    messages.remove(stream);
                    byte[] body = message.toByteArray();
                    if (header[1] == SET_CHUNK_SIZE) {
                        // The new size applies from the next chunk read; the top bit is masked
                        // off.
                        chunkSize = ByteBuffer.wrap(body).getInt() & 0x7FFFFFFF;
                    } else if (header[1] == COMMAND) {
                        // Other complete message types are dropped, and reading goes on.
                        return body;
                    }
                }
            }
        }

        private int readInt24() throws IOException {
            // Big-endian 24 bits.
            return in.readUnsignedByte() << 16 | in.readUnsignedShort();
        }
    }

    /**
     * Concatenates the AMF0 encodings of the values with no framing; decode reads such a body back
     * into a list.
     */
    public static byte[] encode(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object value : values) {
            writeValue(out, value);
        }
        return bytes.toByteArray();
    }

    public static List<Object> decode(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        List<Object> values = new ArrayList<>();
        // A ByteArrayInputStream's available() is the number of bytes left, so this reads every
        // value in the body.
        while (in.available() > 0) {
            values.add(readValue(in));
        }
        return values;
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.write(5);
        } else if (value instanceof Number) {
            out.write(0);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.write(1);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof String) {
            byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
            // The limit counts UTF-8 bytes: more than 65535 needs the long string marker with a
            // 4-byte length.
            if (text.length > 0xFFFF) {
                out.write(0x0C);
                out.writeInt(text.length);
                out.write(text);
            } else {
                out.write(2);
                writeKey(out, (String) value);
            }
        } else if (value instanceof Map) {
            out.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeKey(out, String.valueOf(entry.getKey()));
                writeValue(out, entry.getValue());
            }
            // An empty key followed by the end marker 9 closes the object.
            writeKey(out, "");
            out.write(9);
        } else {
            // Anything else must be a List or an Object[] and is sent as a strict array; other
            // types throw ClassCastException.
            Object[] items = value instanceof List ? ((List<?>) value).toArray() : (Object[]) value;
            out.write(0x0A);
            out.writeInt(items.length);
            for (Object item : items) {
                writeValue(out, item);
            }
        }
    }

    private static void writeKey(DataOutputStream out, String key) throws IOException {
        byte[] text = key.getBytes(StandardCharsets.UTF_8);
        out.writeShort(text.length);
        out.write(text);
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case 0:
                return in.readDouble();
            case 1:
                return in.readBoolean();
            case 2:
                return readText(in, in.readUnsignedShort());
            case 0x0C:
                return readText(in, in.readInt());
            case 8:
                in.readInt(); // an ECMA array's count, then its entries as an object's
            case 3:
                HashMap<String, Object> map = new HashMap<>();
                // Keys are read until the empty key, and then the end marker byte is consumed.
                for (String key = readText(in, in.readUnsignedShort()); !key.isEmpty();
                        key = readText(in, in.readUnsignedShort())) {
                    map.put(key, readValue(in));
                }
                in.readUnsignedByte(); // the object end marker
                return map;
            case 0x0A:
                int count = in.readInt();
                ArrayList<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    list.add(readValue(in));
                }
                return list;
            // Null and undefined both decode to null.
            case 5:
            case 6:
                return null;
            default:
                throw new IOException("unsupported AMF0 type " + type);
        }
    }

    private static String readText(DataInputStream in, int length) throws IOException {
        byte[] text = new byte[length];
        in.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }
}
