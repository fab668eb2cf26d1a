package com.telvotro.capsule360;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {host.PhoneCamera.CameraShadow.class, host.PhoneCamera.GlThreadShadow.class, host.PhoneCamera.RecorderShadow.class})
public class ScratchCam9Test {
    @Test
    public void tl() {
        ShadowLog.stream = System.out;
        com.otaliastudios.cameraview.CameraLogger.setLogLevel(0);
        host.PhoneCamera.install(org.robolectric.RuntimeEnvironment.getApplication());
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(app.activity.findViewById(R.id.include_item1));
        System.out.println("SCREEN " + app.screen());
        app.click(R.id.switch_smartphone_mode);
        app.click(R.id.btn_start);
        System.out.println("SCREEN " + app.screen() + " toast " + ShadowToast.getTextOfLatestToast());
        app.idle(1000);
        app.click(R.id.iv_start_video);
        app.idle(8000);
        System.out.println("SCREEN " + app.screen() + " toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("P got " + app.device('P').received);
        System.out.println("FILES " + java.util.Arrays.toString(host.PhoneCamera.files("Pictures/Telvotro")));
    }
}
