package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.capture.TurntableFragment;
import app.ui2.MenuFragment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The thirteen menu tiles; each must be shown once the menu opens with pan and tilt connected.
     */
    private static final int[] TILES = {R.id.include_item1, R.id.include_item2, R.id.include_item3, R.id.include_item4,
            R.id.include_item5, R.id.include_item6, R.id.include_item7, R.id.include_item8, R.id.include_item9,
            R.id.include_item10, R.id.include_item11, R.id.include_item12, R.id.include_item13};

    @Test
    public void panTiltMenuRecordsStartPositionsAndOpensOnlyTheModesItAllows() {
        AppDriver app = new AppDriver();
        // Set before toMenu, since the menu reads the steps when it opens; 1234 and 567 differ, so
        // a swapped pan and tilt would fail.
        app.device('P').step = 1234;
        app.device('T').step = 567;
        app.toMenu('P', 'T');
        for (int id : TILES) assertTrue(app.activity.findViewById(id).isShown());
        app.text("TURNTABLE");
        // On opening: LED toggle to each device, and each axis's current step as its start position.
        assertTrue(app.device('P').received.stream().anyMatch(p -> p.command == 0x07));
        assertEquals(1234, CapsuleCommands.panStartStep);
        assertEquals(567, CapsuleCommands.tiltStartStep);

        app.click(R.id.include_item12); // focus stacking wants a slide
        // A refused mode only shows the toast and leaves the menu in place.
        assertEquals(app.activity.getString(R.string.only_slider), ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen() instanceof MenuFragment);

        app.click(R.id.include_item8); // turntable wants a pan
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof TurntableFragment);
    }

    @Test
    public void backOnTheMenuAsksToExit() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.activity.onBackPressed();
        // Gives the app 200 ms to raise the dialog before the latest one is read.
        app.idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.activity.getString(R.string.are_you_sure_exit),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button, labelled with the exit string.
        assertEquals(app.activity.getString(R.string.exit), ((Button) dialog.findViewById(android.R.id.button1)).getText().toString());
        assertTrue(app.screen() instanceof MenuFragment);
    }
}
