/*
 * Edits the HDR timelapse settings on five tabs: fps, centre/EV/frame, capture mode, interval and
 * play time. Values are loaded from settingsStore into fields when the view is created. They are
 * then changed in memory through a shared value text, keypad input, hold-to-repeat buttons or a
 * mode-cycling tap. selectTab commits the text of the tab being left before switching, and
 * commitEditedValue parses that text into the current tab's field. Save commits pending text,
 * writes all seven keys and then goes to the HDR timelapse screen.
 */
package app.ui2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.capture.FragmentHdrTimeLapse;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.TimeUtils;
import app.ui.UiUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyTextView;

public class HdrTimelapseSettingsFragment extends HdrFragment {
    private String fpsKey, centerKey, evKey, frameKey, modeKey, intervalKey, playTimeKey;
    /**
     * Tab numbers: 1 fps, 2 centre/EV/frame, 3 mode, 4 interval, 5 play time; setSelectedTab may
     * change it before the view exists, and onCreateView opens that tab.
     */
    private int selectedTab = 1;
    /**
     * Boxed values loaded in onCreateView; interval and playTime use the units TimeUtils formats
     * and parses, and the buttons change them by 500.
     */
    private Integer fps, interval, playTime;
    private CapsuleCommands.TimelapseMode captureMode;

    private LinearLayout hdrLayout;
    private RelativeLayout decIncLayout;
    private TextView fpsTitle, centerTitle, modeTitle, intervalTitle, playTimeTitle;
    private TextView fpsValue, centerValue, modeValue, intervalValue, playTimeValue;

    private MyTextView valueText;
    private EditText valueEdit;
    private ImageView decreaseButton, increaseButton;

    /**
     * Rewrites all five summaries from the fields; the centre tab joins its three labels with
     * colons.
     */
    private void refreshLabels() {
        fpsValue.setText(getString(R.string._empty_, fps+""));
        centerValue.setText(FragmentHdrTimeLapse.centerLabel(centerIndex) + ":" + FragmentHdrTimeLapse.evLabel(evIndex) + ":" + FragmentHdrTimeLapse.frameLabel(frameIndex));
        modeValue.setText(CapsuleCommands.TimelapseMode.getLabel(captureMode, true));
        intervalValue.setText(TimeUtils.formatShortTimecode(interval));
        playTimeValue.setText(TimeUtils.formatShortTimecode(playTime));
    }

    /**
     * Empty text is ignored. On tab 1, parseInt throws on text that is not a plain integer. Tabs 2
     * and 3 change nothing here, since their values are edited elsewhere. Tabs 4 and 5 cast the
     * parsed timestamp to int.
     */
    private void commitEditedValue() {
        String text = valueText.getText().toString();
        if (text.isEmpty()) return;
        switch (selectedTab) {
            case 1: fps = Integer.parseInt(text); break;
            case 2: case 3: break;
            case 4: interval = (int) TimeUtils.parseTimestamp(text); break;
            case 5: playTime = (int) TimeUtils.parseTimestamp(text); break;
        }
    }

    /**
     * Resets the shared editor widgets and shows either the HDR layout (tab 2) or the
     * decrease/increase layout (all other tabs). The commit runs while selectedTab still names the
     * old tab; done after the update, the old tab's text would be parsed into the new tab's field.
     */
    private void selectTab(int index) {
        UiUtils.hideKeyboard(getMainActivity());
        valueEdit.setVisibility(View.GONE);
        valueText.setOnClickListener(null);
        valueText.setClickable(false);
        decreaseButton.setVisibility(View.GONE);
        increaseButton.setVisibility(View.GONE);

        if (index == 2) { decIncLayout.setVisibility(View.GONE); hdrLayout.setVisibility(View.VISIBLE); }
        else { decIncLayout.setVisibility(View.VISIBLE); hdrLayout.setVisibility(View.GONE); }

        commitEditedValue();
        selectedTab = index;
        resetTabColors();

        if (index == 1) {
            valueEdit.setVisibility(View.VISIBLE); decreaseButton.setVisibility(View.VISIBLE); increaseButton.setVisibility(View.VISIBLE);
            fpsTitle.setTextColor(Color.WHITE); fpsValue.setTextColor(Color.WHITE);
            // The third argument is 1 for fps and 2 on the time tabs; applyEdit runs when input is
            // applied.
            AppUtils.bindKeypadInput(valueEdit, valueText, 1, applyEdit);
            valueText.setText(getString(R.string._empty_, fps+""));
        } else if (index == 2) {
            centerTitle.setTextColor(Color.WHITE); centerValue.setTextColor(Color.WHITE);
        } else if (index == 3) {
            modeTitle.setTextColor(Color.WHITE); modeValue.setTextColor(Color.WHITE);
            valueText.setText(CapsuleCommands.TimelapseMode.getLabel(captureMode, false));
            valueText.setClickable(true);
            valueText.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Each tap replaces captureMode with getDefaultMode of the current mode, then
                    // refreshes the summary and the value text through applyEdit.
                    captureMode = CapsuleCommands.TimelapseMode.getDefaultMode(captureMode);
                    applyEdit.run();
                }
            });
        } else if (index == 4) {
            valueEdit.setVisibility(View.VISIBLE); decreaseButton.setVisibility(View.VISIBLE); increaseButton.setVisibility(View.VISIBLE);
            intervalTitle.setTextColor(Color.WHITE); intervalValue.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(valueEdit, valueText, 2, applyEdit);
            valueText.setText(TimeUtils.formatTimecode(interval));
        } else if (index == 5) {
            valueEdit.setVisibility(View.VISIBLE); decreaseButton.setVisibility(View.VISIBLE); increaseButton.setVisibility(View.VISIBLE);
            playTimeTitle.setTextColor(Color.WHITE); playTimeValue.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(valueEdit, valueText, 2, applyEdit);
            valueText.setText(TimeUtils.formatTimecode(playTime));
        }
    }

    /**
     * Greys every title and value so that selectTab can then highlight only the chosen tab in
     * white.
     */
    private void resetTabColors() {
        int c = getResources().getColor(R.color.tab_gray);
        fpsTitle.setTextColor(c); centerTitle.setTextColor(c); modeTitle.setTextColor(c);
        intervalTitle.setTextColor(c); playTimeTitle.setTextColor(c);
        fpsValue.setTextColor(c); centerValue.setTextColor(c); modeValue.setTextColor(c);
        intervalValue.setTextColor(c); playTimeValue.setTextColor(c);
    }

    /**
     * Reset to 100 on every press and shrunk by stepValue on each repeat.
     */
    private long repeatDelay;
    private final Runnable refreshTask = new Runnable() { @Override public void run() { refreshLabels(); } };

    private boolean increasing = false, decreasing = false;
    /**
     * Reschedules itself before stepping while the button is held. The pending post is not removed
     * on release, so a tap shorter than 100 ms still gives one step, and a held button gets one
     * final step after release.
     */
    private final Runnable repeatIncrease = new Runnable() {
        @Override public void run() {
            if (increasing) handler.postDelayed(repeatIncrease, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
            stepValue(true);
        }
    };
    private final Runnable repeatDecrease = new Runnable() {
        @Override public void run() {
            if (decreasing) handler.postDelayed(repeatDecrease, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
            stepValue(false);
        }
    };

    /**
     * Holding a button speeds up the steps. repeatDelay shrinks on every step and is truncated
     * because it is a long. For fps (×0.7), starting from 100: 70, 49, 34, 23, 16, 11, 7, 4, 2, 1,
     * 0, and repeats wait at least 20 ms. For the time tabs (×0.95): 95, 90, 85, 80 and so on.
     * Tabs 2 and 3 change no value but still refresh the labels.
     */
    private void stepValue(boolean inc) {
        // fps is clamped to the range 0 to 360.
        if (selectedTab == 1) {
            repeatDelay *= 0.7f;
            fps += inc ? 1 : -1;
            if (fps > 360) fps = 360;
            if (fps < 0) fps = 0;
            valueText.setText(getString(R.string._empty_, fps+""));
        } else if (selectedTab == 2 || selectedTab == 3) {
            // no-op
        } else if (selectedTab == 4) {
            repeatDelay *= 0.95f;
            // interval has a floor of 0 but no upper limit; playTime below is handled the same
            // way.
            interval += inc ? 500 : -500;
            if (interval < 0) interval = 0;
            valueText.setText(TimeUtils.formatTimecode(interval));
        } else if (selectedTab == 5) {
            repeatDelay *= 0.95f;
            playTime += inc ? 500 : -500;
            if (playTime < 0) playTime = 0;
            valueText.setText(TimeUtils.formatTimecode(playTime));
        }
        refreshLabels();
    }

    /**
     * Shared by the keypad binding and the mode tap: it commits, refreshes the summaries, and on
     * tab 3 shows the short mode label.
     */
    private final Runnable applyEdit = new Runnable() {
        @Override public void run() {
            commitEditedValue();
            refreshLabels();
            if (selectedTab == 3) valueText.setText(CapsuleCommands.TimelapseMode.getLabel(captureMode, false));
        }
    };

    /**
     * Only stores the index; it takes effect when onCreateView calls selectTab, and it is not
     * checked against 1 to 5.
     */
    public void setSelectedTab(int index) { this.selectedTab = index; }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHeaderTitle(getString(R.string.hdr_timelapse_settings).toUpperCase());
        fpsKey = "HDR_TIMELAPSE_FPS"; centerKey = "HDR_TIMELAPSE_CENTER";
        evKey = "HDR_TIMELAPSE_EV"; frameKey = "HDR_TIMELAPSE_FRAME";
        modeKey = "HDR_TIMELAPSE_MODE_INDEX"; intervalKey = "HDR_TIMELAPSE_INTERVAL";
        playTimeKey = "HDR_TIMELAPSE_PLAYTIME";

        AnalyticsHelper.logScreenView("FragmentHDRTimelapseSettings"); showBackHeader(); showHeader();
        // Defaults when nothing is stored: fps 10, each HDR index 1, interval 3000, play time
        // 10000.
        fps = getApp().settingsStore.getInt(fpsKey, 10);
        centerIndex = getApp().settingsStore.getInt(centerKey, 1);
        evIndex = getApp().settingsStore.getInt(evKey, 1);
        frameIndex = getApp().settingsStore.getInt(frameKey, 1);
        // The stored mode is an index into TimelapseMode.values(), so a value outside the enum's
        // range throws.
        captureMode = CapsuleCommands.TimelapseMode.values()[getApp().settingsStore.getInt(modeKey, CapsuleCommands.defaultTimelapseMode)];
        interval = getApp().settingsStore.getInt(intervalKey, 3000);
        playTime = getApp().settingsStore.getInt(playTimeKey, 10000);

        View view = inflater.inflate(R.layout.fragment_hdr_timelapse_settings, container, false);
        decIncLayout = view.findViewById(R.id.rl_decinc); hdrLayout = view.findViewById(R.id.ll_hdr);
        View tab1 = view.findViewById(R.id.tab1), tab2 = view.findViewById(R.id.tab2);
        View tab3 = view.findViewById(R.id.tab3), tab4 = view.findViewById(R.id.tab4), tab5 = view.findViewById(R.id.tab5);
        fpsTitle = tab1.findViewById(R.id.title); centerTitle = tab2.findViewById(R.id.title);
        modeTitle = tab3.findViewById(R.id.title); intervalTitle = tab4.findViewById(R.id.title); playTimeTitle = tab5.findViewById(R.id.title);
        fpsValue = tab1.findViewById(R.id.content); centerValue = tab2.findViewById(R.id.content);
        modeValue = tab3.findViewById(R.id.content); intervalValue = tab4.findViewById(R.id.content); playTimeValue = tab5.findViewById(R.id.content);
        Button saveButton = view.findViewById(R.id.btn_save);

        fpsTitle.setText(getString(R.string.fps)); centerTitle.setText(getString(R.string.center_ev_frame));
        modeTitle.setText(getString(R.string.mode)); intervalTitle.setText(getString(R.string.interval)); playTimeTitle.setText(getString(R.string.play_time));

        tab1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectTab(1); } });
        tab2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectTab(2); } });
        tab3.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectTab(3); } });
        tab4.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectTab(4); } });
        tab5.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectTab(5); } });

        decreaseButton = decIncLayout.findViewById(R.id.iw_decrease); increaseButton = decIncLayout.findViewById(R.id.iw_increase);
        valueText = decIncLayout.findViewById(R.id.mtv_1); valueEdit = decIncLayout.findViewById(R.id.et_my);

        // Consumes every touch event; a press posts the first repeat after 100 ms, and releasing
        // or cancelling clears the flag that stops further reposts.
        increaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                v.performClick();
                if (e.getAction() == MotionEvent.ACTION_DOWN) { increasing = true; repeatDelay = 100; handler.postDelayed(repeatIncrease, repeatDelay); }
                else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) { increasing = false; }
                return true;
            }
        });
        decreaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                v.performClick();
                if (e.getAction() == MotionEvent.ACTION_DOWN) { decreasing = true; repeatDelay = 100; handler.postDelayed(repeatDecrease, repeatDelay); }
                else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) { decreasing = false; }
                return true;
            }
        });

        // Commits any typed value that has not yet been applied, so it is saved too, then writes
        // all seven keys; mode is stored by ordinal, matching how onCreateView reads it.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                commitEditedValue();
                getApp().settingsStore.setInt(fpsKey, fps);
                getApp().settingsStore.setInt(centerKey, centerIndex);
                getApp().settingsStore.setInt(evKey, evIndex);
                getApp().settingsStore.setInt(frameKey, frameIndex);
                getApp().settingsStore.setInt(modeKey, captureMode.ordinal());
                getApp().settingsStore.setInt(intervalKey, interval);
                getApp().settingsStore.setInt(playTimeKey, playTime);
                onShown();
            }
        });

        // selectTab sets up the editor for the starting tab; hdrView then shows the indices loaded
        // from settings.
        selectTab(selectedTab); refreshLabels(); bindViews(view, refreshTask); hdrView.update(centerIndex, evIndex, frameIndex);
        return view;
    }

    /**
     * Also reached from Save, so saving always leaves for the HDR timelapse screen.
     */
    @Override public void onShown() { navigateTo(new FragmentHdrTimeLapse()); }
}
