/*
 * Responder that only logs and prints API call results and status maps.
 */
package bbin.mobile.i0001;

import android.util.Log;

import com.quanoria.uv.Responder;

import java.util.Map;

public class Result implements Responder
{
    //************** implement Responder (for api call) **************
    public void onResult(Object result)
    {
        // A null result makes toString throw before anything is printed.
        Log.d("RTMP","onResult : "+result.toString());
        System.out.println(result);
    }


    public void onStatus(Map<String, Object> stringObjectMap)
    {
        Log.d("RTMP","this is Result onStatus"+stringObjectMap);

    }
}
