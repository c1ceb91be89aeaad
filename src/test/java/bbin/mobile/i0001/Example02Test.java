/*
 * Runs Example02 against the test game server and checks what it logs and toasts. The first test
 * follows a login, the RTMP connection and a pushed machine list, then closes the server to see
 * the session notice the drop; the second expects no Sid when the login API can't be used.
 */
package bbin.mobile.i0001;

import static bbin.mobile.i0001.UnityHost.freePort;
import static bbin.mobile.i0001.UnityHost.logged;
import static bbin.mobile.i0001.UnityHost.pumpUntil;
import static org.junit.Assert.assertTrue;

import gameserver.SlotMachineServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Example02Test {

    @Test
    public void logsInConnectsLogsTheMachineListAndClosesWhenDropped() throws Exception {
        // startServer points Config's login and RTMP URLs at this server; closing it at the end of
        // the block drops the connection.
        try (SlotMachineServer server = UnityHost.startServer(0)) {
            UnityHost.startExample02(Robolectric.buildActivity(Main.class).setup().get());
            assertTrue(pumpUntil(() -> logged("Unity", "NetConnection=SUCESS!!")
                    && logged("RTMP", "onResult : [player01-1, 5402]")
                    && "onLogin".equals(ShadowToast.getTextOfLatestToast()), 10000));

            Map<String, Object> machine = new HashMap<>();
            machine.put("gameCode", "5402");
            // The long travels as an AMF0 double, so the session logs it as 1.7658432E12.
            machine.put("ts", 1765843200000L);
            server.push("onGetMachineList", Collections.singletonList(machine));
            assertTrue(pumpUntil(() -> logged("Unity", "onGetMachineList=[[{")
                    && logged("RTMP", "gameCode : 5402") && logged("RTMP", "ts : 1.7658432E12"), 5000));
        }
        assertTrue(pumpUntil(() -> logged("Unity", "connection will be close"), 5000));
    }

    @Test
    public void unreachableLoginApiOrOneOfAnotherHostNameEndsWithoutSid() throws Exception {
        // A port nothing listens on, so the HTTPS login fails.
        Config.LOGIN_API_URL = "https://127.0.0.1:" + freePort() + "/amfphp/json.php/Client.login/player01/x/6";
        UnityHost.startExample02(Robolectric.buildActivity(Main.class).setup().get());
        assertTrue(pumpUntil(() -> logged("Unity", "no Sid, this is Exception"), 10000));

        try (SlotMachineServer server = UnityHost.startServer(0)) {
            ShadowLog.clear();
            // startServer has already set the URL to the running login API; only its host is
            // changed to localhost, and that must end without a Sid too.
            Config.LOGIN_API_URL = Config.LOGIN_API_URL.replace("127.0.0.1", "localhost");
            UnityHost.startExample02(Robolectric.buildActivity(Main.class).setup().get());
            assertTrue(pumpUntil(() -> logged("Unity", "no Sid, this is Exception"), 10000));
        }
    }
}
