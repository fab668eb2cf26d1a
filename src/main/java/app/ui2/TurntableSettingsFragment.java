/*
 * Lets the user edit four turntable capture settings (frame count, interval in milliseconds,
 * motion mode and rotation direction) and save them to the app's settings store. onCreateView
 * loads each value with a default, inflates the layout and wires four tabs. The shared tab field
 * decides what the single value text and the decrease/increase buttons act on, and whether the
 * direction circle replaces that panel. Holding a button starts a self-reposting runnable on the
 * handler that steps the value faster over time. Save writes all four values and then navigates to
 * the turntable screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.TimeUtils;
import app.ui.UiUtils;

import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyStickCircle;
import com.telvotro.capsule360.util.MyTextView;

public class TurntableSettingsFragment extends BaseFragment {

	private View decIncPanel;
	private EditText valueInput;
	private MyTextView valueText;
	/**
	 * 1 = frames, 2 = interval, 3 = mode, 4 = direction; onCreateView ends with selectTab(tab), so
	 * a value set through setTab beforehand picks the opening tab.
	 */
	private int tab = 1;
	/**
	 * Cleared on ACTION_UP or ACTION_CANCEL; the repeating runnables check these flags to decide
	 * whether to post themselves again.
	 */
	private boolean holdIncrease = false, holdDecrease = false;
	/**
	 * Repeat delay in milliseconds, reset to 100 on each press and shrunk by stepValue on every
	 * step.
	 */
	private long delay;
	private String frameKey;
	private ImageView cwIcon;
	private String intervalKey;
	private String modeKey;
	private String directionKey;
	private ImageView increaseButton;
	private ImageView decreaseButton;
	private Integer frameCount;
	private boolean clockwise;
	private Integer intervalMs;
	private MyStickCircle stickCircle;
	private RelativeLayout circlePanel;
	private ImageView cameraIcon;
	private app.capture.TurntableFragment.TurntableMode mode;
	private TextView frameTitle;
	private TextView intervalTitle;
	private TextView modeTitle;
	private TextView directionTitle;
	private TextView frameValue;
	private TextView intervalValue;
	private TextView modeValue;
	private TextView directionValue;

	public TurntableSettingsFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHeaderTitle(getString(R.string.turntable_settings).toUpperCase());
		frameKey = "TURNTABLE_FRAME";
		intervalKey = "TURNTABLE_INTERVAL";
		modeKey = "TURNTABLE_MODE_INDEX";
		directionKey = "TURNTABLE_DIRECTION";

		AnalyticsHelper.logScreenView("FragmentTurnTableSettings");
		showBackHeader();
		showHeader();

		// Preload values
		frameCount = getApp().settingsStore.getInt(frameKey, 10);
		intervalMs = getApp().settingsStore.getInt(intervalKey, 3000);
		// The stored int indexes TurntableMode.values(), so it must be a valid ordinal; save
		// stores mode.ordinal() under the same key.
		mode = app.capture.TurntableFragment.TurntableMode.values()[getApp().settingsStore.getInt(modeKey != null ? modeKey : "TURNTABLE_MODE_INDEX", com.telvotro.capsule360.CapsuleCommands.defaultMotionMode)];
		clockwise = getApp().settingsStore.getBoolean(directionKey, true);

		View v = inflater.inflate(R.layout.fragment_turntable_settings, container, false);

		// Component refs
		decIncPanel		= v.findViewById(R.id.rl_decinc);
		circlePanel	= (RelativeLayout) v.findViewById(R.id.rl_circle);
		cameraIcon		= (ImageView) v.findViewById(R.id.iv_camera);
		stickCircle	= (MyStickCircle) circlePanel.findViewById(R.id.my_stick_circle);
		cwIcon		= (ImageView) circlePanel.findViewById(R.id.iv_cw_ccw);
		cwIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clockwise = !clockwise;
				cwIcon.setImageResource(clockwise ? R.drawable.cw : R.drawable.ccw);
				refreshLabels();
			}
		});

		View tab1 = v.findViewById(R.id.tab1);
		View tab2 = v.findViewById(R.id.tab2);
		View tab3 = v.findViewById(R.id.tab3);
		View tab4 = v.findViewById(R.id.tab4);

		frameTitle = (TextView) tab1.findViewById(R.id.title);
		intervalTitle = (TextView) tab2.findViewById(R.id.title);
		modeTitle = (TextView) tab3.findViewById(R.id.title);
		directionTitle = (TextView) tab4.findViewById(R.id.title);
		frameValue = (TextView) tab1.findViewById(R.id.content);
		intervalValue = (TextView) tab2.findViewById(R.id.content);
		modeValue = (TextView) tab3.findViewById(R.id.content);
		directionValue = (TextView) tab4.findViewById(R.id.content);
		Button saveButton = (Button) v.findViewById(R.id.btn_save);

		// Labels
		frameTitle.setText(getString(R.string.frame));
		intervalTitle.setText(getString(R.string.interval));
		modeTitle.setText(getString(R.string.mode));
		directionTitle.setText(getString(R.string.direction));

		// Tab switches
		tab1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(1);
			}
		});
		tab2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(2);
			}
		});
		tab3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(3);
			}
		});
		tab4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(4);
			}
		});

		// Inc/dec
		View rlDecInc = v.findViewById(R.id.rl_decinc);
		decreaseButton = (ImageView) rlDecInc.findViewById(R.id.iw_decrease);
		increaseButton = (ImageView) rlDecInc.findViewById(R.id.iw_increase);
		valueText = (MyTextView) rlDecInc.findViewById(R.id.mtv_1);
		valueInput = (EditText) rlDecInc.findViewById(R.id.et_my);

		decreaseButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On the direction tab every touch event, not only ACTION_DOWN, sets
				// counterclockwise and refreshes, and no repeat chain is started.
				v.performClick();
				if (tab == 4) {
					clockwise = false;
					refreshRunnable.run();
					return true;
				}
				// The first step runs after 100 ms; a tap released sooner still gets exactly one
				// step, because the posted run only skips reposting once the flag is false.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					holdDecrease = true;
					delay = 100;
					handler.postDelayed(decrementRunnable, delay);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					holdDecrease = false;
				}
				return true;
			}
		});

		increaseButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (tab == 4) {
					clockwise = true;
					refreshRunnable.run();
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					holdIncrease = true;
					delay = 100;
					handler.postDelayed(incrementRunnable, delay);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					holdIncrease = false;
				}
				return true;
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pulls the text of the current tab into its field first, so a typed value that
				// was never committed by a tab switch is still saved; only frames are
				// range-checked, and zero is rejected here although stepValue can reach it.
				readInput();
				if (frameCount <= 0) {
					showFormattedMessageRes(R.string.x_least_x, getString(R.string.fps), "1");
					return;
				}
				getApp().settingsStore.setInt(frameKey, frameCount);
				getApp().settingsStore.setInt(intervalKey, intervalMs);
				getApp().settingsStore.setInt(modeKey, mode.ordinal());
				getApp().settingsStore.setBoolean(directionKey, clockwise);
				// onShown navigates to a new TurntableFragment, so saving leaves this screen.
				onShown(); // open the turntable screen
			}
		});

		selectTab(tab);
		refreshLabels();
		return v;
	}

	private void selectTab(int newTab) {
		// All tab-specific controls are hidden first and then re-shown only for the new tab, so no
		// listener or button leaks from the tab being left.
		UiUtils.hideKeyboard(getMainActivity());
		if (newTab == 4) { // direction
			decIncPanel.setVisibility(View.GONE);
			circlePanel.setVisibility(View.VISIBLE);
			if (cameraIcon != null) cameraIcon.setVisibility(View.VISIBLE);
		} else {
			decIncPanel.setVisibility(View.VISIBLE);
			circlePanel.setVisibility(View.GONE);
			if (cameraIcon != null) cameraIcon.setVisibility(View.GONE);
		}
		valueInput.setVisibility(View.GONE);
		valueText.setOnClickListener(null);
		valueText.setClickable(false);
		decreaseButton.setVisibility(View.GONE);
		increaseButton.setVisibility(View.GONE);

		// Must run while tab still holds the old value: the shared value text belongs to the tab
		// being left, and parsing it after the switch would, for example, feed an interval
		// timecode into frameCount.
		readInput();
		tab = newTab;
		resetTabColors();
		if (newTab == 1) {
			valueInput.setVisibility(View.VISIBLE);
			frameTitle.setTextColor(Color.WHITE);
			frameValue.setTextColor(Color.WHITE);
			decreaseButton.setVisibility(View.VISIBLE);
			increaseButton.setVisibility(View.VISIBLE);
			AppUtils.bindKeypadInput(valueInput, valueText, 1, refreshRunnable);
			valueText.setText(getString(R.string._empty_, frameCount + ""));
		} else if (newTab == 2) {
			valueInput.setVisibility(View.VISIBLE);
			intervalTitle.setTextColor(Color.WHITE);
			intervalValue.setTextColor(Color.WHITE);
			decreaseButton.setVisibility(View.VISIBLE);
			increaseButton.setVisibility(View.VISIBLE);
			AppUtils.bindKeypadInput(valueInput, valueText, 2, refreshRunnable);
			valueText.setText(TimeUtils.formatTimecode(intervalMs));
		} else if (newTab == 3) {
			modeTitle.setTextColor(Color.WHITE);
			modeValue.setTextColor(Color.WHITE);
			// The mode tab has no buttons; tapping the value text cycles to the next mode and
			// refreshes both the label and the text.
			valueText.setText(app.capture.TurntableFragment.getModeName(mode));
			valueText.setClickable(true);
			valueText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mode = app.capture.TurntableFragment.TurntableMode.nextMode(mode);
					refreshRunnable.run();
				}
			});
		} else if (newTab == 4) {
			directionTitle.setTextColor(Color.WHITE);
			directionValue.setTextColor(Color.WHITE);
		}
		// Only called here, so the circle's dash count reflects frameCount as of the last tab
		// switch, not live stepping.
		updateDashSize();
	}

	private void resetTabColors() {
		frameTitle.setTextColor(getResources().getColor(R.color.tab_gray));
		intervalTitle.setTextColor(getResources().getColor(R.color.tab_gray));
		modeTitle.setTextColor(getResources().getColor(R.color.tab_gray));
		directionTitle.setTextColor(getResources().getColor(R.color.tab_gray));
		frameValue.setTextColor(getResources().getColor(R.color.tab_gray));
		intervalValue.setTextColor(getResources().getColor(R.color.tab_gray));
		modeValue.setTextColor(getResources().getColor(R.color.tab_gray));
		directionValue.setTextColor(getResources().getColor(R.color.tab_gray));
	}

	/**
	 * Tab 1 shrinks the delay by 0.7 with truncation, e.g. 100, 70, 49, 34, 23, and keeps frames
	 * within 0 to 360; tab 2 shrinks it by 0.95 (100, 95, 90) and moves the interval in 500 ms
	 * steps with no upper bound. Tabs 3 and 4 only refresh the labels.
	 */
	private void stepValue(boolean increment) {
		if (tab == 1) {
			delay = (long)(delay * 0.7f);
			frameCount += increment ? 1 : -1;
			if (frameCount > 360) frameCount = 360;
			if (frameCount < 0) frameCount = 0;
			valueText.setText(getString(R.string._empty_, frameCount + ""));
		} else if (tab == 2) {
			delay = (long)(delay * .95f);
			intervalMs += increment ? 500 : -500;
			if (intervalMs < 0) intervalMs = 0;
			valueText.setText(TimeUtils.formatTimecode(intervalMs));
		}
		refreshLabels();
	}

	private void updateDashSize() {
		stickCircle.setDashSize(frameCount);
	}

	private void refreshLabels() {
		// Rewrites all four tab summaries from the fields, so it can be called after any change
		// regardless of which tab is active.
		frameValue.setText(getString(R.string._empty_, frameCount + ""));
		intervalValue.setText(TimeUtils.formatShortTimecode(intervalMs));
		modeValue.setText(app.capture.TurntableFragment.getModeName(mode));
		directionValue.setText(clockwise ? R.string.cw : R.string.ccw);
		cwIcon.setImageResource(clockwise ? R.drawable.cw : R.drawable.ccw);
	}

	/**
	 * Reads the displayed value text, not the EditText; empty text leaves the fields unchanged,
	 * and tabs 3 and 4 are ignored.
	 */
	private void readInput() {
		String inputStr = valueText.getText().toString();
		if (!inputStr.isEmpty()) {
			if (tab == 1) {
				// Integer.parseInt needs plain digits; typed frame counts are capped at 999, above
				// the 360 limit that stepping enforces, and there is no lower clamp here.
				frameCount = Integer.parseInt(inputStr);
				if (frameCount > 999) {
					frameCount = 999;
					valueText.setText(String.valueOf(frameCount));
				}
			} else if (tab == 2) {
				// The parsed timestamp is cast from long to int before it is stored as the
				// interval.
				intervalMs = (int) TimeUtils.parseTimestamp(inputStr);
			}
		}
	}

	private final Runnable incrementRunnable = new Runnable() {
		@Override
		public void run() {
			// Reposting happens before the step, so the next wait uses the delay as it was before
			// this step shrank it: 100 for the second run, 70 for the third, never below
			// MIN_REPEAT_DELAY_MILLIS.
			if (holdIncrease) handler.postDelayed(incrementRunnable, Math.max(delay, MIN_REPEAT_DELAY_MILLIS));
			stepValue(true);
		}
	};

	private final Runnable decrementRunnable = new Runnable() {
		@Override
		public void run() {
			// Mirrors incrementRunnable, stopping once holdDecrease is cleared.
			if (holdDecrease) handler.postDelayed(decrementRunnable, Math.max(delay, MIN_REPEAT_DELAY_MILLIS));
			stepValue(false);
		}
	};

	/**
	 * Shared callback for keypad input, mode cycling and the direction buttons; readInput ignores
	 * tabs 3 and 4, so those cases rewrite the value text here from mode or clockwise.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			readInput();
			refreshLabels();
			if (tab == 3) {
				valueText.setText(app.capture.TurntableFragment.getModeName(mode));
			} else if (tab == 4) {
				valueText.setText(clockwise ? R.string.cw : R.string.ccw);
			}
		}
	};

	@Override
	public void onShown() {
		navigateTo(new app.capture.TurntableFragment());
	}

	/**
	 * Only stores the value; the views change only when onCreateView later calls selectTab with
	 * it.
	 */
	public void setTab(int tab) {
		this.tab = tab;
	}
}
