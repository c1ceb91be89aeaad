// Stand-in for the slot-machine game server, which can't be had here: the RTMP application SlotMachine
// and the HTTPS login API, both on loopback. Each call is answered with _result carrying its arguments,
// then the client's matching method is called with them. It uses UltraNetConnection's AMF0 and chunk code.
package gameserver;

import bbin.mobile.i0001.UltraNetConnection;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SlotMachineServer implements Closeable {
    public static final String LOGIN_PATH = "/amfphp/json.php/Client.login/";
    private static final int CHUNK_SIZE = 4096;
    private static final char[] KEY_PASSWORD = "changeit".toCharArray();
    /** Each call that the server answers, with the client method that it then calls. */
    private static final Map<String, String> ANSWERS = Map.of("loginBySid", "onLogin", "takeMachine", "onTakeMachine",
            "onLoadInfo2", "onOnLoadInfo2", "creditExchange", "onCreditExchange", "beginGame2", "onBeginGame",
            "endGame", "onEndGame", "hitFree", "onHitFree", "balanceExchange", "onBalanceExchange",
            "machineLeave", "onMachineLeave");

    private final ServerSocket server;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger logins = new AtomicInteger();
    private HttpsServer login;

    /** Serves RTMP on 127.0.0.1 at the given port, 0 for any. */
    public SlotMachineServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public String rtmpUrl() {
        return "rtmp://127.0.0.1:" + server.getLocalPort() + "/SlotMachine";
    }

    /** Starts the HTTPS login API on any loopback port, with the key in stubs/login.p12; returns its https://host:port. */
    public String startLogin() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/login.p12")) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        login = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        login.setHttpsConfigurator(new HttpsConfigurator(ssl));
        login.createContext(LOGIN_PATH, exchange -> {
            String[] words = exchange.getRequestURI().getPath().substring(LOGIN_PATH.length()).split("/");
            if (words.length == 3) {
                byte[] body = ("{\"data\":{\"sid\":\"" + words[0] + "-" + logins.incrementAndGet() + "\"}}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        login.start();
        return "https://127.0.0.1:" + login.getAddress().getPort();
    }

    /** Calls the method on every connected client with the given arguments. */
    public void push(String method, Object... args) throws IOException {
        for (OutputStream out : clients) {
            send(out, UltraNetConnection.command(method, 0, args));
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
        if (login != null) {
            login.stop(0);
        }
    }

    private void serve(Socket socket) {
        OutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            byte[] c1 = new byte[1536];
            in.readUnsignedByte();
            in.readFully(c1);
            out.write(3);
            out.write(new byte[1536]);
            out.write(c1);
            out.flush();
            in.readFully(new byte[1536]);
            UltraNetConnection.write(out, 128, UltraNetConnection.SET_CHUNK_SIZE,
                    ByteBuffer.allocate(4).putInt(CHUNK_SIZE).array());

            UltraNetConnection.ChunkReader reader = new UltraNetConnection.ChunkReader(in);
            while (true) {
                List<Object> command = UltraNetConnection.decode(reader.read());
                String name = (String) command.get(0);
                Object id = command.get(1);
                Object[] args = command.subList(3, command.size()).toArray();
                if (name.equals("connect")) {
                    boolean ours = "SlotMachine".equals(((Map<?, ?>) command.get(2)).get("app"));
                    send(out, ours ? "_result" : "_error", id, null, ours
                            ? UltraNetConnection.info("status", "NetConnection.Connect.Success")
                            : UltraNetConnection.info("error", "NetConnection.Connect.Rejected"));
                    if (ours) {
                        clients.add(out);
                    }
                } else if (ANSWERS.containsKey(name)) {
                    send(out, "_result", id, null, args);
                    send(out, UltraNetConnection.command(ANSWERS.get(name), 0, args));
                } else {
                    send(out, "_error", id, null, UltraNetConnection.info("error", "NetConnection.Call.Failed"));
                }
            }
        } catch (IOException | RuntimeException ended) {
            clients.remove(out);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void send(OutputStream out, Object... command) throws IOException {
        UltraNetConnection.write(out, CHUNK_SIZE, UltraNetConnection.COMMAND, UltraNetConnection.encode(command));
    }
}
