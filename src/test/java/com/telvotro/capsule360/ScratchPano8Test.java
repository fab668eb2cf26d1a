package com.telvotro.capsule360;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchPano8Test {
    static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  T: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) { ViewGroup g = (ViewGroup) view; for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i)); }
    }
    @Test
    public void turntable() {
        AppDriver app = new AppDriver().toMenu('P');
        ShadowLog.stream = System.out;
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        app.click(R.id.include_item8);
        System.out.println("SCREEN " + app.screen());
        app.click(app.activity.findViewById(R.id.module_special1));
        System.out.println("SCREEN " + app.screen());
        EditText et = app.activity.findViewById(R.id.et_my);
        et.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        et.setText("3");
        app.click(R.id.tab3);
        app.click(R.id.mtv_1);
        texts(app.activity.getWindow().getDecorView());
        app.click(R.id.btn_save);
        System.out.println("SCREEN " + app.screen() + " toast " + ShadowToast.getTextOfLatestToast());
        texts(app.activity.getWindow().getDecorView());
        app.click(R.id.btn_start);
        System.out.println("SCREEN " + app.screen() + " locked " + app.screen().isNavigationLocked());
        for (int i = 0; i < 5; i++) {
            app.idle(1000);
            System.out.println("SCREEN " + app.screen() + " locked " + app.screen().isNavigationLocked() + " P " + app.device('P').received);
        }
    }
    @Test
    public void star() {
        AppDriver app = new AppDriver();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(41.0); loc.setLongitude(29.0); loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        app.toMenu('P', 'T');
        ShadowLog.stream = System.out;
        app.click(R.id.include_item11);
        System.out.println("SCREEN " + app.screen() + " dialog " + ShadowDialog.getLatestDialog());
        texts(app.activity.getWindow().getDecorView());
        app.click(R.id.btn_start);
        System.out.println("SCREEN " + app.screen());
        for (int i = 0; i < 5; i++) {
            app.idle(1000);
            System.out.println("SCREEN " + app.screen() + " P " + app.device('P').received + " T " + app.device('T').received);
        }
        texts(app.activity.getWindow().getDecorView());
    }
}
