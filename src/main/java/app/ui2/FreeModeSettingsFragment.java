/*
 * Edits two free-mode settings, a way mode and a play time in milliseconds, on a two-tab screen
 * where both tabs share one value row made of a text, an edit field and decrease and increase
 * buttons. onCreateView loads both values from getApp().settingsStore, wires the tabs, buttons and
 * save, then calls selectTab to fill the row for the current tab. Every later change goes through
 * the fields mode and playTimeMillis, and updateValueLabels mirrors them into the tab labels. Play
 * time edits pass through setPlayTimeClamped, which bounds them below by a floor computed from
 * stored axis settings and above by one day. Saving writes both values and navigates to the target
 * class.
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

import app.modes.ui.ModeViewBinder;
import app.modes.ui.PresetKeys;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.CapsuleCommands.WayMode;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyTextView;

public class FreeModeSettingsFragment extends BaseFragment {

	/**
	 * Class handed to newInstance; setPlayTimeClamped builds PresetKeys from it, and onShown
	 * navigates to a fragment built for it.
	 */
	private Class targetClass;
    /**
     * 1 is the mode tab and 2 the play time tab; readPlayTimeInput and adjustPlayTime act only on
     * tab 2.
     */
    private int selectedTab = 1;
	private WayMode mode;
	/**
	 * Every edit passes through setPlayTimeClamped, which keeps it between a computed floor and
	 * 86,400,000 ms, one day.
	 */
	private int playTimeMillis;

    private TextView modeTitle, modeValue;
    private TextView playTimeTitle, playTimeValue;
    private EditText valueEdit;
    private MyTextView valueText;

    private ImageView decreaseButton;
    private ImageView increaseButton;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; each repeat runnable reposts
     * itself only while its flag is true.
     */
    private boolean increaseHeld = false;
    private boolean decreaseHeld = false;
    /**
     * Reset to 100 on each press and never shrunk in this class, so a hold repeats at a steady 100
     * ms.
     */
    private long repeatDelayMillis;

    /**
     * targetClass and tab go into the fragment arguments, so that they outlive a recreation by the
     * system; onCreateView reads them back.
     */
    public static FreeModeSettingsFragment newInstance(Class theClass, int tab) {
		Bundle args = new Bundle();
		args.putSerializable("targetClass", theClass);
        args.putInt("tab", tab);

		FreeModeSettingsFragment frag = new FreeModeSettingsFragment();
		frag.setArguments(args);

		return frag;
	}

    /**
     * readPlayTimeInput runs while selectedTab still names the old tab, so text typed under the
     * play time tab is committed as play time before the row switches.
     */
    private void selectTab(int tab) {
        UiUtils.hideKeyboard(getMainActivity());
        readPlayTimeInput();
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
            modeTitle.setTextColor(Color.WHITE);
            modeValue.setTextColor(Color.WHITE);

            valueText.setText(CapsuleCommands.getWayModeLabel(mode));
            valueText.setClickable(true);
            // The mode is not typed: each tap replaces mode with WayMode.getNext(mode), and
            // updateRunnable redraws both the big value and the tab label.
            valueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mode = CapsuleCommands.WayMode.getNext(mode);
                    updateRunnable.run();
                }
            });
        } else if (tab == 2) {
            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);

            playTimeTitle.setTextColor(Color.WHITE);
            playTimeValue.setTextColor(Color.WHITE);

            // updateRunnable is the callback here, so keypad edits are parsed and mirrored into
            // the tab labels.
            AppUtils.bindKeypadInput(valueEdit, valueText, 2, updateRunnable);

            valueText.setText(TimeUtils.formatTimecode(playTimeMillis));
        }
    }

    private void resetTabColors() {
        modeTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        playTimeTitle.setTextColor(getResources().getColor(R.color.tab_gray));

        modeValue.setTextColor(getResources().getColor(R.color.tab_gray));
        playTimeValue.setTextColor(getResources().getColor(R.color.tab_gray));
    }

    /**
     * One button step of 500 ms, applied only on the play time tab. setPlayTimeClamped overwrites
     * playTimeMillis, so the text shows the bounded value. From 50000 a decrease gives 49500, but
     * if the computed floor were 60000, the field and the text would both read 60000.
     */
    private void adjustPlayTime(boolean increase) {
        if (selectedTab == 2) {
            playTimeMillis += increase ? 500 : -500;
            setPlayTimeClamped(playTimeMillis);
            valueText.setText(TimeUtils.formatTimecode(playTimeMillis));
        }
        updateValueLabels();
    }

    private void updateValueLabels() {
        modeValue.setText(CapsuleCommands.getWayModeLabel(mode));
        playTimeValue.setText(TimeUtils.formatShortTimecode(playTimeMillis));
    }

    /**
     * Empty text leaves the value as it was. On tab 1 the text holds a mode label, so it is
     * ignored.
     */
    private void readPlayTimeInput() {
        String value = valueText.getText().toString();
        if (!value.isEmpty()) {
            if (selectedTab == 2) {
                setPlayTimeClamped((int) TimeUtils.parseTimestamp(value));
            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        targetClass = (Class) getArguments().getSerializable("targetClass");
        selectedTab = getArguments().getInt("tab");
        setHeaderTitle(getString(R.string.video_settings).toUpperCase());
        AnalyticsHelper.logScreenView("FragmentBasicVideoSettings");

        showBackHeader();
        showHeader();

		// The mode is stored as its ordinal, matching the mode.ordinal() written on save, and the
		// stored index must fall inside WayMode.values(). Play time defaults to 50000 ms.
		mode = WayMode.values()[getApp().settingsStore.getInt("FREE_MODE_MODE_INDEX", CapsuleCommands.defaultWayMode)];
		playTimeMillis = getApp().settingsStore.getInt("FREE_MODE_PLAY_TIME", 50000);

		View view = inflater.inflate(R.layout.fragment_free_mode_settings, container, false);

        View tab1 = view.findViewById(R.id.tab1);
        View tab2 = view.findViewById(R.id.tab2);

        modeTitle = (TextView) tab1.findViewById(R.id.title);
        playTimeTitle = (TextView) tab2.findViewById(R.id.title);

        modeValue = (TextView) tab1.findViewById(R.id.content);
        playTimeValue = (TextView) tab2.findViewById(R.id.content);

		Button btnSave = (Button) view.findViewById(R.id.btn_save);

        modeTitle.setText(getString(R.string.mode));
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

        View row = view.findViewById(R.id.rl_decinc);

        decreaseButton = (ImageView) row.findViewById(R.id.iw_decrease);
        increaseButton = (ImageView) row.findViewById(R.id.iw_increase);

        valueText = (MyTextView) row.findViewById(R.id.mtv_1);
        valueEdit = (EditText) row.findViewById(R.id.et_my);

        // A press posts decreaseRunnable after 100 ms, and that run reposts itself while the
        // button is held. A tap shorter than 100 ms still gives one step, because the posted run
        // happens after release and only skips the repost. A one-second hold gives about ten
        // steps, roughly 5000 ms less play time.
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
                // Returning true consumes the gesture from ACTION_DOWN on, so the later ACTION_UP
                // or ACTION_CANCEL reaches this listener and clears the flag.
                return true;
            }
        });

        // Same press-and-hold scheme as the decrease button, driving increaseRunnable.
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
                return true;
            }
        });

		// Commits any typed play time before writing, so text still sitting in the row is what
		// gets saved.
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                readPlayTimeInput();
				getApp().settingsStore.setInt("FREE_MODE_MODE_INDEX", mode.ordinal());
				getApp().settingsStore.setInt("FREE_MODE_PLAY_TIME", playTimeMillis);
				onShown();
			}
		});

        selectTab(selectedTab);
        updateValueLabels();

		return view;
	}

	@Override
	public void onShown() {
		navigateTo(CapsuleCommands.newInstanceForClass(targetClass));
	}

    /**
     * The repost is scheduled before adjustPlayTime runs, so the 100 ms gap is measured from the
     * start of this step.
     */
    private final Runnable increaseRunnable = new Runnable() {
        @Override public void run() {
            if (increaseHeld) {
                handler.postDelayed(increaseRunnable, repeatDelayMillis);
            }
            adjustPlayTime(true);
        }
    };

    private final Runnable decreaseRunnable = new Runnable() {
        @Override public void run() {
            if (decreaseHeld) {
                handler.postDelayed(decreaseRunnable, repeatDelayMillis);
            }
            adjustPlayTime(false);
        }
    };

    /**
     * Shared refresh for keypad edits and mode taps. On the mode tab it also redraws the big
     * value, because readPlayTimeInput leaves that text alone.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            readPlayTimeInput();
            updateValueLabels();

            if (selectedTab == 1) {
                valueText.setText(CapsuleCommands.getWayModeLabel(mode));
            }
        }
    };

    /**
     * Sets playTimeMillis and returns true only when no bound applied. The floor scales the stored
     * pan, tilt and slide settings for targetClass, passes them to ModeViewBinder.applyAxisLimits,
     * then turns the result into a minimum time with CapsuleCommands.computeMoveTime and the
     * stored device speed.
     */
    boolean setPlayTimeClamped(int value) {
        PresetKeys keys = new PresetKeys(targetClass);
        int w = (int)(getApp().settingsStore.getInt(keys.panKey, 90) * 1280F);
        int h = (int)(getApp().settingsStore.getInt(keys.tiltKey, 90) * 1280F);

        float coef = 11547.344F;
        // A second slide factor applies only when a slide device is present and its name starts
        // with the prefix tested here.
        if (getApp().slideDevice != null && getApp().slideDevice.getName().startsWith("CAPSULESLIDERV2")) {
            coef = 8757.895F;
        }

        int s = (int)(getApp().settingsStore.getInt(keys.slideKey, 5) * coef);

        long interval = ModeViewBinder.applyAxisLimits(w, h, s);
        int m = getApp().settingsStore.getInt("FINAL_SPEED_VALUE_FROM_DEVICE", 20000);

        m = (int)CapsuleCommands.computeMoveTime(0, 1000, m, 1, interval);

        // A value of 100,000,000 exceeds one day, becomes 86,400,000 and returns false. A value
        // equal to the floor passes and returns true.
        playTimeMillis = value;
        if (playTimeMillis < m) {
            playTimeMillis = m;
            return false;
        } else if (playTimeMillis > 1000 * 60 * 60 * 24) {
            playTimeMillis = 1000 * 60 * 60 * 24;
            return false;
        } else {
            return true;
        }
    }
}
