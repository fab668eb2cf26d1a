/*
 * Edits six bulb-ramping timelapse settings (frame rate, initial exposure, final exposure, mode,
 * interval and play time), loading them from the app settings store in onCreateView and writing
 * them back on save. Six tabs share one editor area. selectTab first commits the displayed text
 * into the previously active field, then sets up the value display, keypad input and +/- buttons
 * for the new tab. Holding + or - posts a self-repeating runnable on the shared handler that calls
 * adjustValue until the touch ends. refreshValues copies all six fields into the tab summaries
 * after each change, and selectedTab decides which field commitInput and adjustValue touch.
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
import com.telvotro.capsule360.CapsuleCommands.TimelapseMode;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyTextView;

public class BulbRampingTimelapseFragment extends BaseFragment {

    /**
     * Boxed, but each one is assigned from the settings store in onCreateView before any listener
     * can unbox it. The four time fields are stepped by 500 and formatted and parsed through
     * TimeUtils.
     */
    private Integer fps, initialExposure, finalExposure, interval, playTime;
    private TimelapseMode mode;

    private TextView fpsTitle, initialExposureTitle, finalExposureTitle, modeTitle, intervalTitle, playTimeTitle;
    private TextView fpsValue, initialExposureValue, finalExposureValue, modeValue, intervalValue, playTimeValue;
    private MyTextView valueText;
    private EditText inputField;
    private ImageView increaseView;
    private ImageView decreaseView;

    /**
     * Tabs are numbered 1 to 6 in layout order: FPS, initial exposure, final exposure, mode,
     * interval, play time. This value picks the branch in selectTab, adjustValue and commitInput.
     */
    private int selectedTab = 1;  // Default: FPS
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. The repeaters check these
     * flags to decide whether to post themselves again.
     */
    private boolean increasing = false, decreasing = false;
    /**
     * Shared by both repeaters and reset to 100 on every press, so each hold starts at the same
     * pace whichever button was used before.
     */
    private long repeatDelay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHeaderTitle(getString(R.string.bulb_ramping_timelapse_settings).toUpperCase());
        showBackHeader();
        showHeader();

        AnalyticsHelper.logScreenView("FragmentBRTimelapseSettings");

        // These keys must match the ones written in the save handler, or saved values will not be
        // read back here.
        fps = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FPS", 10);
        initialExposure = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INITIAL_EXPOSURE", 250);
        finalExposure = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FINAL_EXPOSURE", 250);
        // The mode is persisted by its enum ordinal, so reordering the TimelapseMode constants
        // changes which mode a stored index means.
        mode = TimelapseMode.values()[getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_MODE_INDEX", CapsuleCommands.defaultTimelapseMode)];
        interval = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INTERVAL", 3000);
        playTime = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_PLAY_TIME", 10000);

        View mainView = inflater.inflate(R.layout.fragment_br_timelapse_settings, container, false);

        // Each tab is a copy of one layout containing a title and a content view with the same
        // ids. Looking them up through each tab view keeps the six pairs apart.
        View tab1 = mainView.findViewById(R.id.tab1);
        View tab2 = mainView.findViewById(R.id.tab2);
        View tab3 = mainView.findViewById(R.id.tab3);
        View tab4 = mainView.findViewById(R.id.tab4);
        View tab5 = mainView.findViewById(R.id.tab5);
        View tab6 = mainView.findViewById(R.id.tab6);

        fpsTitle = tab1.findViewById(R.id.title);
        initialExposureTitle = tab2.findViewById(R.id.title);
        finalExposureTitle = tab3.findViewById(R.id.title);
        modeTitle = tab4.findViewById(R.id.title);
        intervalTitle = tab5.findViewById(R.id.title);
        playTimeTitle = tab6.findViewById(R.id.title);

        fpsValue = tab1.findViewById(R.id.content);
        initialExposureValue = tab2.findViewById(R.id.content);
        finalExposureValue = tab3.findViewById(R.id.content);
        modeValue = tab4.findViewById(R.id.content);
        intervalValue = tab5.findViewById(R.id.content);
        playTimeValue = tab6.findViewById(R.id.content);

        Button btnSave = mainView.findViewById(R.id.btn_save);

        fpsTitle.setText(getString(R.string.fps));
        initialExposureTitle.setText(getString(R.string.initial_exposure));
        finalExposureTitle.setText(getString(R.string.final_exposure));
        modeTitle.setText(getString(R.string.mode));
        intervalTitle.setText(getString(R.string.interval));
        playTimeTitle.setText(getString(R.string.play_time));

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

        tab6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(6);
            }
        });

        // Setup increase/decrease button listeners
        View decincView = mainView.findViewById(R.id.rl_decinc);
        decreaseView = decincView.findViewById(R.id.iw_decrease);
        increaseView = decincView.findViewById(R.id.iw_increase);
        valueText = decincView.findViewById(R.id.mtv_1);
        inputField = decincView.findViewById(R.id.et_my);

        // A quick tap still changes the value once. ACTION_DOWN posts the repeater 100 later, UP
        // clears the flag before then, and the repeater runs one step without posting again.
        // Returning true consumes the event, so the view keeps receiving the later UP or CANCEL.
        increaseView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    increasing = true;
                    repeatDelay = 100;
                    handler.postDelayed(increaseRepeater, repeatDelay);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    increasing = false;
                }
                return true;
            }
        });

        // Mirror of the increase listener, driving decreaseRepeater and the decreasing flag.
        decreaseView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    decreasing = true;
                    repeatDelay = 100;
                    handler.postDelayed(decreaseRepeater, repeatDelay);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    decreasing = false;
                }
                return true;
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits first so text typed into the display but not yet committed is part of
                // what gets saved.
                commitInput();

                // Only FPS is checked here. A value of 0, which adjustValue allows as its floor,
                // is rejected with a message and nothing is written.
                if (fps <= 0) {
                    showFormattedMessageRes(R.string.x_least_x, getString(R.string.fps), "1");
                    return;
                }

                getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_FPS", fps);
                getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_INITIAL_EXPOSURE", initialExposure);
                getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_FINAL_EXPOSURE", finalExposure);
                getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_MODE_INDEX", mode.ordinal());
                getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_INTERVAL", interval);
                getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_PLAY_TIME", playTime);

                // After a successful save, onShown() takes the user back to the bulb ramping screen.
                onShown();
            }
        });

        // Select the current tab
        selectTab(selectedTab);

        // Fills all six tab summaries from the loaded fields. selectTab above only sets the shared
        // value display.
        refreshValues();
        return mainView;
    }

    @Override
    public void onShown() {
        // The target has the same simple name as this class in another package, so the fully
        // qualified name is needed to tell them apart.
        navigateTo(new app.capture.BulbRampingTimelapseFragment());
    }

    /**
     * The order matters. commitInput runs while selectedTab still names the old tab, so the
     * displayed text is parsed into the old field. Swapping the two lines would parse, for
     * example, an FPS text of 12 as a timestamp for the newly chosen field.
     */
    private void selectTab(int tabIndex) {
        UiUtils.hideKeyboard(getMainActivity());
        commitInput();
        selectedTab = tabIndex;
        resetTabColors();

        // Everything is hidden first and each branch turns on only what it needs. This also
        // removes the click listener that tab 4 installs on the value display.
        inputField.setVisibility(View.GONE);
        valueText.setOnClickListener(null);
        valueText.setClickable(false);
        decreaseView.setVisibility(View.GONE);
        increaseView.setVisibility(View.GONE);

        if (tabIndex == 1) { // FPS
            inputField.setVisibility(View.VISIBLE);
            decreaseView.setVisibility(View.VISIBLE);
            increaseView.setVisibility(View.VISIBLE);
            fpsTitle.setTextColor(Color.WHITE);
            fpsValue.setTextColor(Color.WHITE);
            // The third argument is 1 only here and 2 for every time tab. updateRunnable is handed
            // over as the callback for keypad edits.
            AppUtils.bindKeypadInput(inputField, valueText, 1, updateRunnable);
            valueText.setText(getString(R.string._empty_, fps + ""));
        } else if (tabIndex == 2) {
            inputField.setVisibility(View.VISIBLE);
            decreaseView.setVisibility(View.VISIBLE);
            increaseView.setVisibility(View.VISIBLE);

            initialExposureTitle.setTextColor(Color.WHITE);
            initialExposureValue.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(inputField, valueText, 2, updateRunnable);
            valueText.setText(TimeUtils.formatTimecode(initialExposure));
        } else if (tabIndex == 3) {
            inputField.setVisibility(View.VISIBLE);
            decreaseView.setVisibility(View.VISIBLE);
            increaseView.setVisibility(View.VISIBLE);

            finalExposureTitle.setTextColor(Color.WHITE);
            finalExposureValue.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(inputField, valueText, 2, updateRunnable);
            valueText.setText(TimeUtils.formatTimecode(finalExposure));
        } else if (tabIndex == 4) {
            modeTitle.setTextColor(Color.WHITE);
            modeValue.setTextColor(Color.WHITE);
            // Passes false here, while refreshValues passes true for the tab summary, so the two
            // places can show different labels.
            valueText.setText(TimelapseMode.getLabel(mode, false));
            valueText.setClickable(true);
            valueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces mode with whatever TimelapseMode.getDefaultMode returns for the
                    // current mode, then updateRunnable refreshes the summary and this display.
                    mode = TimelapseMode.getDefaultMode(mode);
                    updateRunnable.run();
                }
            });
        } else if (tabIndex == 5) {
            inputField.setVisibility(View.VISIBLE);
            decreaseView.setVisibility(View.VISIBLE);
            increaseView.setVisibility(View.VISIBLE);

            intervalTitle.setTextColor(Color.WHITE);
            intervalValue.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(inputField, valueText, 2, updateRunnable);
            valueText.setText(TimeUtils.formatTimecode(interval));
        } else if (tabIndex == 6) {
            inputField.setVisibility(View.VISIBLE);
            decreaseView.setVisibility(View.VISIBLE);
            increaseView.setVisibility(View.VISIBLE);

            playTimeTitle.setTextColor(Color.WHITE);
            playTimeValue.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(inputField, valueText, 2, updateRunnable);
            valueText.setText(TimeUtils.formatTimecode(playTime));
        }
    }

    /**
     * Sets all twelve title and content views to gray. selectTab then turns only the active tab's
     * pair white.
     */
    private void resetTabColors() {
        fpsTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        initialExposureTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        finalExposureTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        modeTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        intervalTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        playTimeTitle.setTextColor(getResources().getColor(R.color.tab_gray));

        fpsValue.setTextColor(getResources().getColor(R.color.tab_gray));
        initialExposureValue.setTextColor(getResources().getColor(R.color.tab_gray));
        finalExposureValue.setTextColor(getResources().getColor(R.color.tab_gray));
        modeValue.setTextColor(getResources().getColor(R.color.tab_gray));
        intervalValue.setTextColor(getResources().getColor(R.color.tab_gray));
        playTimeValue.setTextColor(getResources().getColor(R.color.tab_gray));
    }

    /**
     * Step sizes are 1 for FPS and 500 for the time tabs, with a floor of 0. For example, initial
     * exposure at its default of 250 goes down to -250 and is clamped to 0, then one step up gives
     * 500. Tab 4 changes nothing here but still refreshes the summaries.
     */
    private void adjustValue(boolean increase) {
        if (selectedTab == 1) { // FPS
            // The repeat delay shrinks 30% per step while FPS is held, so it goes 100, 70, 49, 34,
            // 23 and so on. Because of the cast it reaches 0 after about 11 steps; the repeaters
            // post no sooner than 20 ms.
            repeatDelay = (long) (repeatDelay * 0.7f);
            fps += increase ? 1 : -1;
            fps = fps >= 0 ? fps : 0;
            valueText.setText(getString(R.string._empty_, fps + ""));
        } else if (selectedTab == 2) {
            // The time tabs speed up more slowly than FPS: 100, 95, 90, 85, 80, 76 and so on,
            // since each product is truncated by the cast.
            repeatDelay = (long) (repeatDelay * 0.95f);
            initialExposure += increase ? 500 : -500;
            initialExposure = initialExposure >= 0 ? initialExposure : 0;
            valueText.setText(TimeUtils.formatTimecode(initialExposure));
        } else if (selectedTab == 3) {
            repeatDelay = (long) (repeatDelay * 0.95f);
            finalExposure += increase ? 500 : -500;
            finalExposure = finalExposure >= 0 ? finalExposure : 0;
            valueText.setText(TimeUtils.formatTimecode(finalExposure));
        } else if (selectedTab == 4) {

        } else if (selectedTab == 5) {
            repeatDelay = (long) (repeatDelay * 0.95f);
            interval += increase ? 500 : -500;
            interval = interval >= 0 ? interval : 0;
            valueText.setText(TimeUtils.formatTimecode(interval));
        } else if (selectedTab == 6) {
            repeatDelay = (long) (repeatDelay * 0.95f);
            playTime += increase ? 500 : -500;
            playTime = playTime >= 0 ? playTime : 0;
            valueText.setText(TimeUtils.formatTimecode(playTime));
        }
        // Keeps the tab summary in step with the value display on every repeat.
        refreshValues();
    }

    /**
     * The summaries use the short timecode format, while the value display uses formatTimecode.
     */
    private void refreshValues() {
        fpsValue.setText(getString(R.string._empty_, fps + ""));
        initialExposureValue.setText(TimeUtils.formatShortTimecode(initialExposure));
        finalExposureValue.setText(TimeUtils.formatShortTimecode(finalExposure));
        modeValue.setText(TimelapseMode.getLabel(mode, true));
        intervalValue.setText(TimeUtils.formatShortTimecode(interval));
        playTimeValue.setText(TimeUtils.formatShortTimecode(playTime));
    }

    /**
     * Reads back whatever the value display shows into the active field. The display text must
     * therefore parse with Integer.parseInt for FPS and with TimeUtils.parseTimestamp for the
     * time tabs. Empty text leaves the field unchanged. Non-numeric FPS text throws
     * NumberFormatException.
     */
    private void commitInput() {
        String value = valueText.getText().toString();
        if (!value.isEmpty()) {
            // Tab 4 is skipped below because its display holds a mode label, and the click handler
            // writes mode directly.
            if (selectedTab == 1) {
                fps = Integer.parseInt(value);
            } else if (selectedTab == 2) {
                // The parsed timestamp is narrowed with an int cast, as it is for tabs 3, 5 and 6.
                initialExposure = (int) TimeUtils.parseTimestamp(value);
            } else if (selectedTab == 3) {
                finalExposure = (int) TimeUtils.parseTimestamp(value);
            } else if (selectedTab == 4) {
            } else if (selectedTab == 5) {
                interval = (int) TimeUtils.parseTimestamp(value);
            } else if (selectedTab == 6) {
                playTime = (int) TimeUtils.parseTimestamp(value);
            }
        }
    }

    /**
     * Reposts itself before adjusting, so each wait uses the delay from before this step's shrink.
     * For FPS the gaps run 100, 100, 70, 49 and so on. A run already posted when the finger lifts
     * still applies its step but schedules no further one.
     */
    private final Runnable increaseRepeater = new Runnable() {
        @Override
        public void run() {
            if (increasing) {
                handler.postDelayed(increaseRepeater, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
            }
            adjustValue(true);
        }
    };

    /**
     * Same timing as increaseRepeater, stepping downward and gated by the decreasing flag.
     */
    private final Runnable decreaseRepeater = new Runnable() {
        @Override
        public void run() {
            if (decreasing) {
                handler.postDelayed(decreaseRepeater, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
            }
            adjustValue(false);
        }
    };

    /**
     * Shared by the keypad binding and the mode click handler: it commits the display text into
     * the active field and refreshes all summaries.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            commitInput();
            refreshValues();

            // commitInput ignores tab 4, so the mode label is rewritten here to match the mode
            // chosen by the click.
            if (selectedTab == 4) {
                valueText.setText(TimelapseMode.getLabel(mode, false));
            }
        }
    };

    /**
     * Only stores the index and does not touch any view. It affects which tab opens when called
     * before onCreateView, whose selectTab call reads this field.
     */
    public void setSelectedTab(int tabIndex) {
        selectedTab = tabIndex;
    }
}
