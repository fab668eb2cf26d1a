/*
 * Lets the user edit three video settings (a speed number, an ease-in/out level and a way mode) on
 * one screen and save them to the app's settings store. Each setting has a tab, and the selected
 * tab decides what the shared value area below shows: the speed tab shows a keypad input plus
 * hold-to-repeat minus/plus buttons, and the other two tabs show a label that cycles its enum
 * value on each tap. Values are loaded in onCreateView before the first selectTab call, because
 * selectTab writes the current speed into the shared text. Saving stores all three values and then
 * navigates to the screen built for deviceClass.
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
import app.ui.UiUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.CapsuleCommands.SpeedLevel;
import com.telvotro.capsule360.CapsuleCommands.WayMode;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyTextView;

public class BasicVideoSettingsFragment extends BaseFragment {

	/**
	 * Selected tab: 1 is speed, 2 is ease in/out and 3 is mode. refresher, adjustSpeed and
	 * readSpeedInput all branch on it.
	 */
	private int tab = 1;
	private Class deviceClass;

	public static BasicVideoSettingsFragment newInstance(Class deviceClass, int tab) {
		Bundle args = new Bundle();
		args.putSerializable("deviceClass", deviceClass);
		args.putInt("tab", tab);
		BasicVideoSettingsFragment fragment = new BasicVideoSettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. A repeater only reschedules
	 * itself while its flag is set.
	 */
	private boolean increasing = false;
	private boolean decreasing = false;
	/**
	 * Reset to 100 ms on each press and cut by adjustSpeed on each step, so a held button speeds
	 * up.
	 */
	private long repeatDelay;
	private Integer speed;
	private SpeedLevel easeInOut;
	private WayMode videoMode;

	private TextView speedTitle;
	private TextView easeTitle;
	private TextView modeTitle;
	private TextView speedValue;
	private TextView easeValue;
	private TextView modeValue;
	private ImageView decreaseButton;
	private ImageView increaseButton;
	private MyTextView valueText;
	private EditText valueInput;

	/**
	 * Reschedules before adjusting, and adjusts even after the flag has been cleared. A tap
	 * shorter than the first 100 ms delay therefore still changes speed by exactly one step.
	 */
	private final Runnable increaseRepeater = new Runnable() {
		@Override
		public void run() {
			if (increasing)
				handler.postDelayed(this, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
			adjustSpeed(true);
		}
	};

	private final Runnable decreaseRepeater = new Runnable() {
		@Override
		public void run() {
			if (decreasing)
				handler.postDelayed(this, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
			adjustSpeed(false);
		}
	};

	/**
	 * Pulls a typed speed back into the field, then redraws the three summary labels. On tabs 2
	 * and 3 it also redraws the shared value text, because the tap listeners there change the enum
	 * fields but not the text.
	 */
	private final Runnable refresher = new Runnable() {
		@Override
		public void run() {
			readSpeedInput();
			refreshLabels();
			if (tab == 2) {
				valueText.setText(CapsuleCommands.getSpeedLevelLabel(easeInOut));
			}
			else if (tab == 3) {
				valueText.setText(CapsuleCommands.getWayModeLabel(videoMode));
			}
		}
	};

	/**
	 * Rebuilds the shared value area for the chosen tab. It first hides the input, the buttons and
	 * the tap handling, then enables only what that tab uses and highlights its title and summary
	 * in white.
	 */
	private void selectTab(int tab) {
		UiUtils.hideKeyboard(getMainActivity());
		
		// This must run while tab still holds the old value, because readSpeedInput only parses on
		// tab 1. Done after the switch, a speed typed on the speed tab would be dropped.
		readSpeedInput();
		
		this.tab = tab;
		// Written back into the arguments so that onCreateView reopens on this tab when the screen
		// is recreated.
		getArguments().putInt("tab", tab);
		resetTabColors();

		valueInput.setVisibility(View.GONE);
		valueText.setOnClickListener(null);
		valueText.setClickable(false);
		decreaseButton.setVisibility(View.GONE);
		increaseButton.setVisibility(View.GONE);
		
		if (tab == 1) {
			valueInput.setVisibility(View.VISIBLE);
			speedTitle.setTextColor(Color.WHITE);
			speedValue.setTextColor(Color.WHITE);
			decreaseButton.setVisibility(View.VISIBLE);
			increaseButton.setVisibility(View.VISIBLE);
			AppUtils.bindKeypadInput(valueInput, valueText, 1, refresher);
			valueText.setText(getString(R.string._empty_, "" + speed));
		}
		else if (tab == 2) {
			easeTitle.setTextColor(Color.WHITE);
			easeValue.setTextColor(Color.WHITE);
			valueText.setText(CapsuleCommands.getSpeedLevelLabel(easeInOut));
			valueText.setClickable(true);
			valueText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each tap steps to the next enum value, and refresher redraws both the value
					// text and the summary labels.
					easeInOut = SpeedLevel.getNext(easeInOut);
					refresher.run();
				}
			});
		}
		else if (tab == 3){
			modeTitle.setTextColor(Color.WHITE);
			modeValue.setTextColor(Color.WHITE);
			valueText.setText(CapsuleCommands.getWayModeLabel(videoMode));
			valueText.setClickable(true);
			valueText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					videoMode = WayMode.getNext(videoMode);
					refresher.run();
				}
			});
		}
	}

	private void resetTabColors() {
		speedTitle.setTextColor(getResources().getColor(R.color.tab_gray));
		easeTitle.setTextColor(getResources().getColor(R.color.tab_gray));
		modeTitle.setTextColor(getResources().getColor(R.color.tab_gray));
		speedValue.setTextColor(getResources().getColor(R.color.tab_gray));
		easeValue.setTextColor(getResources().getColor(R.color.tab_gray));
		modeValue.setTextColor(getResources().getColor(R.color.tab_gray));
	}

	/**
	 * Called by the repeaters for one step. It changes speed only on tab 1, where the buttons are
	 * visible, but it always refreshes the summary labels.
	 */
	private void adjustSpeed(boolean increase) {

		if (tab == 1) {
			// shorten the delay so holding the button repeats faster
			repeatDelay = (long)(repeatDelay * 0.7f);
			// Clamps the result to 10..100. For example, decreasing from 10 gives 9, which becomes
			// 10 again, and increasing from 100 gives 101, which becomes 100.
			speed += (increase ? 1 : -1);
			speed = speed >= 10 ? speed : 10;
			speed = speed <= 100 ? speed : 100;
			valueText.setText(getString(R.string._empty_, "" + speed));
		}

		refreshLabels();
	}

	private void refreshLabels() {
		speedValue.setText(getString(R.string._empty_, "" + speed));
		easeValue.setText(CapsuleCommands.getSpeedLevelLabel(easeInOut));
		modeValue.setText(CapsuleCommands.getWayModeLabel(videoMode));
	}

	/**
	 * Parses the shared text as the speed only on tab 1. Empty text leaves speed unchanged. A
	 * value under 10 shows a message and is raised to 10, and the upper bound of 100 is applied by
	 * the repeaters and by save.
	 */
	private void readSpeedInput() {
		String txtSpeed = valueText.getText().toString();
		if (!txtSpeed.isEmpty() && tab == 1) {
			speed = Integer.parseInt(txtSpeed);
			if (speed < 10) {
				showMessage("Speed Value must be at least 10 on Video Mode");
			}
			speed = speed >= 10 ? speed : 10;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// Both come from the arguments, which the system keeps when it recreates this screen.
		deviceClass = (Class) getArguments().getSerializable("deviceClass");
		tab = getArguments().getInt("tab");

		setHeaderTitle(getString(R.string.video_settings).toUpperCase());

		AnalyticsHelper.logScreenView("FragmentBasicVideoSettings");

		initHeader();

		updateHeader();

		// Speed defaults to 50. The other two settings are stored as enum ordinals and mapped back
		// through values().
		speed = getApp().settingsStore.getInt("BASIC_VIDEO_SPEED", 50);
		easeInOut = SpeedLevel.values()[getApp().settingsStore.getInt("BASIC_VIDEO_EASE_IN_OUT_INDEX", CapsuleCommands.defaultSpeedLevel)];
		videoMode = WayMode.values()[getApp().settingsStore.getInt("BASIC_VIDEO_MODE_INDEX", CapsuleCommands.defaultWayMode)];

		View view = inflater.inflate(R.layout.fragment_basic_video_settings, container, false);

		View tab1 = view.findViewById(R.id.tab1);
		View tab2 = view.findViewById(R.id.tab2);
		View tab3 = view.findViewById(R.id.tab3);

		speedTitle = (TextView) tab1.findViewById(R.id.title);
		easeTitle = (TextView) tab2.findViewById(R.id.title);
		modeTitle = (TextView) tab3.findViewById(R.id.title);
		speedValue = (TextView) tab1.findViewById(R.id.content);
		easeValue = (TextView) tab2.findViewById(R.id.content);
		modeValue = (TextView) tab3.findViewById(R.id.content);

		Button btnSave = (Button) view.findViewById(R.id.btn_save);

		speedTitle.setText(getString(R.string.speed));
		easeTitle.setText(getString(R.string.ease_in_out));
		modeTitle.setText(getString(R.string.mode));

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

		View decIncView = view.findViewById(R.id.rl_decinc);
		decreaseButton = (ImageView) decIncView.findViewById(R.id.iw_decrease);
		increaseButton = (ImageView) decIncView.findViewById(R.id.iw_increase);
		valueText = (MyTextView) decIncView.findViewById(R.id.mtv_1);
		valueInput = (EditText) decIncView.findViewById(R.id.et_my);

		// Returning true consumes the whole gesture, so this listener also receives the matching
		// UP or CANCEL event that stops the repeat. performClick is called for each event.
		decreaseButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					decreasing = true;
					repeatDelay = 100;
					// The first step fires after 100 ms. adjustSpeed then shrinks the delay by 0.7
					// each step, roughly 70, 49, 34 and so on, but each repost waits at least
					// MIN_REPEAT_DELAY_MILLIS.
					handler.postDelayed(decreaseRepeater, repeatDelay);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					decreasing = false;
				}
				return true;
			}
		});

		increaseButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					increasing = true;
					repeatDelay = 100;
					handler.postDelayed(increaseRepeater, repeatDelay);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					increasing = false;
				}
				return true;
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Takes in any speed still being typed on tab 1 before storing. Speeds above 100
				// typed on the keypad are capped here.
				readSpeedInput();
				
				if (speed > 100) {
					speed = 100;
				}
				
				getApp().settingsStore.setInt("BASIC_VIDEO_SPEED", speed);
				getApp().settingsStore.setInt("BASIC_VIDEO_EASE_IN_OUT_INDEX", easeInOut.ordinal());
				getApp().settingsStore.setInt("BASIC_VIDEO_MODE_INDEX", videoMode.ordinal());

				// Saving doubles as confirmation, because onShown leaves this screen.
				onShown();
			}
		});

		// Opens on the tab given to newInstance, or on the last one chosen when recreated.
		selectTab(tab);
		// selectTab updates only the value area, so the three summary labels are filled here.
		refreshLabels();

		return view;
	}

	/**
	 * Opens the screen that CapsuleCommands builds for the device class passed to newInstance.
	 */
	@Override
	public void onShown() {
		navigateTo(CapsuleCommands.newInstanceForClass(deviceClass));
	}
}
