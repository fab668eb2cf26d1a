package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.capture.BasicTimelapseSmartphoneFragment;
import app.ui.PrefStore;
import host.PhoneCamera;
import host.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The smartphone camera modes: the phone's camera shoots while the stand-in devices move. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.CameraShadow.class, PhoneCamera.GlThreadShadow.class, PhoneCamera.RecorderShadow.class})
public class CameraModesTest {
    private AppDriver app;

    @Before
    public void phone() {
        PhoneCamera.install(RuntimeEnvironment.getApplication());
        app = new AppDriver().toMenu('P', 'T');
    }

    private PrefStore settings() {
        return MyApp.getInstance().settingsStore;
    }

    private static List<StandInDevice.Packet> sent(StandInDevice device, int command) {
        List<StandInDevice.Packet> found = new ArrayList<>();
        for (StandInDevice.Packet p : device.received) if (p.command == command) found.add(p);
        return found;
    }

    private static boolean isJpeg(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        return b.length > 100 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8;
    }

    @Test
    public void smartphoneTimelapseMovesPerFrameAndSavesAJpegPerFrame() throws Exception {
        settings().setInt("BASIC_TIMELAPSE_FPS", 1);
        settings().setInt("BASIC_TIMELAPSE_PLAY_TIME_MILLIS", 3000);
        settings().setInt("BASIC_TIMELAPSE_INTERVAL_MILLIS", 1000);
        settings().setInt("BASIC_TIMELAPSE_PAN_ANGLE", 2);
        settings().setInt("BASIC_TIMELAPSE_TILT_ANGLE", 2);
        app.click(app.activity.findViewById(R.id.include_item1));
        app.click(R.id.switch_smartphone_mode);
        app.click(R.id.btn_start);
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof BasicTimelapseSmartphoneFragment);

        app.click(R.id.iv_start_video);
        app.idle(6500);
        app.activity.onBackPressed();
        assertTrue("Back is blocked while running", app.screen() instanceof BasicTimelapseSmartphoneFragment);
        app.idle(4000);

        assertEquals(2, sent(app.device('P'), 0x17).size());
        assertEquals(2, sent(app.device('T'), 0x17).size());
        File[] pictures = PhoneCamera.files("Pictures/Telvotro");
        assertEquals(3, pictures.length);
        for (File f : pictures) assertTrue(f + " is a JPEG", f.getName().endsWith(".jpg") && isJpeg(f));
        assertEquals("Saved to Pictures/Telvotro", ShadowToast.getTextOfLatestToast());
    }
}
