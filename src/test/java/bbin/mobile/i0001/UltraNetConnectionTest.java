/*
 * Tests UltraNetConnection against the test game server and against a socket that drops after the
 * handshake. The listener and responder fields collect status codes, async errors, answers and
 * client calls. They run on the main looper, so they fill only while pumpUntil idles it.
 */
package bbin.mobile.i0001;

import static bbin.mobile.i0001.UnityHost.freePort;
import static bbin.mobile.i0001.UnityHost.pumpUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanoria.uv.Responder;
import com.quanoria.uv.client.INetConnection;

import gameserver.SlotMachineServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UltraNetConnectionTest {
    private final List<Object> codes = new ArrayList<>();
    private final List<String> asyncErrors = new ArrayList<>();
    private final List<Object> answers = new ArrayList<>();
    private final List<Object[]> calls = new ArrayList<>();

    /**
     * Varargs methods match the Object[] parameter that invoke looks up; as the assertions show,
     * the server calls onLogin with the loginBySid arguments.
     */
    public class Client {
        public void onLogin(Object... args) {
            calls.add(args);
        }

        public void onGetMachineList(Object... args) {
            calls.add(args);
        }
    }

    private UltraNetConnection connection() {
        UltraNetConnection connection = new UltraNetConnection();
        connection.addEventListener(new INetConnection.ListenerAdapter() {
            @Override
            public void onAsyncError(INetConnection source, String message, Exception e) {
                asyncErrors.add(message);
            }

            @Override
            public void onNetStatus(INetConnection source, Map<String, Object> info) {
                codes.add(info.get("code"));
            }
        });
        connection.client(new Client());
        return connection;
    }

    private final Responder responder = new Responder() {
        public void onResult(Object result) {
            answers.add(result);
        }

        public void onStatus(Map<String, Object> info) {
            answers.add(info.get("code"));
        }
    };

    @Test
    public void callsAndServerCallsGoBothWaysUntilClose() throws Exception {
        try (SlotMachineServer server = new SlotMachineServer(0)) {
            UltraNetConnection connection = connection();
            connection.connect(server.rtmpUrl());
            assertTrue(pumpUntil(() -> !codes.isEmpty(), 5000));
            assertEquals(Collections.singletonList("NetConnection.Connect.Success"), codes);
            assertTrue(connection.connected());

            // an AMF0 long string: in chunks of 128 to the server, of its larger chunk size back
            String sid = String.join("", Collections.nCopies(8000, "player01-"));
            // 9 × 8000 = 72000 UTF-8 bytes, past 65535, so it goes as an AMF0 long string in 563
            // chunks of at most 128 bytes.
            connection.call("loginBySid", responder, sid, 5402);
            assertTrue(pumpUntil(() -> answers.size() == 1 && calls.size() == 1, 5000));
            // The server answers with the arguments it got, and 5402 returns as 5402.0.
            assertEquals(Arrays.asList(sid, 5402.0), answers.get(0));
            assertArrayEquals(new Object[] {sid, 5402.0}, calls.get(0));

            // Null args send the command with no arguments; the server's _error reaches the
            // responder's onStatus as Call.Failed.
            connection.call("noSuchCall", responder, (Object[]) null);
            assertTrue(pumpUntil(() -> answers.size() == 2, 5000));
            assertEquals("NetConnection.Call.Failed", answers.get(1));

            Map<String, Object> machine = new HashMap<>();
            machine.put("gameCode", "5402");
            machine.put("ts", 1765843200000L);
            // The long ts comes back as a double, and true and null keep their places after the
            // list.
            server.push("onGetMachineList", Collections.singletonList(machine), true, null);
            // The client has no updateMarquee method, so this gives one async error instead of a
            // call.
            server.push("updateMarquee", "no such method on the client");
            assertTrue(pumpUntil(() -> calls.size() == 2 && asyncErrors.size() == 1, 5000));
            ArrayList<HashMap<String, Object>> machines = (ArrayList<HashMap<String, Object>>) calls.get(1)[0];
            assertEquals(1765843200000.0, machines.get(0).get("ts"));
            assertArrayEquals(new Object[] {true, null}, Arrays.copyOfRange(calls.get(1), 1, 3));
            assertTrue(asyncErrors.get(0).contains("updateMarquee"));

            connection.close();
            // A second close must add no status.
            connection.close();
            // A fixed 300 ms pump, so that a stray second Closed would show up in codes.
            pumpUntil(() -> false, 300);
            assertEquals(Arrays.asList("NetConnection.Connect.Success", "NetConnection.Connect.Closed"), codes);
            assertFalse(connection.connected());
        }
    }

    @Test
    public void unreachableOrRejectedConnectNeverConnects() throws Exception {
        UltraNetConnection unreachable = connection();
        unreachable.connect("rtmp://127.0.0.1:" + freePort() + "/SlotMachine");
        assertTrue(pumpUntil(() -> codes.size() == 1, 5000));
        assertEquals("NetConnection.Connect.Failed", codes.get(0));

        try (SlotMachineServer server = new SlotMachineServer(0)) {
            UltraNetConnection rejected = connection();
            // An app the server refuses: its _error info carries Rejected, and connected is never
            // set.
            rejected.connect(server.rtmpUrl().replace("SlotMachine", "OtherGame"));
            assertTrue(pumpUntil(() -> codes.size() == 2, 5000));
            assertEquals("NetConnection.Connect.Rejected", codes.get(1));
            // Closing a connection that never connected reports nothing, so codes stays at two.
            rejected.close();
            pumpUntil(() -> false, 300);
            assertEquals(2, codes.size());
            assertFalse(rejected.connected());
        }

        // a server that ends the connection after the handshake, with no answer to connect
        try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = dropping.accept()) {
                    // Sends S0 = 3, then S1 and S2 as zeros; it waits for C0, C1, C2 and one byte
                    // of the connect command, then closes the socket before any answer.
                    byte[] handshake = new byte[1 + 2 * 1536];
                    handshake[0] = 3;
                    socket.getOutputStream().write(handshake);
                    new DataInputStream(socket.getInputStream()).readFully(new byte[1 + 2 * 1536 + 1]);
                } catch (IOException ignored) {
                }
            }).start();
            // The reader thread meets end of stream before the connect answer, which counts as
            // Failed.
            connection().connect("rtmp://127.0.0.1:" + dropping.getLocalPort() + "/SlotMachine");
            assertTrue(pumpUntil(() -> codes.size() == 3, 5000));
            assertEquals("NetConnection.Connect.Failed", codes.get(2));
        }
    }

    @Test
    public void idleConnectionClosesAfterItsTimeout() throws Exception {
        try (SlotMachineServer server = new SlotMachineServer(0)) {
            UltraNetConnection connection = connection();
            // A one-second read timeout: the server stays quiet after connecting, so the read
            // times out and the connection closes.
            connection.configuration().put("IOTimeout", 1);
            connection.connect(server.rtmpUrl());
            assertTrue(pumpUntil(() -> codes.size() == 2, 5000));
            assertEquals(Arrays.asList("NetConnection.Connect.Success", "NetConnection.Connect.Closed"), codes);
        }
    }
}
