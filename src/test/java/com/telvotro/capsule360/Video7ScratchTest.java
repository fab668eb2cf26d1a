package com.telvotro.capsule360;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Video7ScratchTest {
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }
    static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }
    void dump(AppDriver app, String what) {
        System.out.println("SCREEN " + what + " " + app.screen());
        System.out.println("TEXTS " + texts(app.activity.getWindow().getDecorView()));
    }
    @Test
    public void learn() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppDriver app = new AppDriver().toMenu('P');
        app.click(R.id.include_item6);
        app.click(R.id.iv_learnmotion);
        dump(app, "learn");
        com.telvotro.capsule360.util.JoystickDPad pad = app.activity.findViewById(R.id.joystickDPadPanTilt);
        System.out.println("PAD " + pad.getWidth() + "x" + pad.getHeight() + " shown " + pad.isShown());
        app.click(R.id.button_ok);
        dump(app, "ok1");
        int before = app.device('P').received.size();
        touch(pad, MotionEvent.ACTION_DOWN, 170, 100);
        app.idle(1000);
        touch(pad, MotionEvent.ACTION_UP, 170, 100);
        app.idle(300);
        System.out.println("P drag " + app.device('P').received.subList(before, app.device('P').received.size()));
        app.device('P').step = 40000;
        app.click(R.id.button_ok);
        app.idle(500);
        dump(app, "ok2");
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d == null ? "" : texts(d.getWindow().getDecorView())));
        if (d instanceof androidx.appcompat.app.AlertDialog) app.click(d.findViewById(android.R.id.button1));
        else if (d instanceof android.app.AlertDialog) app.click(((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        dump(app, "yes");
        System.out.println("P end " + app.device('P').received.subList(before, app.device('P').received.size()));
    }
    @Test
    public void video() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item6);
        dump(app, "video");
        app.click(R.id.module_special1);
        dump(app, "settings");
        View inc = app.activity.findViewById(R.id.iw_increase);
        touch(inc, MotionEvent.ACTION_DOWN, 1, 1);
        app.idle(150);
        touch(inc, MotionEvent.ACTION_UP, 1, 1);
        app.idle(300);
        dump(app, "settings2");
        app.click(R.id.btn_save);
        dump(app, "saved");
        int before = app.device('P').received.size();
        app.click(R.id.btn_start);
        dump(app, "started");
        app.idle(1500);
        dump(app, "later");
        System.out.println("P " + app.device('P').received.subList(before, app.device('P').received.size()));
        for (host.StandInDevice.Packet p : app.device('P').received) if (p.command == 1) System.out.println("VIDEO speed " + p.value(3) + " way " + p.value(5) + " steps " + p.value(6));
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
    }
    @Test
    public void free() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item13);
        dump(app, "free");
        app.click(R.id.btn_start);
        dump(app, "started");
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        app.click(R.id.btn_start);
        dump(app, "started2");
        app.idle(1500);
        dump(app, "later");
        for (host.StandInDevice.Packet p : app.device('P').received) if (p.command == 1) System.out.println("VIDEO speed " + p.value(3) + " way " + p.value(5) + " steps " + p.value(6));
    }
    @Test
    public void focus() {
        AppDriver app = new AppDriver();
        app.toMenu('S');
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
        app.click(R.id.include_item12);
        dump(app, "focus");
        app.click(R.id.btn_start);
        dump(app, "started");
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        app.idle(1500);
        dump(app, "later");
        System.out.println("S " + app.device('S').received);
        app.click(R.id.iv_learnmotion);
        dump(app, "learn");
    }
}
