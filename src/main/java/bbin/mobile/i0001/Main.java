/*
 * Unity-facing activity that records calls made from Unity in public static fields and can start a
 * background worker. callRTMPdo stores the session id and link in statics, then starts a thread
 * running an example03 built with mHandler. A message with what 1 that reaches that handler calls
 * callandConnectSuccess, which does nothing. apiTransfer and each testCall overload overwrite
 * apiName and apiArgs, so only the latest call's values are kept, shared by every instance and
 * thread.
 */
package bbin.mobile.i0001;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayerActivity;

public class Main extends UnityPlayerActivity {
    
    //static variable
    public static String unityOrder="waiting other order";
    public static  String apiName="no call yet";
    /**
     * Stays null until apiTransfer or a testCall overload runs, and each of those replaces the
     * whole array.
     */
    public static  Object[] apiArgs;
    public static String MySid = "";
    public static String MyRTMPLink = "";
    public static String testStringArrat="[{\"id_user\":\"80\",\"services\":[{\"idservice\":\"3\",\"title\":\"dni-e\",\"message\":\"Texto para el dni-e\"},{\"idservice\":\"4\",\"title\":\"Tarjeta azul\",\"message\":\"Texto para la tarjeta azul\"}]}]";

    //Handler
    Handler mHandler = new Handler() {
        // The handler is created with the no-argument constructor while the activity is built, so
        // it binds to that thread's looper, and messages posted from the worker are handled there.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only what 1 is acted on; any other code falls through the switch and is ignored.
            switch(msg.what){

                case 1:
                    callandConnectSuccess();
                    break;

    }


}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exposes the current activity through the static mContext, which each onCreate replaces.
        mContext = this;
    }

    public void callRTMPdo(String snID , String rtmpURL) {
        MySid = snID;
        MyRTMPLink = rtmpURL;
        Log.d("RTMP","this is Main.java and My SID="+MySid+"Main.apiname="+apiName);
        Log.d("RTMP","this is Main.java prepare to start a New thread and run a RTMP Connection");
        // The statics are set before the thread starts, so the worker sees the new values; it gets
        // mHandler so it can post back to the activity's thread.
        new Thread(new example03(mHandler)).start();
        // start() returns without waiting, so this line runs while the worker may still be active.
        Log.d("RTMP","this is Main.java ,the thread closed" );
    }

    public static Context mContext;

    /**
     * Has no body, so a what 1 message reaching mHandler triggers no work.
     */
    public static void callandConnectSuccess(){
    }


    public void nonStaticMethod(){
        Log.d("TAG", "Non-Static method was called from Unity");
    }
    public static void StaticMethod(String test){
        Log.d("TAG", "Static method was called from Unity");
        // Replaces the default text with whatever Unity passed, null included.
        unityOrder=test;
    }

    /**
     * Varargs lets any number of extra values through, and they are stored as given in apiArgs.
     */
    public static void apiTransfer(String args1,Object... args2){
        apiName=args1;
        apiArgs=args2;
        // Concatenating the array prints its type and identity hash, not its elements.
        Log.d("RTMP","!!!!!!!!!!!!!!!!!!!!!apiTransfer...apiName="+apiName+" apiArgs="+apiArgs);
    }

    //test call 1
    public static void testCall(String apiname,int apiArgs1){
        // Java picks this overload for a string plus one int, so testCall("x", 7) stores apiArgs =
        // {7}, boxed as an Integer.
        Log.d("RTMP","this is test!!!!!!!!!!!!!  1 string and 1 int");
        apiName = apiname;
        apiArgs = new Object[]{apiArgs1};
        Log.d("RTMP","!!!!!!!!!!!!!!!!!!!!!apiTransfer...apiName="+apiName+" apiArgs="+apiArgs[0].toString());
    }
    //test call 2
    public static void testCall(String apiname,String apiArgs1,String apiArgs2,String apiArgs3){
        Log.d("RTMP","this is test!!!!!!!!!!!!!  1 string and 3 String");
        apiName = apiname;
        apiArgs = new Object[]{apiArgs1,apiArgs2,apiArgs3};
        // Only the first of the three strings is logged.
        Log.d("RTMP","!!!!!!!!!!!!!!!!!!!!!apiTransfer...apiName="+apiName+" apiArgs="+apiArgs[0].toString());
    }
    //test call 3
    public static void testCall(String apiname,int apiArgs1,int apiArgs2){
        Log.d("RTMP","this is test!!!!!!!!!!!!!  1 string and 2 int");
        apiName = apiname;
        apiArgs = new Object[]{apiArgs1,apiArgs2};
        Gson g = new Gson();
        g.toJson(apiArgs);
        Log.d("RTMP","!!!!!!!!!!!!!!!!!!!!!apiTransfer...apiName="+apiName+" apiArgs="+apiArgs[0].toString()+" "+apiArgs[1].toString());
        // This local shadows the static field of the same name, which stays unchanged.
        String testStringArrat="[{\"id_user\":\"80\",\"services\":[{\"idservice\":\"3\",\"title\":\"dni-e\",\"message\":\"Texto para el dni-e\"},{\"idservice\":\"4\",\"title\":\"Tarjeta azul\",\"message\":\"Texto para la tarjeta azul\"}]}]";
        Log.d("RTMP","STRING TEST teststringArrat="+ testStringArrat);
    }
    //test call 4
    public static void testCall(String apiname,String apiArgs1){
        Log.d("RTMP","this is test!!!!!!!!!!!!!  1 string and 1 string");
        apiName = apiname ;
        apiArgs = new Object[]{apiArgs1};
        Gson g = new Gson();
        g.toJson(apiArgs);

        Log.d("RTMP","!!!!!!!!!!!!!!!!!!!!!apiTransfer...apiName="+apiName+" apiArgs="+apiArgs[0].toString() );

    }
    //test call 5
    public static void testCall(String apiname,String apiArgs1,String apiArgs2){
        Log.d("RTMP","this is test!!!!!!!!!!!!!  1 string and 2 string");
        apiName = apiname;
        apiArgs = new Object[]{apiArgs1,apiArgs2};
        // A null argument makes toString throw here, after apiName and apiArgs have already been
        // updated.
        Log.d("RTMP","!!!!!!!!!!!!!!!!!!!!!apiTransfer...apiName="+apiName+" apiArgs="+apiArgs[0].toString()+" "+apiArgs[1].toString());
    }



}
