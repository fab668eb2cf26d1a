/*
 * Saves, loads and deletes named presets on the timelapse and video mode screens, checking the
 * toasts, the preset list and the values sent when a loaded preset starts. save drives the name
 * dialog, setModuleValue changes one module through its keypad, and presetList insists the preset
 * list screen is shown before handing out its ListView. Presets are tied to the connected devices:
 * one saved with pan and tilt is not listed once only pan is connected.
 */
package com.telvotro.capsule360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.capture.BasicTimelapseFragment;
import app.capture.BasicVideoFragment;
import app.ui2.PresetListFragment;
import host.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class PresetsTest {

    @Test
    public void savingNeedsANewNonEmptyName() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item1);

        // A name of only spaces counts as empty: a toast, and the dialog stays open for another
        // try.
        AlertDialog dialog = save(app, "  ");
        assertEquals(app.activity.getString(R.string.name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog = save(app, "Dusk");
        assertEquals(app.activity.getString(R.string.preset_saved_x, "Dusk"), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The second save of Dusk is refused, so the list below holds one preset.
        save(app, "Dusk");
        assertEquals(app.activity.getString(R.string.this_name_is_already_exist), ShadowToast.getTextOfLatestToast());

        app.click(R.id.iv_presets);
        assertEquals(1, presetList(app).getCount());
        app.text("Dusk");
    }

    @Test
    public void loadingAPresetBringsBackItsValuesForTheStart() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item1);
        // Saved at 30, then changed to 24, so loading has a visible effect.
        setModuleValue(app, R.id.module_special1, "30");
        save(app, "Dusk");
        setModuleValue(app, R.id.module_special1, "24");
        assertEquals("24", moduleText(app, R.id.module_special1));

        app.click(R.id.iv_presets);
        // Tapping the first list item loads it and returns to the timelapse screen.
        shadowOf(presetList(app)).performItemClick(0);
        app.idle(500);
        assertEquals(app.activity.getString(R.string.preset_loaded_x, "Dusk"), ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen() instanceof BasicTimelapseFragment);
        assertEquals("30", moduleText(app, R.id.module_special1));
        ViewPager axes = app.activity.findViewById(R.id.vp);
        // The loaded screen shows a card for each of the two axes, the first being Pan at 90°.
        assertEquals(2, axes.getAdapter().getCount());
        assertEquals("Pan", ((TextView) axes.findViewById(R.id.tv_card_title)).getText().toString());
        assertEquals("90°", ((TextView) axes.findViewById(R.id.tv_card_value)).getText().toString());

        app.click(R.id.btn_start);
        app.idle(2000);
        // The loaded 30 goes to the pan in field 10 of the last 0x02 packet.
        assertEquals(30L, (long) lastSent(app.device('P'), 0x02).value(10));
    }

    @Test
    public void videoPresetLoadsItsSpeed() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item6);
        setModuleValue(app, R.id.module_special1, "80");
        save(app, "Fast");
        setModuleValue(app, R.id.module_special1, "20");

        app.click(R.id.iv_presets);
        shadowOf(presetList(app)).performItemClick(0);
        app.idle(500);
        assertEquals(app.activity.getString(R.string.preset_loaded_x, "Fast"), ShadowToast.getTextOfLatestToast());
        assertTrue(app.screen() instanceof BasicVideoFragment);
        assertEquals("80", moduleText(app, R.id.module_special1));

        app.click(R.id.btn_start);
        app.idle(2000);
        // Speed 80 is sent as 80 * 200 = 16000 in field 3 of 0x01, the VIDEO_MODE FINAL_SPEED of
        // MotionModesTest.
        assertEquals(80L * 200, (long) lastSent(app.device('P'), 0x01).value(3));
    }

    @Test
    public void longPressDeletesAPresetAfterConfirming() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item1);
        save(app, "Dawn");
        save(app, "Dusk");
        app.click(R.id.iv_presets);

        ListView list = presetList(app);
        // The long-press listener is called directly with position 1, the second saved preset,
        // Dusk.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getString(R.string.are_you_sure_to_delete, "Dusk"), shadowOf(confirm).getMessage().toString());
        app.click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, list.getCount());

        // Leaving and reopening the list shows the deletion was stored, not just dropped from the
        // shown list.
        app.activity.onBackPressed();
        app.idle(500);
        app.click(R.id.iv_presets);
        assertEquals(1, presetList(app).getCount());
        app.text("Dawn");
    }

    @Test
    public void aPresetIsListedOnlyForTheSetupItWasSavedWith() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.include_item1);
        save(app, "Dusk");

        app.click(R.id.header_back);
        // After the toggle is confirmed only the pan is connected again, so the setup differs from
        // the pan and tilt one that Dusk was saved with.
        app.click(R.id.header_toggle);
        app.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        app.idle(4500);
        app.connect('P');
        app.click(R.id.btn_connect);
        app.idle(1500);
        app.click(R.id.include_item1);
        app.click(R.id.iv_presets);
        assertEquals(0, presetList(app).getCount());
    }

    /** Presses save and enters the name; returns the name dialog. */
    private static AlertDialog save(AppDriver app, String name) {
        app.click(R.id.iv_save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        app.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return dialog;
    }

    /** Opens a module's settings on its tab, types the value on the keypad and saves. */
    private static void setModuleValue(AppDriver app, int moduleId, String value) {
        // Clicks the module by id, then clears the keypad with a down touch and sets one digit per
        // call before saving.
        app.click(moduleId);
        EditText keypad = app.activity.findViewById(R.id.et_my);
        keypad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (char c : value.toCharArray()) keypad.setText(String.valueOf(c));
        app.click(R.id.btn_save);
    }

    private static String moduleText(AppDriver app, int moduleId) {
        return ((TextView) app.activity.findViewById(moduleId).findViewById(R.id.tv_description)).getText().toString();
    }

    private static ListView presetList(AppDriver app) {
        assertTrue(String.valueOf(app.screen()), app.screen() instanceof PresetListFragment);
        // The list screen's root view is the ListView itself.
        return (ListView) app.screen().getView();
    }

    private static StandInDevice.Packet lastSent(StandInDevice device, int command) {
        StandInDevice.Packet last = null;
        for (StandInDevice.Packet p : device.received) if (p.command == command) last = p;
        // The failure message lists everything received, so it shows what was sent instead.
        assertTrue("no command " + command + " in " + device.received, last != null);
        return last;
    }
}
