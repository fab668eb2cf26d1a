/*
 * Edits five settings for an interval-ramping timelapse: frames per second, mode, play time,
 * initial interval and final interval. It loads them from the app's settings store with defaults
 * and writes them back on save. Five tabs share one editor, and selectedTab decides which field
 * selectTab shows, which one adjustValue steps while the plus or minus button is held, and which
 * one saveValueFromInput parses from the shown text. Holding a button posts repeating runnables on
 * the handler, and their delay shrinks while the button is held. Saving stores all five values and
 * goes to the screen built for targetClass.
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
import android.widget.TextView;

import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.TimeUtils;
import app.ui.UiUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyTextView;

public class TimelapseSettingsFragment extends BaseFragment {

    /**
     * Screen class to open after a successful save, through onShown.
     */
    private Class targetClass;
    /**
     * Tabs 1 to 5 are, in order, fps, mode, play time, initial interval and final interval. Each
     * method branches on this value.
     */
    private int selectedTab = 1;
    /**
     * Times are in milliseconds, as the 10 * 1000 and 3 * 1000 defaults and the 500 ms steps show.
     */
    private Integer fps, playTimeMs, initialInterval, finalInterval;
    private CapsuleCommands.TimelapseMode mode;
    /**
     * Set on button press and cleared on release. The matching runnable reposts itself only while
     * its flag is true.
     */
    private boolean increasing = false, decreasing = false;
    /**
     * Current gap before the next repeat, shared by both buttons. It is reset to 100 on each press
     * and shrunk by adjustValue.
     */
    private long repeatDelay;

    private TextView fpsTitle, modeTitle, playTimeTitle, initialIntervalTitle, finalIntervalTitle;
    private TextView fpsContent, modeContent, playTimeContent, initialIntervalContent, finalIntervalContent;
    private ImageView decreaseButton, increaseButton;
    private MyTextView valueView;
    private EditText valueEdit;

    /**
     * tab should be 1 to 5; any other value selects no editor and leaves the editor controls
     * hidden.
     */
    public static TimelapseSettingsFragment newInstance(Class targetClass, int tab) {
        Bundle args = new Bundle();
        args.putSerializable("targetClass", targetClass);
        args.putInt("tab", tab);
        TimelapseSettingsFragment fragment = new TimelapseSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Both come from the arguments, which the system keeps when it recreates this screen.
        targetClass = (Class) getArguments().getSerializable("targetClass");
        selectedTab = getArguments().getInt("tab");

        this.setHeaderTitle(this.getString(R.string.timelapse_settings).toUpperCase());
        AnalyticsHelper.logScreenView("FragmentIRTimelapseSettings");
        this.showBackHeader();
        this.showHeader();

        // Defaults when nothing is stored: 10 fps, 10000 ms play time and 3000 ms for both
        // intervals.
        fps = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FPS", 10);
        // The stored index is used directly as an ordinal into values(), so it must be within the
        // number of modes.
        mode = CapsuleCommands.TimelapseMode.values()[getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_MODE_INDEX", CapsuleCommands.defaultTimelapseMode)];
        playTimeMs = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME", 10 * 1000);
        initialInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL", 3 * 1000);
        finalInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", 3 * 1000);

        final View view = inflater.inflate(R.layout.fragment_ir_timelapse_settings, container, false);

        final View tab1 = view.findViewById(R.id.tab1), tab2 = view.findViewById(R.id.tab2), tab3 = view.findViewById(R.id.tab3), tab4 = view.findViewById(R.id.tab4), tab5 = view.findViewById(R.id.tab5);
        fpsTitle = (TextView) tab1.findViewById(R.id.title);
        modeTitle = (TextView) tab2.findViewById(R.id.title);
        playTimeTitle = (TextView) tab3.findViewById(R.id.title);
        initialIntervalTitle = (TextView) tab4.findViewById(R.id.title);
        finalIntervalTitle = (TextView) tab5.findViewById(R.id.title);
        fpsContent = (TextView) tab1.findViewById(R.id.content);
        modeContent = (TextView) tab2.findViewById(R.id.content);
        playTimeContent = (TextView) tab3.findViewById(R.id.content);
        initialIntervalContent = (TextView) tab4.findViewById(R.id.content);
        finalIntervalContent = (TextView) tab5.findViewById(R.id.content);
        Button btnSave = (Button) view.findViewById(R.id.btn_save);

        fpsTitle.setText(getString(R.string.fps));
        modeTitle.setText(getString(R.string.mode));
        playTimeTitle.setText(getString(R.string.play_time));
        initialIntervalTitle.setText(getString(R.string.initial_interval));
        finalIntervalTitle.setText(getString(R.string.final_interval));

        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
            }
        });

        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(3);
            }
        });

        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(4);
            }
        });

        tab5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(5);
            }
        });

        View decIncView = view.findViewById(R.id.rl_decinc);
        decreaseButton = (ImageView) decIncView.findViewById(R.id.iw_decrease);
        increaseButton = (ImageView) decIncView.findViewById(R.id.iw_increase);
        valueView = (MyTextView) decIncView.findViewById(R.id.mtv_1);
        valueEdit = (EditText) decIncView.findViewById(R.id.et_my);

        // A tap gives exactly one step: the press posts a step 100 ms later, and the release only
        // stops further reposting, so the pending step still runs once. Returning true keeps the
        // gesture with this listener, so the release reaches it.
        increaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.performClick();
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    increasing = true;
                    repeatDelay = 100;
                    handler.postDelayed(increaseRunnable, repeatDelay);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    increasing = false;
                }
                return true;
            }
        });
        // Mirrors the increase button, using decreaseRunnable and the decreasing flag.
        decreaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.performClick();
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    decreasing = true;
                    repeatDelay = 100;
                    handler.postDelayed(decreaseRunnable, repeatDelay);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    decreasing = false;
                }
                return true;
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Commits the value shown for the current tab first, so an edit not yet stored in
                // a field still counts.
                saveValueFromInput();
                // Only fps is checked here. At 0 or below nothing is stored and the screen stays
                // open with a message.
                if (fps <= 0) {
                    showFormattedMessageRes(R.string.x_least_x, getString(R.string.fps), "1");
                } else {
                    getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_FPS", fps);
                    // Mode is stored by ordinal, which matches how onCreateView reads it back.
                    getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_MODE_INDEX", mode.ordinal());
                    getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME", playTimeMs);
                    getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL", initialInterval);
                    getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", finalInterval);

                    // Navigates only after all five values have been stored.
                    onShown();
                }
            }
        });

        // Opens the tab taken from the arguments, then fills in every row's summary text.
        selectTab(selectedTab);
        refreshLabels();

        return view;
    }

    @Override
    public void onShown() {
        // Builds the next screen from targetClass through CapsuleCommands; the save button reaches
        // this as well.
        this.navigateTo(CapsuleCommands.newInstanceForClass(targetClass));
    }

    /**
     * Switches the shared editor to a tab. The current tab's shown text is parsed into its field
     * before selectedTab changes; reversing that order would parse one tab's text into another
     * tab's field. Everything is then hidden and grayed, and only the chosen tab's controls are
     * shown and turned white. Positions outside 1 to 5 leave the editor hidden.
     */
    private void selectTab(int position) {
        UiUtils.hideKeyboard(this.getMainActivity());
        this.saveValueFromInput();
        this.selectedTab = position;
        // Kept in the arguments so that a recreated screen reopens on this tab.
        getArguments().putInt("tab", position);
        this.resetTabColors();
        valueEdit.setVisibility(View.GONE);
        // Clears the mode tab's tap handler, so tapping the value does nothing on the other tabs.
        valueView.setOnClickListener(null);
        valueView.setClickable(false);
        decreaseButton.setVisibility(View.GONE);
        increaseButton.setVisibility(View.GONE);

        if (position == 1) {

            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            fpsTitle.setTextColor(Color.WHITE);
            fpsContent.setTextColor(Color.WHITE);

            // Each numeric tab binds keypad input to the shown value, with updateRunnable as the
            // callback. It passes 1 for fps and 2 for the three time tabs.
            AppUtils.bindKeypadInput(valueEdit, valueView, 1, updateRunnable);
            valueView.setText(getString(R.string._empty_, fps + ""));

        } else if (position == 2) {

            modeTitle.setTextColor(Color.WHITE);
            modeContent.setTextColor(Color.WHITE);
            valueView.setText(CapsuleCommands.TimelapseMode.getLabel(mode, false));
            // Mode has no buttons and no keypad; it changes only when the value is tapped.
            valueView.setClickable(true);

            valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap replaces mode with what getDefaultMode returns for the current
                    // mode. updateRunnable then refreshes both the row and the editor.
                    mode = CapsuleCommands.TimelapseMode.getDefaultMode(mode);
                    updateRunnable.run();
                }
            });

        } else if (position == 3) {

            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            playTimeTitle.setTextColor(Color.WHITE);
            playTimeContent.setTextColor(Color.WHITE);

            AppUtils.bindKeypadInput(valueEdit, valueView, 2, updateRunnable);
            valueView.setText(TimeUtils.formatTimecode(playTimeMs));

        } else if (position == 4) {

            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            initialIntervalTitle.setTextColor(Color.WHITE);
            initialIntervalContent.setTextColor(Color.WHITE);

            AppUtils.bindKeypadInput(valueEdit, valueView, 2, updateRunnable);
            valueView.setText(TimeUtils.formatTimecode(initialInterval));

        } else if (position == 5) {

            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            finalIntervalTitle.setTextColor(Color.WHITE);
            finalIntervalContent.setTextColor(Color.WHITE);

            AppUtils.bindKeypadInput(valueEdit, valueView, 2, updateRunnable);
            valueView.setText(TimeUtils.formatTimecode(finalInterval));

        }

    }

    /**
     * Grays all five titles and contents, so only the tab that selectTab turns white afterwards
     * stands out.
     */
    private void resetTabColors() {
        fpsTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        modeTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        playTimeTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        initialIntervalTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        finalIntervalTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        fpsContent.setTextColor(getResources().getColor(R.color.tab_gray));
        modeContent.setTextColor(getResources().getColor(R.color.tab_gray));
        playTimeContent.setTextColor(getResources().getColor(R.color.tab_gray));
        initialIntervalContent.setTextColor(getResources().getColor(R.color.tab_gray));
        finalIntervalContent.setTextColor(getResources().getColor(R.color.tab_gray));
    }

    /**
     * Steps the selected tab's field once and shrinks repeatDelay for the next repeat. The mode
     * tab changes nothing here, and its buttons are hidden anyway. Example on tab 3 starting from
     * 1000 ms: one decrease gives 500, the next gives 0, and further steps stay at 0 because of
     * the clamp.
     */
    private void adjustValue(boolean increase) {

        if (selectedTab == 1) {

            // repeatDelay is a long, so each step truncates: 100, 70, 49, 34, 23 ms. It reaches 0
            // after about a dozen steps; the runnables repost no sooner than 20 ms.
            repeatDelay *= 0.7f;

            // Steps by 1. Reaching 0 is allowed here, but save rejects it.
            fps += increase ? 1 : -1;
            if (fps < 0)
                fps = 0;
            valueView.setText(getString(R.string._empty_, fps + ""));

        } else if (selectedTab == 2) {

            // Do nothing

        } else if (selectedTab == 3) {

            // It shrinks more slowly for times (100, 95, 90, 85, 80 ms), then by 1 ms per step
            // once under 20, and finally reaches 0; repeats still wait at least 20 ms.
            repeatDelay *= 0.95f;

            playTimeMs += increase ? 500 : -500;
            if (playTimeMs < 0)
                playTimeMs = 0;
            valueView.setText(TimeUtils.formatTimecode(playTimeMs));

        } else if (selectedTab == 4) {

            repeatDelay *= 0.95f;

            // Uses the same 500 ms step and clamp as play time; for example, 3000 ms reaches 0
            // after six decrease steps.
            initialInterval += increase ? 500 : -500;
            if (initialInterval < 0)
                initialInterval = 0;
            valueView.setText(TimeUtils.formatTimecode(initialInterval));

        } else if (selectedTab == 5) {

            repeatDelay *= 0.95f;

            finalInterval += increase ? 500 : -500;
            if (finalInterval < 0)
                finalInterval = 0;
            valueView.setText(TimeUtils.formatTimecode(finalInterval));

        }

        // The summary rows are refreshed on every step, not just the value in the editor.
        refreshLabels();

    }

    /**
     * The rows use formatShortTimecode and getLabel with true, while the editor uses
     * formatTimecode and getLabel with false.
     */
    private void refreshLabels() {
        fpsContent.setText(getString(R.string._empty_, fps + ""));
        modeContent.setText(CapsuleCommands.TimelapseMode.getLabel(mode, true));
        playTimeContent.setText(TimeUtils.formatShortTimecode(playTimeMs));
        initialIntervalContent.setText(TimeUtils.formatShortTimecode(initialInterval));
        finalIntervalContent.setText(TimeUtils.formatShortTimecode(finalInterval));
    }

    /**
     * Parses the editor's shown text back into the selected tab's field. Empty text leaves the
     * field unchanged, and mode is skipped because taps change it directly. For fps the text must
     * be a plain integer, since Integer.parseInt throws otherwise. Times go through
     * TimeUtils.parseTimestamp and are narrowed to int.
     */
    private void saveValueFromInput() {
        String value = this.valueView.getText().toString();

        if (!value.isEmpty()) {
            if (selectedTab == 1)
                fps = Integer.parseInt(value);
            else if (selectedTab == 2) {
                // Do nothing
            } else if (selectedTab == 3)
                playTimeMs = (int) TimeUtils.parseTimestamp(value);
            else if (selectedTab == 4)
                initialInterval = (int) TimeUtils.parseTimestamp(value);
            else if (selectedTab == 5)
                finalInterval = (int) TimeUtils.parseTimestamp(value);
        }
    }

    /**
     * Reposts itself before stepping, so each post uses the delay as it was before this step
     * shrinks it. Example on tab 1: the press posts the first run at 100 ms, and later runs follow
     * after gaps of 100, 70, 49 and 34 ms as repeatDelay falls.
     */
    private final Runnable increaseRunnable = new Runnable() {
        @Override
        public void run() {
            if (increasing)
                handler.postDelayed(increaseRunnable, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));

            adjustValue(true);
        }
    };

    /**
     * Same scheme as increaseRunnable, but stepping down.
     */
    private final Runnable decreaseRunnable = new Runnable() {
        @Override
        public void run() {
            if (decreasing)
                handler.postDelayed(decreaseRunnable, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));

            adjustValue(false);
        }
    };

    /**
     * Callback for the keypad binding and for mode taps. It stores the shown text into the field
     * and refreshes the rows. On the mode tab it also rewrites the editor label, since
     * saveValueFromInput does nothing there.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            saveValueFromInput();
            refreshLabels();
            if (selectedTab == 2)
                valueView.setText(CapsuleCommands.TimelapseMode.getLabel(mode, false));
        }
    };

}
