/*
 * Runs an RTMP session on its own thread and bridges it to Unity. It connects to Main.MyRTMPLink,
 * then polls the static Main.apiName about once a second and turns each recognised name into a
 * remote call built from Main.MySid and Main.apiArgs. The public callback methods, made reachable
 * through client(this), serialise the server's arguments with Gson and forward them to OnServerMSG
 * on Unity's ServerToClientObject, prefixed with the event name. The volatile disconnected flag is
 * shared by the listener callbacks, the command loop and the close path; once it is set the loop
 * ends and the connection is closed. A command is consumed by clearing Main.apiName or by
 * replacing it with an "after…" marker that no branch matches.
 */
package bbin.mobile.i0001;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.quanoria.uv.client.INetConnection;
import com.quanoria.uv.client.INetStream;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class Example implements Runnable {
	/**
	 * Sent to _handler when the connection reports success, and also unconditionally at the start
	 * of run.
	 */
	private static final int SUCCESS = 1;
	/**
	 * Receives the SUCCESS messages and the empty message posted by onLogin; what they mean is up
	 * to the handler's owner.
	 */
	private Handler _handler;

	public Example(Handler handler){
        this._handler = handler;
    }

    /**
     * Registered before connect; it turns the connection's status reports into either a SUCCESS
     * message or the disconnected flag that ends run's loops.
     */
    public class NetConnectionListener extends INetConnection.ListenerAdapter {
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
            // CONNECTED的消息提示，可以判断连接是否成功
            final Object code = info.get("code");
            // Any code other than Connect.Success marks the session as finished, and nothing here
            // reconnects, so both loops in run stop at their next check.
            if ("NetConnection.Connect.Success".equals(code)) {
                _handler.sendEmptyMessage(SUCCESS);
            } else {
                disconnected = true;
            }
        }

    }

    /**
     * Volatile because listener callbacks set it while run's loops read it; the shown code only
     * ever sets it to true, so one instance serves a single session.
     */
    private volatile boolean disconnected = false;
    @Override
    public void run() {
        Log.d("RTMP", "this is Example.java, ready to run RTMP ...");
        // This fires before any connection exists, so the handler cannot take this SUCCESS to mean
        // the RTMP link is up.
        _handler.sendEmptyMessage(SUCCESS);

        Log.d("RTMP", "~~start new connection ~~");
        UltraNetConnection connection = null;
        // 连接流媒体服务器
        Log.d("RTMP", "this is Example.java, prepare connecting RTMP...");
        try {
            connection = new UltraNetConnection();
            Log.d("RTMP", "this is Example.java, new UltraNetConnection DONE");
            connection.addEventListener(new NetConnectionListener());
            Log.d("RTMP", "~~addEventListener  ~~");
            // Makes this object the target of server-initiated calls, which is how onLogin,
            // updateJP and the other public methods receive their data.
            connection.client(this);
            connection.configuration().put("inactivityTimeout", 20);
            connection.configuration().put("IOTimeout", 20);
            connection.configuration().put("handshakeTimeout", 20);
            connection.connect(Main.MyRTMPLink);
            Log.d("RTMP", "this is Example.java, RTMP connection DONE, the Link="+Main.MyRTMPLink);

            //---------------------login -----------------------//

            Log.d("RTMP", "My SID=<hidden>Main.apiname="+Main.apiName);
            // A fixed one-second pause after connect; the login itself is not sent here but from
            // the command loop once Main.apiName is loginBySid.
            Thread.sleep(1000);
            Log.d("RTMP", "AUTO GET SID AND AUTO LOGIN");

        } catch (Exception e) {
            Log.d("RTMP", "exception"+e.getMessage());
            e.printStackTrace();
            disconnected = true;
        }

        // Waits in 100 ms steps until connected() is true or a listener sets disconnected, sending
        // OnDisConnect with the current flag on every pass, so Unity can get many such messages
        // during one handshake.
        while (!connection.connected() && !disconnected) {

            try {

                Log.d("RTMP", "~~this is !connect loop  ~~");
                UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "OnDisConnect[{\"disconnected\":"+disconnected+"}]");
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 如果是连接成功状态，或是连接断开却重试连接失败，以上while条件都将失效
        if (!disconnected) {
            // Unity gets OnConnect once; the stream is attached only to relay its status reports,
            // and nothing is published or played on it here.
            UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "OnConnect[{\"disconnected\":"+disconnected+"}]");
            final UltraNetStream stream = new UltraNetStream(connection);
            stream.addEventListener(new INetStream.ListenerAdapter(){
                @Override
                public void onNetStatus(final INetStream source, final Map<String, Object> info) {
                    Log.d("RTMP", "NetStream#onNetStatus: " + info);
                    System.out.println("NetStream#onNetStatus: " + info);
                    UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onNetStatus"+info.toString());
                }
            });
        }

        // Each pass makes at most one remote call and then sleeps one second, so a command written
        // to Main.apiName waits up to about a second before it is sent.
        while (!disconnected) {
            try {
                Log.d("RTMP", "~~this is !disconnected loop  ~~");
                Log.d("RTMP", "unity order="+Main.unityOrder);
                Log.d("RTMP", "unity order="+Main.unityOrder);

                // A name that matches no branch, including the "after…" markers set below, does
                // nothing and the loop just sleeps; a null name makes equals throw, and the catch
                // resets it to an empty string.
                if(Main.apiName.equals("loginBySid"))
                {
                    //---------------------login -----------------------//
                    Log.d("RTMP", "this is Example.java, !disconnected loop, prepare to call="+Main.apiName+".......");
                    String param1 = "";
                    // The same fixed game id is sent with every loginBySid; the session comes from
                    // Main.MySid, read after the one-second pause.
                    String param2 = "5402"; //游戏id
                    Log.d("RTMP", "SID=<hidden>");
                    Thread.sleep(1000);
                    param1 = Main.MySid;
                    // Each call gets a fresh Result and the reply is not awaited, so clearing
                    // Main.apiName right afterwards only stops the login from being sent again on
                    // the next pass.
                    connection.call("loginBySid", new Result(), new Object[]{param1, param2});
                    Main.unityOrder = "waiting other order ...prev order is loginBySid";
                    Main.apiName = "";
                }
                else if(Main.apiName.equals("takeMachine"))
                {
                    // Main.apiArgs is forwarded unchanged as the argument array.
                    connection.call(Main.apiName, new Result(), Main.apiArgs);
                    Thread.sleep(100);
                    Main.unityOrder = "waiting other order ...prev order is takeMachine 0";
                    Main.apiName = "";
                }
                else if(Main.apiName.equals("onLoadInfo2"))
                {
                    //---------------------onLoadInfo2 -----------------------//
                    connection.call(Main.apiName, new Result(), null);
                    Thread.sleep(100);
                    Main.unityOrder = "waiting other order ...prev order is onLoadInfo2";
                    Main.apiName = "";
                }
                else if(Main.apiName.equals("creditExchange"))
                {
                    Log.d("RTMP", "CCCCCCCCCCCCCredit");
                    connection.call(Main.apiName, new Result(), Main.apiArgs);
                    Thread.sleep(100);
                    Main.unityOrder = "waiting other order ...prev order is creditExchange";
                    // Instead of being cleared, the name becomes afterCreditExchange, which
                    // matches no branch, so the loop idles while the field still records the last
                    // command.
                    Main.apiName = "afterCreditExchange";
                }
                else if(Main.apiName.equals("beginGame2"))
                {
                    //---------------------beginGame2 -----------------------//
                    Log.d("RTMP", "beginGame2");
                    // Main.MySid takes the place of apiArgs[0], and apiArgs[1] and [2] are sent as
                    // strings, so apiArgs needs at least three elements; for example {x, 10, 25}
                    // is sent as {sid, "10", "25"}.
                    String param1 = Main.MySid;
                    Thread.sleep(100);
                    String param2 = Main.apiArgs[1].toString(); //bet  bet line
                    String param3 = Main.apiArgs[2].toString();
                    connection.call("beginGame2", new Result(), new Object[]{param1,param2,param3});
                    Thread.sleep(100);
                    Main.unityOrder = "waiting other order ...prev order is beginGame2";
                    Main.apiName = "afterbeginGame2";
                }
                else if(Main.apiName.equals("endGame"))
                {
                    //---------------------endGame -----------------------//
                    Log.d("RTMP", "endGame");
                    String param1 = Main.MySid;
                    Thread.sleep(100);
                    // apiArgs[1] is the wager id; apiArgs[0] is ignored in favour of Main.MySid.
                    String param2 = Main.apiArgs[1].toString();
                    Log.d("RTMP", "endGame---wegID="+param2);
                    connection.call("endGame", new Result(), new Object[]{param1,param2});
                    Log.d("RTMP", "after endGame");
                    Thread.sleep(100);
                    Main.unityOrder = "waiting other order ...prev order is endGame";
                    Main.apiName = "afteronendGame";
                }
                else if(Main.apiName.equals("hitFree"))
                {
                    //---------------------freeGame -----------------------//
                    Log.d("RTMP", "hitFree");
                    String param1 = Main.MySid;
                    Thread.sleep(100);
                    // Needs at least three elements: apiArgs[1] is sent as the wager id and
                    // apiArgs[2] as the user id, after the session.
                    String wagersID = Main.apiArgs[1].toString();
                    String userID = Main.apiArgs[2].toString();

                    connection.call("hitFree", new Result(), new Object[]{param1,wagersID,userID});
                    Thread.sleep(100);
                    Main.unityOrder = "waiting other order ...prev order is hitFree";
                    Main.apiName = "afterhitFree";
                }
                else if(Main.apiName.equals("balanceExchange"))
                {
                    connection.call(Main.apiName, new Result(), null);
                    Thread.sleep(100);
                    Main.unityOrder = "waiting other order ...prev order is balanceExchange";
                    Main.apiName = "";
                }
                else if(Main.apiName.equals("machineLeave"))
                {
                    // All three arguments are read and logged, but only the second and third are
                    // sent; Unity is told onMachineLeave as soon as the call is issued, without
                    // waiting for a reply.
                    String param1 = Main.apiArgs[0].toString();
                    String param2 = Main.apiArgs[1].toString();
                    String param3 = Main.apiArgs[2].toString();
                    Log.d("RTMP", "machineLeave "+param1+" "+param2+" "+param3);
                    connection.call(Main.apiName, new Result(), new Object[]{param2, param3});
                    UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onMachineLeave[{\"onMachineLeave\":true}]");
                    Thread.sleep(100);
                    Main.unityOrder = "waiting other order ...prev order is machineLeave";
                    Main.apiName = "" ;
                }
                else if(Main.apiName.equals("close"))
                {
                    // Stops the loop without a remote call; the connection is closed once the loop
                    // exits.
                    disconnected = true;
                    Main.unityOrder = "close order";
                    Main.apiName = "" ;
                }

                Thread.sleep(1000);
            } catch (Exception e) {
                Log.d("RTMP", "exception"+e.getMessage());
                Main.apiName = "";
            }

        }

        // 退出循环后将关闭connect
        connection.close();
        // Reached on every path that leaves the command loop, whether it ended through a close
        // command or through a non-success status.
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "OnClose[{\"OnClose\":true}]");

    }

    /**
     * Posts a Message with an empty bundle and what left at 0 to _handler, then relays the
     * arguments; Gson renders the varargs as a JSON array, so args ("ok", 5) reach Unity as
     * onLogin["ok",5].
     */
    public void onLogin(Object... args){
        Log.d("RTMPr", "onLogin!!!!");
        Message msg = new Message();
        Bundle b = new Bundle();//存放數據
        msg.setData(b);
        _handler.sendMessage(msg);

        Log.d("RTMPr", "onLogin");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onLogin"+myjsonToString);
        Log.d("RTMP", "onLogin, data="+myjsonToString);
    }

    /**
     * The event name is followed directly by the JSON array, with no separator, as in every relay
     * below.
     */
    public void updateJP(Object... args){
        Log.d("RTMPr", "updateJP");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "updateJP"+myjsonToString);
    }

    public void updateJPList(Object... args){
        Log.d("RTMPr", "updateJPList");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "updateJPList"+myjsonToString);
    }

    public void onGetMachineList(Object... args){
        Log.d("RTMPr", "onGetMachineList");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onGetMachineList"+myjsonToString);
        Log.d("RTMPr", "json to string : "+myjsonToString);
    }

    /**
     * Besides relaying, this sets Main.unityOrder to creditExchange; the command loop only logs
     * that field and dispatches on Main.apiName, so this does not itself send a credit exchange.
     */
    public void onTakeMachine(Object... args){
        Log.d("RTMPr", "onTakeMachine");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onTakeMachine"+myjsonToString);
        Main.unityOrder = "creditExchange";

    }

    public void onCreditExchange(Object... args){
        Log.d("RTMPr", "onCredieExchange");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onCreditExchange"+myjsonToString);
    }

    public void onOnLoadInfo2(Object... args){
        Log.d("RTMPr", "onOnLoadInfo2");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onOnLoadInfo2"+myjsonToString);
    }

    public void onBeginGame(Object... args){
        Log.d("RTMPr", "onBeginGame");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onBeginGame"+myjsonToString);
        Log.d("RTMPr", "onBeginGame="+myjsonToString);
    }

    public void onEndGame(Object... args){
        Log.d("RTMPr", "onEndGame");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onEndGame"+myjsonToString);
        Log.d("RTMPr", "onEndGame="+myjsonToString);
    }

    public void onHitFree(Object... args){
        Log.d("RTMPr", "onHitFree");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onHitFree"+myjsonToString);
        Log.d("RTMPr", "onHitFree="+myjsonToString);
    }

    public void onBalanceExchange(Object... args){
        Log.d("RTMPr", "onBalanceExchange");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onBalanceExchange"+myjsonToString);
        Log.d("RTMPr", "onBalanceExchange="+myjsonToString);
    }

    public void updateMarquee(Object... args){
        Log.d("RTMPr", "updateMarquee");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "updateMarquee"+myjsonToString);
        Log.d("RTMPr", "updateMarquee="+myjsonToString);
    }

    public void onHitJackpot(Object... args){
        Log.d("RTMPr", "onHitJackpot");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onHitJackpot"+myjsonToString);
        Log.d("RTMPr", "onHitJackpot="+myjsonToString);
    }

    /**
     * Unlike the other relays, the server's arguments are only logged; Unity always receives the
     * same onMachineLeave payload with data set to true.
     */
    public void onMachineLeave(Object... args){
        Log.d("RTMPr", "onMachineLeave");
        Gson gson  = new Gson();
        String  myjsonToString = gson.toJson(args);
        UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "onMachineLeave[{\"data\":true}]");
        Log.d("RTMPr", "onMachineLeave="+myjsonToString);
    }

}
