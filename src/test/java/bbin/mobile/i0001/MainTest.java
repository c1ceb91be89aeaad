/*
 * Drives Main as Unity would against the test game server, checking through the log what Unity is
 * told. Orders go through Main.apiTransfer, Main.testCall or Main.StaticMethod. Before giving the
 * next order and waiting for its answer, order watches Main.apiName until the session loop has
 * taken the previous one.
 */
package bbin.mobile.i0001;

import static bbin.mobile.i0001.UnityHost.freePort;
import static bbin.mobile.i0001.UnityHost.logged;
import static bbin.mobile.i0001.UnityHost.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.SlotMachineServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private static void unitySays(String message) throws InterruptedException {
        assertTrue("Unity never got " + message,
                pumpUntil(() -> logged("Unity", "ServerToClientObject.OnServerMSG: " + message), 5000));
    }

    /**
     * The apiName the last order set; taken waits for apiName to change from it.
     */
    private static String pending = "";

    /** Waits, as Unity has to, until the session loop is done with the last order. */
    private static void taken() throws InterruptedException {
        assertTrue(pumpUntil(() -> !Main.apiName.equals(pending), 5000));
    }

    /** Gives an order as Unity does, once the session loop is done with the last one, and waits for its answer. */
    private static void order(Runnable unity, String answer) throws InterruptedException {
        taken();
        unity.run();
        pending = Main.apiName;
        unitySays(answer);
    }

    @Test
    public void sessionSendsEachOrderAndRelaysTheServer() throws Exception {
        try (SlotMachineServer server = new SlotMachineServer(0)) {
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            main.callRTMPdo("player01-1", server.rtmpUrl());
            // The session reports the connection before any order is given.
            unitySays("OnConnect[{\"disconnected\":false}]");

            order(() -> Main.apiTransfer("loginBySid"), "onLogin[\"player01-1\",\"5402\"]");
            order(() -> Main.apiTransfer("takeMachine", 12), "onTakeMachine[12.0]");
            // takeMachine leaves creditExchange as Unity's next order.
            assertEquals("creditExchange", Main.unityOrder);
            order(() -> Main.apiTransfer("onLoadInfo2"), "onOnLoadInfo2[]");
            order(() -> Main.testCall("creditExchange", 100), "onCreditExchange[100.0]");
            order(() -> Main.apiTransfer("beginGame2", 0, 1, 25), "onBeginGame[\"player01-1\",\"1\",\"25\"]");
            order(() -> Main.testCall("endGame", 0, 501), "onEndGame[\"player01-1\",\"501\"]");
            order(() -> Main.testCall("hitFree", "0", "501", "player01"), "onHitFree[\"player01-1\",\"501\",\"player01\"]");
            order(() -> Main.apiTransfer("balanceExchange"), "onBalanceExchange[]");
            // machineLeave yields two messages: this answer and the server's data message checked
            // next.
            order(() -> Main.apiTransfer("machineLeave", 0, 12, "player01"), "onMachineLeave[{\"onMachineLeave\":true}]");
            unitySays("onMachineLeave[{\"data\":true}]");
            assertTrue(logged("RTMP", "onResult : [12, player01]"));

            // Each server call reaches Unity as its name and JSON arguments; 7 shows as 7.0
            // because AMF0 numbers are doubles.
            for (String push : new String[] {"updateJP", "updateJPList", "onGetMachineList", "updateMarquee", "onHitJackpot"}) {
                server.push(push, 7);
                unitySays(push + "[7.0]");
            }
            // onStatus goes to the connection's streams rather than the client, and reaches Unity
            // as onNetStatus.
            server.push("onStatus", UltraNetConnection.info("status", "NetStream.Play.Start"));
            unitySays("onNetStatus{");

            // StaticMethod gives an order with no answer to wait for, so only its log line is
            // checked.
            taken();
            Main.StaticMethod("spin");
            assertTrue(pumpUntil(() -> logged("RTMP", "unity order=spin"), 3000));

            Main.apiTransfer("close");
            unitySays("OnClose[{\"OnClose\":true}]");
        }
    }

    @Test
    public void unreachableUrlEndsInOnClose() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // A port nothing listens on; the failed connect must still end in OnClose.
        main.callRTMPdo("player01-1", "rtmp://127.0.0.1:" + freePort() + "/SlotMachine");
        unitySays("OnClose[{\"OnClose\":true}]");
    }
}
