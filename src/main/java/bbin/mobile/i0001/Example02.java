/*
 * Performs a single RTMP login on its own thread. It fetches a session ID from
 * Config.LOGIN_API_URL over HTTPS, connects to Config.RTMP_URL and calls loginBySid with that ID
 * and a fixed game id, echoing progress and errors to OnServerMSG on Unity's ServerToClientObject.
 * After that it sends nothing more and idles until a listener sets the volatile disconnected flag,
 * then closes the connection. Server callbacks reach the public methods through client(this);
 * onGetMachineList walks the machine list, and the jackpot updates are only logged.
 */
package bbin.mobile.i0001;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quanoria.uv.client.INetConnection;
import com.quanoria.uv.client.INetStream;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class Example02 implements Runnable {
	private static final int SUCCESS = 1;
	private Handler _handler;
    /**
     * onLogin uses this to show a Toast, so it has to be set before the server calls onLogin.
     */
    public Context myContext;

	public Example02(Handler handler){
        this._handler = handler;
    }

    class NetConnectionListener extends INetConnection.ListenerAdapter {
        public NetConnectionListener() {
            Log.d("RTMP", "~~eventListen constructor  ~~");
        }

        @Override
        public void onAsyncError(final INetConnection source, final String message, final Exception e) {
            System.out.println("NetConnection#onAsyncError: " + message + " " + e);
            Log.d("RTMP", "~~onAsyncError  ~~"+e.getMessage());
        }

        @Override
        public void onIOError(final INetConnection source, final String message) {
            System.out.println("NetConnection#onIOError: " + message);
            Log.d("RTMP", "~~onIOError  ~~"+message);
        }

        @Override
        public void onNetStatus(final INetConnection source, final Map<String, Object> info) {
            System.out.println("NetConnection#onNetStatus: " + info);
            Log.d("RTMP", "~~onNetStatus  ~~"+info.toString());
            // Only the first 20 characters of the status map's text are passed to Unity.
            UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onNetStatus="+info.toString().substring(0,20));
            // CONNECTED的消息提示，可以判断连接是否成功
            final Object code = info.get("code");
            if ("NetConnection.Connect.Success".equals(code)) {
                _handler.sendEmptyMessage(SUCCESS);
            } else {
                // Any non-success code ends the idle loop in run, which then closes the
                // connection.
                disconnected = true;
            }
        }

    }

    /**
     * Volatile because listener callbacks set it while run's loops poll it.
     */
    private volatile boolean disconnected = false;

    @Override
    public void run() {
        String sid = "";
        //-------------------------获取sid----------------------------//
        try{
            Log.d("RTMP", "~~get Sid ~~");
            UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "Start do Connect in Example.java");

            // The reply is expected to look like {"data":{"sid":"…"}}; a missing key, a wrong type
            // or a network failure lands in the catch, which tells Unity and returns before any
            // RTMP work.
            String retStr = HttpUtils.getHttpsContent(Config.LOGIN_API_URL);

            JSONObject jsonObject = new JSONObject(retStr);
            JSONObject jsonObject2 = (JSONObject) jsonObject.get("data");
            sid = (String)jsonObject2.get("sid");

            Log.d("RTMP", "get sid!!!!!");
            UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", sid);

        }
        catch (Exception e){
            e.printStackTrace();
            Log.d("RTMP", "exception"+e.getMessage());
            UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "no Sid, this is Exception"+e.getMessage());
            return ;
        }

        Log.d("RTMP", "~~start new connection ~~");
        UltraNetConnection connection = new UltraNetConnection();
        // 连接流媒体服务器
        Log.d("RTMP", "~~Rtmp Connect ~~");
        try {
            Log.d("RTMP", "~~Rtmp Connect ~~");

            // 注意：addEventListener最好放在connect前调用，否则可能无法接收到任何消息
            connection.addEventListener(new NetConnectionListener02());
            connection.addEventListener(new NetConnectionListener());
            Log.d("RTMP", "~~addEventListener  ~~");
            UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "**************************");
            connection.client(this);
            connection.connect(Config.RTMP_URL);

            UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "$$$$$$$$$$$$$$$$$$$$$$$$$$");

            //---------------------login -----------------------//
            String param1 = sid;
            String param2 = "5402"; //游戏id
            UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "READT... get sid= "+param1+" and para2="+param2);

            // 当连接成功后，可以使用call方法调用RPC的方法
            connection.call("loginBySid", new Result(), new Object[]{param1, param2});
            UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "READT loginBySid");
        } catch (Exception e) {
            UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "error"+e.getMessage());
            Log.d("RTMP", "exception"+e.getMessage());
            e.printStackTrace();
            // The connection already exists here, so setting the flag makes both loops below exit
            // at once and the close call still runs.
            disconnected = true;
        }

        // The loginBySid call above is issued before this wait, so it goes out whether or not
        // connected() has become true yet.
        while (!connection.connected() && !disconnected) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
                UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "Exception at Example.java line:82"+e.getMessage());
            }
        }

        // 如果是连接成功状态，或是连接断开却重试连接失败，以上while条件都将失效
        if (!disconnected) {
            final UltraNetStream stream = new UltraNetStream(connection);
            stream.addEventListener(new INetStream.ListenerAdapter(){
                @Override
                public void onNetStatus(final INetStream source, final Map<String, Object> info) {
                    Log.d("RTMP", "NetStream#onNetStatus: " + info);
                    System.out.println("NetStream#onNetStatus: " + info);
                    UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", info.toString());
                }
            });
        }

        // Nothing is sent from here; the thread only checks the flag every 100 ms until a
        // non-success status arrives.
        while (!disconnected) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        // 退出循环后将关闭connect
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "connection will be close");
        connection.close();
    }

    /**
     * Posts an empty Message (what 0) to _handler, then shows a long Toast built from myContext.
     */
    public void onLogin(Object... args){
        Message msg = new Message();
        Bundle b = new Bundle();//存放數據
        msg.setData(b);
        _handler.sendMessage(msg);

        Log.d("RTMP", "onLogin");
        Toast.makeText(myContext,
                "onLogin",
                Toast.LENGTH_LONG).show();
    }

    public void updateJP(Object... args){
        Log.d("RTMP", "updateJP");
    }

    public void updateJPList(Object... args){
        Log.d("RTMP", "updateJPList");
    }

    public void onGetMachineList(Object... args){
        Log.d("RTMP", "onGetMachineList");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onGetMachineList="+myjsonToString);

        // Expects args[0] to be a list of maps whose ts value, where present, is a Double;
        // gameCode and ts are only logged.
        List<HashMap> machines = (ArrayList<HashMap>)args[0];

        for (HashMap map : machines) {
            Object gameCode = map.get("gameCode");
            Log.d("RTMP", "gameCode : " + gameCode);
            Double ts = (Double) map.get("ts");
            Log.d("RTMP", "ts : " + ts);
        }
    }
}
