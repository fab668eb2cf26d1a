/*
 * Lets the user edit four panorama capture settings (angle of view, exposure, overlap and rotation
 * direction) one tab at a time, then stores them and moves on to the panorama screen. The values
 * are loaded from the settings store when the view is created and kept in fields; a shared text
 * view shows the active tab's value, and saveInputValue parses that text back into the field of
 * whichever tab is current. Holding the plus or minus button repeats adjustValue through the
 * handler with a shrinking delay, while the direction tab swaps the step controls for a circle
 * whose dashes count the frames. Save writes the four fields back and calls onShown to navigate.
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

import app.capture.PanoramaFragment;
import app.ui.AppUtils;
import app.ui.TimeUtils;
import app.ui.UiUtils;

import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyDashedCircle;
import com.telvotro.capsule360.util.MyTextView;

public class PanoramaSettingsFragment extends BaseFragment {
    /**
     * Tabs are numbered 1 to 4 (degree, exposure, overlap, direction); setCurrentTab can change
     * this before the view is created so selectTab starts on another tab.
     */
    private int currentTab = 1;  // Default to first tab (Degree)
    private MyTextView valueText;
    private Integer angleOfView;    // in degrees
    private Integer exposure;
    private Integer overlap;
    private boolean clockwise;
    /**
     * Current repeat delay, reset to 100 ms on each press and shortened by adjustValue; increment
     * and decrement share it.
     */
    private long delayMillis;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; the repeating runnables stop
     * reposting once their flag is false.
     */
    private boolean incrementing = false;
    private boolean decrementing = false;
    private View incDecLayout;
    private RelativeLayout circleLayout;
    private EditText valueEdit;
    private TextView descriptionText;
    private ImageView cwCcwIcon;

    private TextView degreeTitle;
    private TextView exposureTitle;
    private TextView overlapTitle;
    private TextView directionTitle;

    private TextView degreeContent;
    private TextView exposureContent;
    private TextView overlapContent;
    private TextView directionContent;
    private MyDashedCircle dashedCircle;

    private void selectTab(int tabIndex) {
        // hide keyboard if open
        UiUtils.hideKeyboard(getMainActivity());

        if (tabIndex == 4) {
            incDecLayout.setVisibility(View.GONE);
            circleLayout.setVisibility(View.VISIBLE);
        }
        else {
            incDecLayout.setVisibility(View.VISIBLE);
            circleLayout.setVisibility(View.GONE);
        }

        // Must run before currentTab changes, so the text still showing is parsed under the tab it
        // belongs to; on the direction tab it parses nothing, which keeps the direction label away
        // from Integer.parseInt.
        saveInputValue();
        currentTab = tabIndex;
        resetTabColors();

        // Every tab starts with the keypad field hidden and valueText not clickable; tabs 1 to 3
        // then re-show the field and rebind the keypad to their own value.
        valueEdit.setVisibility(View.GONE);
        valueText.setOnClickListener(null);
        valueText.setClickable(false);

        if (tabIndex == 1) {
            valueEdit.setVisibility(View.VISIBLE);
            degreeTitle.setTextColor(Color.WHITE);
            degreeContent.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(valueEdit, valueText, 1, applyRunnable);
            valueText.setText(getString(R.string._empty_, "" + angleOfView));
        }
        else if (tabIndex == 2) {
            valueEdit.setVisibility(View.VISIBLE);
            exposureTitle.setTextColor(Color.WHITE);
            exposureContent.setTextColor(Color.WHITE);
            // Exposure binds the keypad with a different mode value than the degree and overlap
            // tabs, and shows its value as a timecode rather than a plain number.
            AppUtils.bindKeypadInput(valueEdit, valueText, 2, applyRunnable);
            valueText.setText(TimeUtils.formatTimecode(exposure));
        }
        else if (tabIndex == 3) {
            valueEdit.setVisibility(View.VISIBLE);
            overlapTitle.setTextColor(Color.WHITE);
            overlapContent.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(valueEdit, valueText, 1, applyRunnable);
            valueText.setText(getString(R.string._empty_, "" + overlap));
        }
        else if (tabIndex == 4) {
            // The direction tab only highlights its labels; valueText keeps whatever text the
            // previous tab left until applyRunnable sets the direction label.
            directionTitle.setTextColor(Color.WHITE);
            directionContent.setTextColor(Color.WHITE);
        }
        // The frame count is recomputed on every tab switch from the values just saved, so the
        // direction tab's circle reflects edits made on the other tabs.
        updateFrameCount();
        refreshLabels();
    }

    private void resetTabColors() {
        degreeTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        exposureTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        overlapTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        directionTitle.setTextColor(getResources().getColor(R.color.tab_gray));

        degreeContent.setTextColor(getResources().getColor(R.color.tab_gray));
        exposureContent.setTextColor(getResources().getColor(R.color.tab_gray));
        overlapContent.setTextColor(getResources().getColor(R.color.tab_gray));
        directionContent.setTextColor(getResources().getColor(R.color.tab_gray));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called first so the shared header is hidden before this screen shows its title, back
        // button and header bar.
        super.onCreateView(inflater, container, savedInstanceState);

        setHeaderTitle(getString(R.string.panorama_settings).toUpperCase());
        showBackHeader();
        showHeader();

        // Defaults used when nothing has been saved yet: 100 degrees, 250 exposure, 50 overlap and
        // clockwise.
        angleOfView = getApp().settingsStore.getInt("PANORAMA_ANGLE_OF_VIEW", 100);
        exposure = getApp().settingsStore.getInt("PANORAMA_EXPOSURE", 250);
        overlap = getApp().settingsStore.getInt("PANORAMA_OVERLAP", 50);
        clockwise = getApp().settingsStore.getBoolean("PANORAMA_DIRECTION", Boolean.TRUE);

        View view = inflater.inflate(R.layout.fragment_panorama_settings, container, false);

        incDecLayout = view.findViewById(R.id.rl_decinc);
        circleLayout = view.findViewById(R.id.rl_circle);
        dashedCircle = (MyDashedCircle) circleLayout.findViewById(R.id.my_dashed_circle);
        descriptionText = (TextView) circleLayout.findViewById(R.id.tv_description);
        cwCcwIcon = (ImageView) circleLayout.findViewById(R.id.iv_cw_ccw);
        cwCcwIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling the icon only flips the field; nothing reaches the settings store until
                // Save.
                clockwise = !clockwise;
                cwCcwIcon.setImageResource(clockwise ? R.drawable.cw : R.drawable.ccw);
                refreshLabels();
            }
        });

        View tab1 = view.findViewById(R.id.tab1);
        View tab2 = view.findViewById(R.id.tab2);
        View tab3 = view.findViewById(R.id.tab3);
        View tab4 = view.findViewById(R.id.tab4);

        degreeTitle = tab1.findViewById(R.id.title);
        exposureTitle = tab2.findViewById(R.id.title);
        overlapTitle = tab3.findViewById(R.id.title);
        directionTitle = tab4.findViewById(R.id.title);

        degreeContent = tab1.findViewById(R.id.content);
        exposureContent = tab2.findViewById(R.id.content);
        overlapContent = tab3.findViewById(R.id.content);
        directionContent = tab4.findViewById(R.id.content);

        Button btnSave = view.findViewById(R.id.btn_save);

        degreeTitle.setText(getString(R.string.degree));
        exposureTitle.setText(getString(R.string.exposure));
        overlapTitle.setText(getString(R.string.overlap));
        directionTitle.setText(getString(R.string.direction));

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

        View iwDecrease = incDecLayout.findViewById(R.id.iw_decrease);
        View iwIncrease = incDecLayout.findViewById(R.id.iw_increase);
        valueText = incDecLayout.findViewById(R.id.mtv_1);
        valueEdit = incDecLayout.findViewById(R.id.et_my);

        iwIncrease.setOnTouchListener(new ImageView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                // On the direction tab every touch event, down and up alike, sets the direction
                // and applies it at once, with no repeat.
                if (currentTab == 4) {
                    clockwise = true;
                    applyRunnable.run();
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    incrementing = true;
                    // The first step lands 100 ms after the press. A tap released sooner still
                    // gets exactly one step, because the posted runnable is not removed and only
                    // its reposting checks the flag.
                    delayMillis = 100;
                    handler.postDelayed(incrementRunnable, delayMillis);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    incrementing = false;
                }
                return true;
            }
        });

        iwDecrease.setOnTouchListener(new ImageView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                if (currentTab == 4) {
                    clockwise = false;
                    applyRunnable.run();
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    decrementing = true;
                    delayMillis = 100;
                    handler.postDelayed(decrementRunnable, delayMillis);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    decrementing = false;
                }
                return true; // indicate that we've handled the event
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses any text still in valueText into the current tab's field, so a value
                // typed but not yet applied is saved too.
                saveInputValue(); // Save final input
                getApp().settingsStore.setInt("PANORAMA_ANGLE_OF_VIEW", angleOfView);
                getApp().settingsStore.setInt("PANORAMA_EXPOSURE", exposure);
                getApp().settingsStore.setInt("PANORAMA_OVERLAP", overlap);
                getApp().settingsStore.setBoolean("PANORAMA_DIRECTION", clockwise);

                // onShown in this class navigates to the panorama screen, so saving also leaves
                // this screen.
                onShown();
            }
        });

        // Builds the initial tab from currentTab, which is 1 unless setCurrentTab changed it;
        // refreshLabels then fills all four tab summaries.
        selectTab(currentTab);
        refreshLabels();

        return view;
    }

    // Runnable for incrementing the value
    private final Runnable incrementRunnable = new Runnable() {
        @Override
        public void run() {
            if (incrementing) {
                // Reposts before stepping, using the delay as it was before this step shortens it;
                // for example the second step comes 100 ms after the first and the third 70 ms
                // after that.
                handler.postDelayed(incrementRunnable, Math.max(delayMillis, MIN_REPEAT_DELAY_MILLIS));
            }
            adjustValue(true);
        }
    };

    // Runnable for decrementing the value
    private final Runnable decrementRunnable = new Runnable() {
        @Override
        public void run() {
            if (decrementing) {
                handler.postDelayed(decrementRunnable, Math.max(delayMillis, MIN_REPEAT_DELAY_MILLIS));
            }
            adjustValue(false);
        }
    };

    private final Runnable applyRunnable = new Runnable() {
        @Override
        public void run() {
            // Serves as the keypad's apply callback and as the direction buttons' action: it
            // parses the current text, refreshes the tab summaries and, on the direction tab,
            // replaces valueText with the direction label.
            saveInputValue();
            refreshLabels();
            if (currentTab == 4) {
                valueText.setText(clockwise ? R.string.cw : R.string.ccw);
            }
        }
    };

    private void saveInputValue() {
        String inputText = valueText.getText().toString();
        // Empty text leaves the field unchanged, and typed values are not clamped to the ranges
        // adjustValue keeps; non-numeric text on tabs 1 and 3 makes Integer.parseInt throw
        // NumberFormatException, and exposure text is parsed by TimeUtils and narrowed from long
        // to int.
        if (!inputText.isEmpty()) {
            if (currentTab == 1) {
                angleOfView = Integer.parseInt(inputText);
            } else if (currentTab == 2) {
                exposure = (int) TimeUtils.parseTimestamp(inputText);
            } else if (currentTab == 3) {
                overlap = Integer.parseInt(inputText);
            }
        }
    }

    /**
     * Each step shortens the repeat delay so a held button speeds up. At 0.7 the delay goes 100,
     * 70, 49, 34, 23, 16 ms and reaches 0 after about eleven steps. At 0.95 it goes 100, 95, 90,
     * 85 ms. The runnables repost no sooner than 20 ms.
     */
    private void adjustValue(boolean isIncrement) {
        if (currentTab == 1) {                                   // 1) angleOfView, 0..360
            delayMillis = (long)(0.7f * delayMillis);
            // From 359 an increment gives 360, which stays; from 360 it gives 361, which is cut
            // back to 360; from 0 a decrement gives -1, which is raised to 0.
            angleOfView += isIncrement ? 1 : -1;
            angleOfView = angleOfView >= 0 ? angleOfView : 0;
            angleOfView = angleOfView < 360 ? angleOfView : 360;
            valueText.setText(getString(R.string._empty_, ""+angleOfView));
        }
        else if (currentTab == 2) {                              // 2) exposure, 0..infinite
            // Exposure steps by 500 with a gentler 0.95 speed-up; from the default 250 one
            // decrement gives -250, which is raised to 0, and one increment gives 750.
            delayMillis = (long)(0.95f * delayMillis);
            exposure += isIncrement ? 500 : -500;
            exposure = exposure >= 0 ? exposure : 0;
            valueText.setText(TimeUtils.formatTimecode(exposure));
        }
        else if (currentTab == 3) {                              // 3) overlap, 4..99
            delayMillis = (long)(0.7f * delayMillis);
            overlap += isIncrement ? 1 : -1;
            // From 4 a decrement gives 3, which is raised back to 4; from 99 an increment gives
            // 100, which is cut to 99.
            overlap = overlap >= 4 ? overlap : 4;
            overlap = overlap < 99 ? overlap : 99;
            valueText.setText(getString(R.string._empty_, ""+overlap));
        }
        refreshLabels();
    }

    private void updateFrameCount() {
        // The count from PanoramaFragment.computeFrameCount is shown as text and also sets how
        // many dashes the circle draws.
        int frameCount = PanoramaFragment.computeFrameCount(angleOfView, overlap);
        descriptionText.setText(getString(R.string.x_frames,"" + frameCount));
        dashedCircle.setDashSize(frameCount);
    }

    private void refreshLabels() {
        // Updates every tab summary, not just the current one, so all four stay in step with the
        // fields; exposure uses the short timecode form here while valueText uses the full one.
        degreeContent.setText(getString(R.string._empty_, ""+angleOfView));
        exposureContent.setText(TimeUtils.formatShortTimecode(exposure));
        overlapContent.setText(getString(R.string._empty_, ""+overlap));
        directionContent.setText(clockwise ? R.string.cw : R.string.ccw);
        cwCcwIcon.setImageResource(clockwise ? R.drawable.cw : R.drawable.ccw);
    }

    /**
     * Replaces the base behaviour of popping the stack and does not consult isNavigationLocked.
     */
    @Override
    public void onShown() {
        // Navigate to the Panorama screen
        navigateTo(new PanoramaFragment());
    }

    /**
     * Only takes effect through the selectTab call in onCreateView, so call it before the view is
     * created; it does not save the current input or restyle the tabs.
     */
    public void setCurrentTab(int tab) {
        currentTab = tab;
    }
}
