/*
 * Edits five timelapse settings (fps, exposure, mode, interval and play time) on a tabbed screen
 * where all tabs share one value row made of a text, an edit field and decrease and increase
 * buttons. onCreateView picks a set of settings keys from targetClass, loads each value, wires the
 * tabs, buttons and save, then calls selectTab to fill the row. Edits land in the boxed fields,
 * and updateValueLabels mirrors them into the tab labels. Button holds step the current value
 * through adjustValue, which also shrinks the repeat delay. Saving commits typed text, rejects an
 * fps below 1, writes every value that has a key, and navigates to the target class.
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

import app.capture.BasicTimelapseFragment;
import app.capture.BasicTimelapseSmartphoneFragment;
import app.capture.LongExposureTimelapseFragment;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.CapsuleCommands.TimelapseMode;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyTextView;

public class TimelapseSettingsFragment2 extends BaseFragment {

	private MyTextView valueText;
    private EditText valueEdit;

	private Class targetClass;

	/**
	 * Boxed values, unboxed by each arithmetic step and comparison. onCreateView fills all of them
	 * before any tab is shown.
	 */
	private Integer fpsValue;
    private Integer exposureMillis;
    private TimelapseMode mode;
    private Integer intervalMillis;
    private Integer playTimeMillis;

    /**
     * Chosen in onCreateView from targetClass. exposureKey stays null for the basic classes, so
     * exposure is then read from a shared pulse length and never written.
     */
    private String fpsKey;
    private String exposureKey;
    private String modeKey;
    private String intervalKey;
    private String playTimeKey;

    private TextView fpsTitle, fpsLabel;
    private TextView exposureTitle, exposureLabel;
    private TextView modeTitle, modeLabel;
    private TextView intervalTitle, intervalValue;
    private TextView playTimeTitle, playTimeValue;

    private ImageView decreaseButton;
    private ImageView increaseButton;

    private boolean increaseHeld = false;
    private boolean decreaseHeld = false;
    /**
     * Reset to 100 on each press, then shrunk by adjustValue on every step of the hold.
     */
    private long repeatDelayMillis;

    /**
     * Tabs 1 to 5 are, in order, fps, exposure, mode, interval and play time.
     */
    private int selectedTab = 1;

    /**
     * targetClass and tab go into the arguments, so that they outlive a recreation by the system;
     * onCreateView reads them back.
     */
    public static TimelapseSettingsFragment2 newInstance(Class theClass, int tab) {
		Bundle args = new Bundle();
		args.putSerializable("targetClass", theClass);
        args.putInt("tab", tab);

        TimelapseSettingsFragment2 frag = new TimelapseSettingsFragment2();
		frag.setArguments(args);

		return frag;
	}

    /**
     * readValueInput runs while selectedTab still names the old tab, so typed text is stored into
     * the value it was typed for before the row switches.
     */
    private void selectTab(int tab) {
        UiUtils.hideKeyboard(getMainActivity());
        readValueInput();
        selectedTab = tab;
        // Writing the tab into the arguments makes a recreated view reopen on this tab, because
        // onCreateView reads it back.
        getArguments().putInt("tab", tab);
        resetTabColors();

        // Everything is hidden and the click handler cleared first, so each branch turns on only
        // what its tab uses.
        valueEdit.setVisibility(View.GONE);
        valueText.setOnClickListener(null);
        valueText.setClickable(false);

        decreaseButton.setVisibility(View.GONE);
        increaseButton.setVisibility(View.GONE);

        if (tab == 1) {
            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);

            fpsTitle.setTextColor(Color.WHITE);
            fpsLabel.setTextColor(Color.WHITE);

            AppUtils.bindKeypadInput(valueEdit, valueText, 1, updateRunnable);

            // Fps is a whole number, shown through R.string._empty_, while the time tabs show full
            // timecodes.
            valueText.setText(getString(R.string._empty_, "" + fpsValue));
        } else if (tab == 2) {
            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);

            exposureTitle.setTextColor(Color.WHITE);
            exposureLabel.setTextColor(Color.WHITE);

            AppUtils.bindKeypadInput(valueEdit, valueText, 2, updateRunnable);

            valueText.setText(TimeUtils.formatTimecode(exposureMillis));
        } else if (tab == 3) {
            modeTitle.setTextColor(Color.WHITE);
            modeLabel.setTextColor(Color.WHITE);

            // The mode tab has no buttons or edit field. Each tap replaces mode with
            // TimelapseMode.getDefaultMode(mode), and updateRunnable redraws the value.
            valueText.setText(TimelapseMode.getLabel(mode, false));
            valueText.setClickable(true);
            valueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mode = TimelapseMode.getDefaultMode(mode);
                    updateRunnable.run();
                }
            });
        } else if (tab == 4) {
            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);

            intervalTitle.setTextColor(Color.WHITE);
            intervalValue.setTextColor(Color.WHITE);

            AppUtils.bindKeypadInput(valueEdit, valueText, 2, updateRunnable);

            valueText.setText(TimeUtils.formatTimecode(intervalMillis));
        } else if (tab == 5) {
            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);

            playTimeTitle.setTextColor(Color.WHITE);
            playTimeValue.setTextColor(Color.WHITE);

            AppUtils.bindKeypadInput(valueEdit, valueText, 2, updateRunnable);

            valueText.setText(TimeUtils.formatTimecode(playTimeMillis));
        }
    }
    /**
     * Grays every title and label; selectTab then whitens only the chosen tab.
     */
    private void resetTabColors() {
        fpsTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        exposureTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        modeTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        intervalTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        playTimeTitle.setTextColor(getResources().getColor(R.color.tab_gray));

        fpsLabel.setTextColor(getResources().getColor(R.color.tab_gray));
        exposureLabel.setTextColor(getResources().getColor(R.color.tab_gray));
        modeLabel.setTextColor(getResources().getColor(R.color.tab_gray));

        intervalValue.setTextColor(getResources().getColor(R.color.tab_gray));
        playTimeValue.setTextColor(getResources().getColor(R.color.tab_gray));
    }

    /**
     * One step of a press-and-hold. Each tab has its own step size and also shrinks the repeat
     * delay, so a long hold speeds up. The long is truncated after each multiply. At 0.7 the delay
     * runs 100, 70, 49, 34, 23, 16, 11, 7, 4, 2, 1, 0. At 0.95 it runs 100, 95, 90, 85, 80, 76,
     * and so on, also ending at 0. The runnables repost no sooner than 20 ms.
     */
    private void adjustValue(boolean increase) {
        if (selectedTab == 1) {
            repeatDelayMillis *= 0.7f;
            fpsValue += increase ? 1 : -1;
            // Clamped at zero: from 0 a decrease gives -1, which is set back to 0, and save then
            // refuses that 0.
            fpsValue = fpsValue >= 0 ? fpsValue : 0;
            valueText.setText(getString(R.string._empty_, "" + fpsValue));
        } else if (selectedTab == 2) {
            repeatDelayMillis *= 0.95f;
            exposureMillis += (increase ? 500 : -500);
            // From 300 ms a decrease gives -200, clamped to 0. The same holds for interval and
            // play time.
            exposureMillis = exposureMillis >= 0 ? exposureMillis : 0;
            valueText.setText(TimeUtils.formatTimecode(exposureMillis));
        } else if (selectedTab == 3) {
            // the mode is changed by tapping the value, not by the buttons
        } else if (selectedTab == 4) {
            repeatDelayMillis *= 0.95f;
            intervalMillis += (increase ? 500 : -500);
            intervalMillis = intervalMillis >= 0 ? intervalMillis : 0;
            valueText.setText(TimeUtils.formatTimecode(intervalMillis));
        } else if (selectedTab == 5) {
            repeatDelayMillis *= 0.95f;
            playTimeMillis += (increase ? 500 : -500);
            playTimeMillis = playTimeMillis >= 0 ? playTimeMillis : 0;
            valueText.setText(TimeUtils.formatTimecode(playTimeMillis));
        }

        // Runs on every tab, including the mode tab where nothing changed, so the labels stay
        // current.
        updateValueLabels();
    }

    /**
     * Tab labels use the short timecode and getLabel(mode, true); the big value uses the full
     * timecode and getLabel(mode, false).
     */
    private void updateValueLabels() {
        fpsLabel.setText(getString(R.string._empty_, "" + fpsValue));
        exposureLabel.setText(TimeUtils.formatShortTimecode(exposureMillis));
        modeLabel.setText(TimelapseMode.getLabel(mode, true));
        intervalValue.setText(TimeUtils.formatShortTimecode(intervalMillis));
        playTimeValue.setText(TimeUtils.formatShortTimecode(playTimeMillis));
    }
    
    /**
     * Empty text leaves every value as it was. Fps text is read with Integer.parseInt, and the
     * time tabs use TimeUtils.parseTimestamp, cast to int.
     */
    private void readValueInput() {
        String value = valueText.getText().toString();
        if (!value.isEmpty()) {
            if (selectedTab == 1) {
                fpsValue = Integer.parseInt(value);
            } else if (selectedTab == 2) {
                exposureMillis = (int) TimeUtils.parseTimestamp(value);
            } else if (selectedTab == 3) {
                // the mode is not read from the text
            } else if (selectedTab == 4) {
                intervalMillis = (int) TimeUtils.parseTimestamp(value);
            } else if (selectedTab == 5) {
                playTimeMillis = (int) TimeUtils.parseTimestamp(value);
            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        targetClass = (Class) getArguments().getSerializable("targetClass");
        selectedTab = getArguments().getInt("tab");
        setHeaderTitle(getString(R.string.timelapse_settings).toUpperCase());

		// Only these two branches set keys. The basic and smartphone classes share the basic keys
		// and have no exposure key; the long exposure class has its own key for every setting.
		if (targetClass == BasicTimelapseFragment.class || targetClass == BasicTimelapseSmartphoneFragment.class) {
			fpsKey = "BASIC_TIMELAPSE_FPS";
			exposureKey = null;
			modeKey = "BASIC_TIMELAPSE_MODE_INDEX";
			intervalKey = "BASIC_TIMELAPSE_INTERVAL_MILLIS";
			playTimeKey = "BASIC_TIMELAPSE_PLAY_TIME_MILLIS";
		} else if (targetClass == LongExposureTimelapseFragment.class) {
			fpsKey = "LONG_EXPOSURE_TIMELAPSE_FPS";
			exposureKey = "LONG_EXPOSURE_TIMELAPSE_EXPOSURE";
			modeKey = "LONG_EXPOSURE_TIMELAPSE_MODE_INDEX";
			intervalKey = "LONG_EXPOSURE_TIMELAPSE_INTERVAL_MILLIS";
			playTimeKey = "LONG_EXPOSURE_TIMELAPSE_PLAY_TIME_MILLIS";
		}
        AnalyticsHelper.logScreenView("FragmentTimelapseSetting");

        showBackHeader();
        showHeader();

		// Defaults are 10 fps, a 3000 ms interval and a 10000 ms play time.
		fpsValue = getApp().settingsStore.getInt(fpsKey, 10);
        // With no exposure key, the shown value comes from SETTINGS_PULSE_LENGTH_MILLIS and
        // defaults to CapsuleCommands.defaultInterval.
        exposureMillis = getApp().settingsStore.getInt(exposureKey != null ? exposureKey : "SETTINGS_PULSE_LENGTH_MILLIS", CapsuleCommands.defaultInterval);
        // The mode is stored as its ordinal, matching the mode.ordinal() written on save, and the
        // stored index must fall inside TimelapseMode.values().
        mode = TimelapseMode.values()[getApp().settingsStore.getInt(modeKey, CapsuleCommands.defaultTimelapseMode)];
        intervalMillis = getApp().settingsStore.getInt(intervalKey, 3000);
        playTimeMillis = getApp().settingsStore.getInt(playTimeKey, 10000);

		View view = inflater.inflate(R.layout.fragment_timelapse_settings, container, false);

        View tab1 = view.findViewById(R.id.tab1);
        View tab2 = view.findViewById(R.id.tab2);
        View tab3 = view.findViewById(R.id.tab3);
        View tab4 = view.findViewById(R.id.tab4);
        View tab5 = view.findViewById(R.id.tab5);

        fpsTitle = (TextView) tab1.findViewById(R.id.title);
        exposureTitle = (TextView) tab2.findViewById(R.id.title);
        modeTitle = (TextView) tab3.findViewById(R.id.title);
        intervalTitle = (TextView) tab4.findViewById(R.id.title);
        playTimeTitle = (TextView) tab5.findViewById(R.id.title);

        fpsLabel = (TextView) tab1.findViewById(R.id.content);
        exposureLabel = (TextView) tab2.findViewById(R.id.content);
        modeLabel = (TextView) tab3.findViewById(R.id.content);
        intervalValue = (TextView) tab4.findViewById(R.id.content);
        playTimeValue = (TextView) tab5.findViewById(R.id.content);

		Button btnSave = (Button) view.findViewById(R.id.btn_save);

        fpsTitle.setText(getString(R.string.fps));
        exposureTitle.setText(getString(R.string.exposure));
        modeTitle.setText(getString(R.string.mode));
        intervalTitle.setText(getString(R.string.interval));
        playTimeTitle.setText(getString(R.string.play_time));

        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        // Only the long exposure class makes tab 2 selectable by tap; for the others, exposure
        // just shows in its label.
        if (targetClass == LongExposureTimelapseFragment.class) {
            tab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(2);
                }
            });
        }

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

        View row = view.findViewById(R.id.rl_decinc);

        decreaseButton = (ImageView) row.findViewById(R.id.iw_decrease);
        increaseButton = (ImageView) row.findViewById(R.id.iw_increase);

        valueText = (MyTextView) row.findViewById(R.id.mtv_1);
        valueEdit = (EditText) row.findViewById(R.id.et_my);

        // A press resets the delay to 100 and posts increaseRunnable after 100 ms; that run
        // reposts itself while the button is held. A tap shorter than 100 ms still yields one
        // step, because the posted run happens after release and only skips the repost.
        increaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    increaseHeld = true;
                    repeatDelayMillis = 100;
                    handler.postDelayed(increaseRunnable, repeatDelayMillis);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    increaseHeld = false;
                }
                // Returning true consumes the gesture from ACTION_DOWN on, so the later ACTION_UP
                // or ACTION_CANCEL reaches this listener and clears the flag.
                return true;
            }
        });

        // Same press-and-hold scheme as the increase button, driving decreaseRunnable.
        decreaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    decreaseHeld = true;
                    repeatDelayMillis = 100;
                    handler.postDelayed(decreaseRunnable, repeatDelayMillis);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    decreaseHeld = false;
                }
                return true;
            }
        });

		// Commits typed text first, so the visible value is what gets checked and saved. An fps of
		// 0 or less shows a message and returns before any write, so nothing is saved and the
		// screen stays.
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                readValueInput();
				if (fpsValue <= 0) {
					showFormattedMessageRes(R.string.x_least_x, getString(R.string.fps), "1");
					return;
				}
				getApp().settingsStore.setInt(fpsKey, fpsValue);
                // Without an exposure key, the shared pulse length read in onCreateView is left as
                // it was.
                if (exposureKey != null) {
                    getApp().settingsStore.setInt(exposureKey, exposureMillis);
                }
				getApp().settingsStore.setInt(modeKey, mode.ordinal());
				getApp().settingsStore.setInt(intervalKey, intervalMillis);
				getApp().settingsStore.setInt(playTimeKey, playTimeMillis);
				onShown();
			}
		});

        // Builds the row for the tab stored in the arguments before the labels are filled.
        selectTab(selectedTab);
        updateValueLabels();

		return view;
	}

	@Override
	public void onShown() {
		navigateTo(CapsuleCommands.newInstanceForClass(targetClass));
	}

    /**
     * Each repost uses the delay from before adjustValue shrinks it. On the fps tab the gaps run
     * 100, 100, 70, 49, 34, 23 ms: the first 100 comes from the press, and each later gap lags one
     * shrink behind until the lower bound takes over.
     */
    private final Runnable increaseRunnable = new Runnable() {
        @Override public void run() {
            if (increaseHeld) {
                handler.postDelayed(increaseRunnable, Math.max(repeatDelayMillis, MIN_REPEAT_DELAY_MILLIS));
            }
            adjustValue(true);
        }
    };

    private final Runnable decreaseRunnable = new Runnable() {
        @Override public void run() {
            if (decreaseHeld) {
                handler.postDelayed(decreaseRunnable, Math.max(repeatDelayMillis, MIN_REPEAT_DELAY_MILLIS));
            }
            adjustValue(false);
        }
    };

    /**
     * Shared refresh for keypad edits and mode taps. On tab 3 it also redraws the big value,
     * because readValueInput does not touch the mode text.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            readValueInput();
            updateValueLabels();

            if (selectedTab == 3) {
                valueText.setText(TimelapseMode.getLabel(mode, false));
            }
        }
    };
}
