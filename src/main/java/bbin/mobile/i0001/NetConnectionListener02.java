/*
 * Listens to an INetConnection. Async and I/O errors are only printed and logged. Each status
 * update is forwarded as text to Unity's ServerToClientObject.OnServerMSG, followed by a SUCESS or
 * FAIL message chosen from the status map's code entry.
 */
package bbin.mobile.i0001;

import android.util.Log;

import com.quanoria.uv.client.INetConnection;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * This is the NetConnection listener plain implementation.
 *
 */
class NetConnectionListener02 extends INetConnection.ListenerAdapter {

    public NetConnectionListener02() {
        Log.d("RTMP","~~eventListen constructor  ~~");
    }
    @Override
    public void onAsyncError(final INetConnection source, final String error, final Exception e) {
        System.out.println("NetConnection#onAsyncError: " + error + " " + e);
        Log.d("RTMP","~~onAsyncError  ~~"+e.getMessage());
    }

    @Override
    public void onIOError(final INetConnection source, final String error) {
        System.out.println("NetConnection#onIOError: " + error);
        Log.d("RTMP","~~onIOError  ~~"+error);
    }

    @Override
    public void onNetStatus(final INetConnection source, final Map<String, Object> info) {
        //Received messages status As:the Result of 'connect' method
        //source:  INetConnection

        System.out.println("NetConnection#onNetStatus: " + info);
        Log.d("RTMP","~~onNetStatus  ~~"+info.toString());
        // Unity receives the raw map first and the verdict second, in that order.
        UnityPlayer.UnitySendMessage("ServerToClientObject","OnServerMSG","onNetStatus="+info.toString());
        Object code=info.get("code");
        // A map without a code entry leaves code null, so toString throws here and neither verdict
        // message is sent.
        Log.d("RTMP","~~get Object code  ~~"+code.toString());

        // The literal-first equals means any code other than this exact string produces FAIL, not
        // only a disconnect.
        if("NetConnection.Connect.Success".equals(code)){
            //use code to detect the connection result !!
            UnityPlayer.UnitySendMessage("ServerToClientObject","OnServerMSG","NetConnection=SUCESS!!");
            Log.d("RTMP","~~onNetStatus NetConnection.CONNECT_SUCCESS  code="+code.toString());
        }
        else {
            UnityPlayer.UnitySendMessage("ServerToClientObject", "OnServerMSG", "NetConnection=FAIL!!");
            Log.d("RTMP", "~~onNetStatus NetConnection disconnected code= "+code.toString());
        }
    }
}//************** end class NetConnectionListener****************
