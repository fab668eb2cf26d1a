package com.telvotro.capsule360;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchP11bTest {
    @Test
    public void probe() {
        AppDriver app = new AppDriver().toMenu('P', 'T');
        app.click(R.id.header_mic);
        Intent rec = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        System.out.println("REC " + rec);
        Intent res = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("panorama mode")));
        shadowOf(app.activity).receiveResult(rec, Activity.RESULT_OK, res);
        app.idle(300);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        app.click(app.activity.findViewById(R.id.include_item1));
        app.click(R.id.header_setting);
        System.out.println("SCREEN " + app.screen());
        System.out.println("LED row shown " + app.activity.findViewById(R.id.relative_layout_led_blink).isShown() + " debug " + app.activity.findViewById(R.id.relative_layout_debug).getVisibility());
        app.click(R.id.relative_layout_led_blink);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DLG " + d);
        ListView lv = d.getListView();
        shadowOf(lv).performItemClick(1); app.idle(500);
        System.out.println("LED value " + ((TextView) app.activity.findViewById(R.id.textViewLedBlinkValue)).getText());
        System.out.println("P got " + app.device('P').received);
        app.click(R.id.relative_layout_buy_now);
        System.out.println("NEXT " + shadowOf(app.activity).getNextStartedActivity());
        app.click(R.id.rl_user_manual);
        System.out.println("NEXT " + shadowOf(app.activity).getNextStartedActivity());
        app.click(R.id.header_back);
        System.out.println("SCREEN " + app.screen());
        app.click(R.id.header_setting);
        app.click(R.id.rl_feedback);
        System.out.println("SCREEN " + app.screen());
        ((EditText) app.activity.findViewById(R.id.etMessage)).setText("Hello there");
        app.click(R.id.btnSend);
        Intent mail = shadowOf(app.activity).getNextStartedActivity();
        System.out.println("MAIL " + mail + " " + mail.getExtras());
        app.click(R.id.header_back);
        System.out.println("SCREEN " + app.screen());
        app.click(R.id.rl_firmware_update);
        System.out.println("SCREEN " + app.screen());
    }
}
