/*
 * A Runnable that, once run, installs a KnobTouchListener on the view; it bundles the fragment,
 * the knob view and the handler that the listener and its snap steps use.
 */
package app.ui2;

import android.os.Handler;
import android.view.View;

class HdrViewSetup implements Runnable {

    final Handler handler;

    final View view;

    final HdrFragment fragment;

    HdrViewSetup(HdrFragment fragment, View view, Handler handler){
        this.fragment = fragment;
        this.view = view;
        this.handler = handler;
    }

    @Override
    public void run() {
        view.setOnTouchListener(new KnobTouchListener(this));
    }
}
