/*
 * Edits five focus stacking settings (frame count, exposure, step count, interval, slide
 * direction) on one screen, with a tab for each setting and one shared editor. onCreateView loads
 * the values from settingsStore into fields. The user changes them by typing (readInput), by
 * holding the +/- buttons (adjustValue, repeated through handler runnables) or with the direction
 * toggle, and refreshSummary copies them into the tab row. selectMode moves the shared editor
 * between tabs and must commit the typed text first, because readInput parses it according to the
 * current mode. Save writes the fields back, stores the slide length and opens the target class's
 * screen.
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

import androidx.annotation.Nullable;

import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.TimeUtils;
import app.ui.UiUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyTextView;

public class FocusStackingFragment extends BaseFragment {

  private String frameCountKey;
  private String exposureKey;
  private String intervalKey;
  private String stepKey;
  private String directionKey;

  private int mode = 1; // 1 = frame, 2 = exposure, 3 = step, 4 = interval, 5 = direction
  /**
   * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on the matching button; the runners
   * check it to decide whether to post themselves again.
   */
  private boolean incrementing = false;
  private boolean decrementing = false;

  /**
   * Boxed values, so the += and the comparisons in adjustValue and readInput unbox them;
   * onCreateView fills them from settingsStore before any view shows them.
   */
  private Integer frameCount;
  private Integer exposureMillis;
  private Integer intervalMillis;
  private Integer stepCount;
  private boolean rightDirection;

  /**
   * Delay before the next repeat of a held button. It is reset to 100 ms on each press, shrunk by
   * adjustValue, and shared by both runners.
   */
  private long repeatDelay;

  /**
   * Reposts itself before adjusting, so it keeps firing while the button is held. After release,
   * the run already posted still adjusts once and then stops, so a quick tap gives exactly one
   * step, 100 ms after the press.
   */
  private final Runnable incrementRunner = new Runnable() {
    @Override
    public void run() {
      if (incrementing) {
        handler.postDelayed(incrementRunner, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
      }
      adjustValue(true);
    }
  };

  /**
   * Mirror of incrementRunner for the decrease button, including the one final step after release.
   */
  private final Runnable decrementRunner = new Runnable() {
    @Override
    public void run() {
      if (decrementing) {
        handler.postDelayed(decrementRunner, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
      }
      adjustValue(false);
    }
  };

  /**
   * Handed to the keypad binding; when run it commits the editor text and updates the tab row,
   * parsing the text by whatever mode is current at that moment.
   */
  private final Runnable refreshRunner = new Runnable() {
    @Override
    public void run() {
      readInput();
      refreshSummary();
    }
  };

  /**
   * Only stores the target class and mode, in the arguments that the system keeps when it
   * recreates this screen, because the views do not exist yet. onCreateView applies the mode
   * through selectMode.
   */
  public static FocusStackingFragment newInstance(Class targetClass, int mode) {
    Bundle bundle = new Bundle();
    bundle.putSerializable("targetClass", targetClass);
    bundle.putInt("mode", mode);
    final FocusStackingFragment fragment = new FocusStackingFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Switches the shared editor to a tab. readInput runs while mode still holds the old tab, so
   * text typed there is stored in that tab's field and not parsed as the new one. The mode is also
   * written into the arguments, so a recreated screen reopens on the same tab.
   */
  private void selectMode(int newMode) {
    UiUtils.hideKeyboard(getMainActivity());
    readInput();
    mode = newMode;
    getArguments().putInt("mode", newMode);
    resetTabColors();
    // All tab-specific controls are hidden and the click listener is removed first; each branch
    // then shows only what its tab uses, so mode 5 leaves the text input and +/- buttons hidden.
    valueInput.setVisibility(View.GONE);
    valueView.setOnClickListener(null);
    valueView.setClickable(false);
    decreaseButton.setVisibility(View.GONE);
    increaseButton.setVisibility(View.GONE);
    if (newMode == 1) {
      adjustLayout.setVisibility(View.VISIBLE);
      directionButton.setVisibility(View.GONE);
      valueInput.setVisibility(View.VISIBLE);
      decreaseButton.setVisibility(View.VISIBLE);
      increaseButton.setVisibility(View.VISIBLE);
      frameTitle.setTextColor(Color.WHITE);
      frameValue.setTextColor(Color.WHITE);
      stepDistanceText.setVisibility(View.GONE);
      // Frame binds with 1 and step with 3, while exposure and interval share 2 and readInput
      // parses both as timestamps.
      AppUtils.bindKeypadInput(valueInput, valueView, 1, refreshRunner);
      valueView.setText(getString(R.string._empty_, "" + frameCount));
    } else if (newMode == 2) {
      adjustLayout.setVisibility(View.VISIBLE);
      directionButton.setVisibility(View.GONE);
      valueInput.setVisibility(View.VISIBLE);
      decreaseButton.setVisibility(View.VISIBLE);
      increaseButton.setVisibility(View.VISIBLE);
      exposureTitle.setTextColor(Color.WHITE);
      exposureValue.setTextColor(Color.WHITE);
      stepDistanceText.setVisibility(View.GONE);
      AppUtils.bindKeypadInput(valueInput, valueView, 2, refreshRunner);
      valueView.setText(TimeUtils.formatTimecode(exposureMillis));
    } else if (newMode == 3) {
      adjustLayout.setVisibility(View.VISIBLE);
      directionButton.setVisibility(View.GONE);
      valueInput.setVisibility(View.VISIBLE);
      decreaseButton.setVisibility(View.VISIBLE);
      increaseButton.setVisibility(View.VISIBLE);
      stepTitle.setTextColor(Color.WHITE);
      stepValue.setTextColor(Color.WHITE);
      stepDistanceText.setVisibility(View.VISIBLE);
      AppUtils.bindKeypadInput(valueInput, valueView, 3, refreshRunner);
      // Refreshes the distance label for the stored count whenever this tab opens.
      updateStepDistance(stepCount);
      valueView.setText(getString(R.string._empty_, "" + stepCount));
    } else if (newMode == 4) {
      adjustLayout.setVisibility(View.VISIBLE);
      directionButton.setVisibility(View.GONE);
      valueInput.setVisibility(View.VISIBLE);
      decreaseButton.setVisibility(View.VISIBLE);
      increaseButton.setVisibility(View.VISIBLE);
      intervalTitle.setTextColor(Color.WHITE);
      intervalValue.setTextColor(Color.WHITE);
      stepDistanceText.setVisibility(View.GONE);
      AppUtils.bindKeypadInput(valueInput, valueView, 2, refreshRunner);
      valueView.setText(TimeUtils.formatTimecode(intervalMillis));
    } else if (newMode == 5) {
      adjustLayout.setVisibility(View.GONE);
      directionButton.setVisibility(View.VISIBLE);
      stepDistanceText.setVisibility(View.GONE);
      // The direction tab has no text editor: tapping the image flips rightDirection directly, and
      // the choice is saved only by the save button. Each visit to this tab installs a new
      // listener in place of the old one.
      directionButton.setImageResource(rightDirection ? R.drawable.right : R.drawable.left);
      directionTitle.setTextColor(Color.WHITE);
      directionValue.setTextColor(Color.WHITE);
      directionButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            rightDirection = !rightDirection;
            directionButton.setImageResource(rightDirection ? R.drawable.right : R.drawable.left);
            refreshSummary();
          }
      });
    }
  }

  /**
   * Turns all ten title and value labels gray; selectMode then turns the pair for the chosen tab
   * white.
   */
  private void resetTabColors() {
    frameTitle.setTextColor(getResources().getColor(R.color.tab_gray));
    exposureTitle.setTextColor(getResources().getColor(R.color.tab_gray));
    stepTitle.setTextColor(getResources().getColor(R.color.tab_gray));
    intervalTitle.setTextColor(getResources().getColor(R.color.tab_gray));
    directionTitle.setTextColor(getResources().getColor(R.color.tab_gray));
    frameValue.setTextColor(getResources().getColor(R.color.tab_gray));
    exposureValue.setTextColor(getResources().getColor(R.color.tab_gray));
    stepValue.setTextColor(getResources().getColor(R.color.tab_gray));
    intervalValue.setTextColor(getResources().getColor(R.color.tab_gray));
    directionValue.setTextColor(getResources().getColor(R.color.tab_gray));
  }

  /**
   * Applies one press-and-hold step to the current tab's field, clamps it at 0, and redraws both
   * the editor and the tab row. Counts move by 1 and times by 500 ms, so an exposure of 700
   * stepped down gives 200, then 0, then stays at 0.
   */
  private void adjustValue(boolean up) {
    if (mode == 1) { // frame count
      // repeatDelay is a long, so the compound multiply truncates: 100, 70, 49, 34, 23 and so on
      // until it reaches 0. Repeats are posted no sooner than 20 ms. The time tabs shrink
      // more slowly at 0.95: 100, 95, 90, 85.
      repeatDelay *= 0.7f;
      frameCount += up ? 1 : -1;
      if (frameCount < 0) {
        frameCount = 0;
      }
      valueView.setText(getString(R.string._empty_, "" + frameCount));
    } else if (mode == 2) { // exposure
      repeatDelay *= 0.95f;
      exposureMillis += up ? 500 : -500;
      if (exposureMillis < 0) {
        exposureMillis = 0;
      }
      valueView.setText(TimeUtils.formatTimecode(exposureMillis));
    } else if (mode == 3) { // step
      repeatDelay *= 0.7f;
      stepCount += up ? 1 : -1;
      if (stepCount < 0) {
        stepCount = 0;
      }
      valueView.setText(getString(R.string._empty_, "" + stepCount));
      updateStepDistance(stepCount);
    } else if (mode == 4) { // interval
      repeatDelay *= 0.95f;
      intervalMillis += up ? 500 : -500;
      if (intervalMillis < 0) {
        intervalMillis = 0;
      }
      if (valueView != null) valueView.setText(TimeUtils.formatTimecode(intervalMillis));
    }
    refreshSummary();
  }

  /**
   * Rewrites all five tab values from the fields whatever the mode; times use the short timecode
   * form, unlike the editor.
   */
  private void refreshSummary() {
    frameValue.setText(getString(R.string._empty_, "" + frameCount));
    exposureValue.setText(TimeUtils.formatShortTimecode(exposureMillis));
    stepValue.setText(getString(R.string._empty_, "" + stepCount));
    intervalValue.setText(TimeUtils.formatShortTimecode(intervalMillis));
    directionValue.setText(rightDirection ? "Right" : "Left");
  }

  /**
   * Parses the editor text into the current mode's field. Empty text leaves the field unchanged,
   * and mode 5 has nothing to read.
   */
  private void readInput() {
    final String enteredText = valueView.getText().toString();
    if (!enteredText.isEmpty()) {
      if (mode == 1) {
        frameCount = Integer.parseInt(enteredText);
        // Frame count is capped at 34463, and the capped value is written back so the editor shows
        // what was stored; for example, 50000 becomes 34463.
        if (frameCount > 34463) {
          frameCount = 34463;
          valueView.setText(frameCount.toString());
        }
      } else if (mode == 2) {
        exposureMillis = (int) TimeUtils.parseTimestamp(enteredText);
      } else if (mode == 3) {
        stepCount = Integer.parseInt(enteredText);
        // Keeps the distance label in line with a typed count.
        updateStepDistance(stepCount);
      } else if (mode == 4) {
        intervalMillis = (int) TimeUtils.parseTimestamp(enteredText);
      }
    }
  }

  private ImageView directionButton;

  private Class targetClass;

  private RelativeLayout adjustLayout;
  private ImageView decreaseButton;

  private TextView frameTitle;
  private ImageView increaseButton;
  private TextView exposureTitle;
  private TextView stepTitle;
  private TextView stepDistanceText;
  private TextView intervalTitle;
   private TextView directionTitle;
  private MyTextView valueView;
  private EditText valueInput;
  private TextView frameValue;
  private TextView exposureValue;
  private TextView stepValue;
  private TextView intervalValue;
  private TextView directionValue;

  /**
   * Order matters here: mode and keys come from the arguments, the fields load from settingsStore,
   * the views are bound, and only then do selectMode and refreshSummary fill the views.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Both come from the arguments, which the system keeps when it recreates this screen.
    targetClass = (Class) getArguments().getSerializable("targetClass");
    mode = getArguments().getInt("mode");
    setHeaderTitle(getString(R.string.focus_stacking_settings).toUpperCase());
    // The keys are set only for the focus stacking mode screen. For any other target they stay null, and
    // exposure falls back to the pulse-length key below. These assignments must come before the
    // prefStore reads.
    if (targetClass == app.capture.FocusStackingFragment.class){
      this.frameCountKey = "FOCUS_STACKING_STEP";
      this.exposureKey = "FOCUS_STACKING_EXPOSURE";
      this.intervalKey = "FOCUS_STACKING_INTERVAL_MILLIS";
      this.stepKey = "FOCUS_STACKING_STEP_DISTANCE";
      this.directionKey = "FOCUS_STACKING_SLIDE_IS_RIGHT";
    }
    AnalyticsHelper.logScreenView("FragmentFocusStackingSettings");
    showBackHeader();
    showHeader();
    // The second arguments are the fallbacks: 10 frames, 30 steps, an interval of 3000 ms and
    // right direction, with exposure falling back to CapsuleCommands.defaultInterval.
    this.frameCount = getApp().settingsStore.getInt(frameCountKey, 10);
    this.exposureMillis = getApp().settingsStore.getInt(exposureKey == null ? "SETTINGS_PULSE_LENGTH_MILLIS" : exposureKey, CapsuleCommands.defaultInterval);
    this.stepCount = getApp().settingsStore.getInt(stepKey, 30);
    this.intervalMillis = getApp().settingsStore.getInt(intervalKey, 3000);
    this.rightDirection = getApp().settingsStore.getBoolean(directionKey, Boolean.TRUE);

    final View layout = inflater.inflate(R.layout.fragment_focus_stacking_settings, container, false);
    // The five tabs share one sub-layout, so title and content are looked up inside each tab, not
    // in the whole layout.
    final View tab1 = layout.findViewById(R.id.tab1);
    final View tab2 = layout.findViewById(R.id.tab2);
    final View tab3 = layout.findViewById(R.id.tab3);
    final View tab4 = layout.findViewById(R.id.tab4);
    final View tab5 = layout.findViewById(R.id.tab5);
    directionButton = layout.findViewById(R.id.ivDirectionButton);
    frameTitle = tab1.findViewById(R.id.title);
    exposureTitle = tab2.findViewById(R.id.title);
    stepTitle = tab3.findViewById(R.id.title);
    intervalTitle = tab4.findViewById(R.id.title);
    directionTitle = tab5.findViewById(R.id.title);
    frameValue = tab1.findViewById(R.id.content);
    exposureValue = tab2.findViewById(R.id.content);
    stepValue = tab3.findViewById(R.id.content);
    stepDistanceText = layout.findViewById(R.id.tv_step_to_mm);
    intervalValue = tab4.findViewById(R.id.content);
    directionValue = tab5.findViewById(R.id.content);
    final Button button = layout.findViewById(R.id.btn_save);

    frameTitle.setText("Frame");
    exposureTitle.setText(getString(R.string.exposure));
    stepTitle.setText("Step");
    intervalTitle.setText(getString(R.string.interval));
    directionTitle.setText(getString(R.string.direction));

    // Each tab maps to the mode number listed in the mode field's comment.
    tab1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectMode(1);
      }
    });
    tab2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectMode(2);
      }
    });
    tab3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectMode(3);
      }
    });
    tab4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectMode(4);
      }
    });
    tab5.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectMode(5);
      }
    });

    adjustLayout = layout.findViewById(R.id.rl_decinc);
    decreaseButton = adjustLayout.findViewById(R.id.iw_decrease);
    increaseButton = adjustLayout.findViewById(R.id.iw_increase);
    valueView = adjustLayout.findViewById(R.id.mtv_1);
    valueInput = adjustLayout.findViewById(R.id.et_my);

    // On press, the flag is set, the delay is reset to 100 ms and the first step is posted;
    // release or cancel clears the flag so the runner stops reposting. performClick runs for every
    // event, and returning true keeps the rest of the gesture coming to this listener.
    increaseButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        v.performClick();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          incrementing = true;
          repeatDelay = 100;
          handler.postDelayed(incrementRunner, repeatDelay);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
          incrementing = false;
        }
        return true;
      }
    });

    // Same press-and-hold handling as the increase button, driving decrementRunner.
    decreaseButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        v.performClick();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          decrementing = true;
          repeatDelay = 100;
          handler.postDelayed(decrementRunner, repeatDelay);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
          decrementing = false;
        }
        return true;
      }
    });

    // readInput first commits any value typed in the current tab. Nothing is saved unless
    // frameCount is at least 1; otherwise a minimum-value message appears and the screen stays
    // open.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        readInput();
        if (frameCount > 0) {
          getApp().settingsStore.setInt(frameCountKey, frameCount);
          // Exposure is written only under the focus stacking key, so a value read through the
          // pulse-length fallback is not written back here.
          if (exposureKey != null) {
            getApp().settingsStore.setInt(exposureKey, exposureMillis);
          }
          getApp().settingsStore.setInt(stepKey, stepCount);
          getApp().settingsStore.setInt(intervalKey, intervalMillis);
          getApp().settingsStore.setBoolean(directionKey, rightDirection);
          // onShown both stores the derived slide length and leaves the screen.
          onShown();
        } else {
          showFormattedMessageRes(R.string.x_least_x, getString(R.string.fps), "1");
        }
      }
    });

    // Needs every view bound above and the fields loaded, since it both reads and fills the
    // editor.
    selectMode(mode);
    refreshSummary();
    return layout;
  }

  @Override
  public void onShown() {
    // Slide length is step count times frame count; for example, 30 steps and 10 frames store 300.
    getApp().settingsStore.setInt("FOCUS_STACKING_SLIDE_LENGTH", stepCount * frameCount);
    navigateTo(CapsuleCommands.newInstanceForClass(targetClass));
  }

  /**
   * Converts a step count to a distance and shows it with a unit. The factor depends on whether
   * the connected slide's name starts with CAPSULESLIDERV2. The unit then follows the size: above
   * 10000 the value is divided by 10000 and shown in cm, above 1000 it is divided by 1000 and
   * shown in mm, otherwise it is shown in µm. For example, without that slide, 30 steps give 25.98
   * µm and 2000 steps give 1732, shown as 1.73 mm.
   */
  public void updateStepDistance(int step) {
    float distance;
    float convertedSteps;
    if (getApp().slideDevice != null && getApp().slideDevice.getName().startsWith("CAPSULESLIDERV2")){
      convertedSteps = 1.0f*step * 1.1418269f;
    }
    else{
      convertedSteps = 0.866f * step;
    }
    if (convertedSteps > 10000) {
      distance = convertedSteps / 10000;
      // String.format uses the default locale, so the decimal separator follows the device
      // language.
      stepDistanceText.setText("Distance between for each step \n" + String.format("%.2f", distance)
      + " cm ");
    } else if (convertedSteps > 1000) {
      distance = convertedSteps / 1000;
      stepDistanceText.setText("Distance between for each step \n" + String.format("%.2f", distance)
          + " mm ");
    } else {
      distance = convertedSteps;
      stepDistanceText.setText("Distance between for each step \n" + String.format("%.2f", distance)
          + " \u00b5m ");
    }
  }
}
