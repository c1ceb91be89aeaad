/*
 * Adds nothing to Example and only passes the handler to its constructor.
 */
package bbin.mobile.i0001;

import android.os.Handler;

class example03 extends Example {

    public example03(Handler handler){
        super(handler);

    }



}
