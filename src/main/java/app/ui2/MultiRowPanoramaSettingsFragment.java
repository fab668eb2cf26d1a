/*
 * Edits six multi-row panorama settings on one screen: vertical and horizontal angle of view,
 * exposure, frame delay, overlap and focal point. onCreateView loads them from settingsStore, and
 * the save button writes them back. Tapping a tab row selects it, and the shared value box with
 * its minus and plus buttons then edits that tab's working copy. Keypad input reaches the fields
 * through readInputValue, while holding a button runs a runnable on handler that reposts itself
 * and steps the value faster the longer it is held; refreshContents redraws every summary row
 * after each change.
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

import app.capture.MultiRowPanoramaFragment;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.TimeUtils;
import app.ui.UiUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyTextView;

public class MultiRowPanoramaSettingsFragment extends BaseFragment {
    private ImageView decreaseButton;
    private ImageView increaseButton;
    /**
     * Working copies of the settings, null until onCreateView loads them. The angles, overlap and
     * focal point step by 1, while exposureMillis and frameDelay are milliseconds shown as
     * timecodes.
     */
    private Integer angleOfViewVertical;
    private Integer angleOfViewHorizontal;
    private Integer exposureMillis;
    private Integer frameDelay;
    private Integer overlap;
    private Integer focalPoint;
    private TextView verticalTitle, horizontalTitle, exposureTitle, delayTitle, overlapTitle, focalPointTitle;
    private TextView verticalContent, horizontalContent, exposureContent, delayContent, overlapContent, focalPointContent;
    private MyTextView valueText;
    private EditText valueEdit;
    /**
     * Which field the value box edits: 1 vertical, 2 horizontal, 3 exposure, 4 delay, 5 overlap, 6
     * focal point. adjustValue and readInputValue change nothing for any other number.
     */
    private int selectedTab = 1;
    private boolean increasing = false, decreasing = false;
    /**
     * Current hold-repeat interval in milliseconds, shared by both repeat loops; each touch-down
     * resets it to 100 and every step shrinks it.
     */
    private long repeatDelay;
    /**
     * Set from the app's setup type; while false, the vertical tab is hidden and its angle is
     * forced to 0.
     */
    boolean panTiltEnabled;

    private final Runnable increaseRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposting before the step keeps the loop going only while the finger is down. The
            // run queued at touch-down still steps once after release, so a short tap gives
            // exactly one step. Trace for an angle tab: the first run reposts with 100 and shrinks
            // the delay to 70; the next runs repost with 70, then 49, then 34, then 23, never
            // below MIN_REPEAT_DELAY_MILLIS.
            if (increasing) {
                handler.postDelayed(increaseRunnable, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
            }
            adjustValue(true);
        }
    };

    private final Runnable decreaseRunnable = new Runnable() {
        @Override
        public void run() {
            // Same loop as increaseRunnable, but it steps the value down.
            if (decreasing) {
                handler.postDelayed(decreaseRunnable, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
            }
            adjustValue(false);
        }
    };

    /**
     * Given to the keypad binding in selectTab, so a typed value is parsed into the selected field
     * and the summaries are redrawn.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            readInputValue();
            refreshContents();
        }
    };

    /**
     * Leaves this screen for the capture screen; the save button calls this after storing the
     * values.
     */
    @Override
    public void onShown() {
        navigateTo(new MultiRowPanoramaFragment());
    }

    /**
     * Only reaches the UI when onCreateView later calls selectTab. Once the view exists, it just
     * changes which field adjustValue and readInputValue touch, without redrawing anything.
     */
    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    private void selectTab(int index) {
        UiUtils.hideKeyboard(getMainActivity());
        // Commits the box text into the previously selected field before selectedTab changes; in
        // the reverse order, the old tab's text would be parsed into the new tab's field.
        readInputValue();
        selectedTab = index;
        // Starts with every tab gray and every editing control hidden, so an index outside 1 to 6
        // leaves nothing editable.
        resetTabColors();
        valueEdit.setVisibility(View.GONE);
        valueText.setOnClickListener(null);
        valueText.setClickable(false);
        decreaseButton.setVisibility(View.GONE);
        increaseButton.setVisibility(View.GONE);

        if (index == 1) {
            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            verticalTitle.setTextColor(Color.WHITE);
            verticalContent.setTextColor(Color.WHITE);
            // Tabs 1, 2, 5 and 6 bind the keypad with 1 and show the plain number; tabs 3 and 4
            // bind it with 2 and show a full timecode.
            AppUtils.bindKeypadInput(valueEdit, valueText, 1, refreshRunnable);
            valueText.setText(getString(R.string._empty_, angleOfViewVertical + ""));
        } else if (index == 2) {
            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            horizontalTitle.setTextColor(Color.WHITE);
            horizontalContent.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(valueEdit, valueText, 1, refreshRunnable);
            valueText.setText(getString(R.string._empty_, angleOfViewHorizontal + ""));
        } else if (index == 3) {
            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            exposureTitle.setTextColor(Color.WHITE);
            exposureContent.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(valueEdit, valueText, 2, refreshRunnable);
            valueText.setText(TimeUtils.formatTimecode(exposureMillis));
        } else if (index == 4) {
            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            delayTitle.setTextColor(Color.WHITE);
            delayContent.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(valueEdit, valueText, 2, refreshRunnable);
            valueText.setText(TimeUtils.formatTimecode(frameDelay));
        } else if (index == 5) {
            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            overlapTitle.setTextColor(Color.WHITE);
            overlapContent.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(valueEdit, valueText, 1, refreshRunnable);
            valueText.setText(getString(R.string._empty_, overlap + ""));
        } else if (index == 6) {
            valueEdit.setVisibility(View.VISIBLE);
            decreaseButton.setVisibility(View.VISIBLE);
            increaseButton.setVisibility(View.VISIBLE);
            focalPointTitle.setTextColor(Color.WHITE);
            focalPointContent.setTextColor(Color.WHITE);
            AppUtils.bindKeypadInput(valueEdit, valueText, 1, refreshRunnable);
            valueText.setText(getString(R.string._empty_, focalPoint + ""));
        }
    }

    private void resetTabColors() {
        verticalTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        horizontalTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        exposureTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        delayTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        overlapTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        focalPointTitle.setTextColor(getResources().getColor(R.color.tab_gray));

        verticalContent.setTextColor(getResources().getColor(R.color.tab_gray));
        horizontalContent.setTextColor(getResources().getColor(R.color.tab_gray));
        exposureContent.setTextColor(getResources().getColor(R.color.tab_gray));
        delayContent.setTextColor(getResources().getColor(R.color.tab_gray));
        overlapContent.setTextColor(getResources().getColor(R.color.tab_gray));
        focalPointContent.setTextColor(getResources().getColor(R.color.tab_gray));
    }

    /**
     * Steps the selected field by one unit, clamps it at zero with no upper bound, and shows the
     * new value. The repeat delay shrinks by 0.7 for the count tabs and by 0.95 for the time tabs,
     * so there 100 ms becomes 95, then 90, then 85. Example: exposure 250 stepped down gives -250,
     * which is clamped to 0.
     */
    private void adjustValue(boolean increase) {
        if (selectedTab == 1) {
            repeatDelay *= 0.7f;
            angleOfViewVertical += increase ? 1 : -1;
            if (angleOfViewVertical < 0) angleOfViewVertical = 0;
            valueText.setText(getString(R.string._empty_, angleOfViewVertical + ""));
        }
        else if (selectedTab == 2) {
            repeatDelay *= 0.7f;
            angleOfViewHorizontal += increase ? 1 : -1;
            if (angleOfViewHorizontal < 0) angleOfViewHorizontal = 0;
            valueText.setText(getString(R.string._empty_, angleOfViewHorizontal + ""));
        }
        else if (selectedTab == 3) {
            repeatDelay *= 0.95f;
            exposureMillis += increase ? 500 : -500;
            if (exposureMillis < 0) exposureMillis = 0;
            valueText.setText(TimeUtils.formatTimecode(exposureMillis));
        }
        else if (selectedTab == 4) {
            repeatDelay *= 0.95f;
            frameDelay += increase ? 500 : -500;
            if (frameDelay < 0) frameDelay = 0;
            valueText.setText(TimeUtils.formatTimecode(frameDelay));
        }
        else if (selectedTab == 5) {
            repeatDelay *= 0.7f;
            overlap += increase ? 1 : -1;
            if (overlap < 0) overlap = 0;
            valueText.setText(getString(R.string._empty_, overlap + ""));
        }
        else if (selectedTab == 6) {
            repeatDelay *= 0.7f;
            focalPoint += increase ? 1 : -1;
            if (focalPoint < 0) focalPoint = 0;
            valueText.setText(getString(R.string._empty_, focalPoint + ""));
        }

        // The summary rows are redrawn after every step so that they track the value box.
        refreshContents();
    }

    /**
     * Summary rows use the short timecode form, while the value box uses the full one.
     */
    private void refreshContents() {
        verticalContent.setText(getString(R.string._empty_, angleOfViewVertical + ""));
        horizontalContent.setText(getString(R.string._empty_, angleOfViewHorizontal + ""));
        exposureContent.setText(TimeUtils.formatShortTimecode(exposureMillis));
        delayContent.setText(TimeUtils.formatShortTimecode(frameDelay));
        overlapContent.setText(getString(R.string._empty_, overlap + ""));
        focalPointContent.setText(getString(R.string._empty_, focalPoint + ""));
    }

    /**
     * Parses the value box text, not the edit field, into the selected field; empty text leaves
     * the field unchanged. The count tabs use Integer.parseInt, which throws NumberFormatException
     * unless the text is a plain integer. The time tabs use TimeUtils.parseTimestamp, and the
     * result is narrowed to int.
     */
    private void readInputValue() {
        String value = valueText.getText().toString();
        if (!value.isEmpty()) {
            if (selectedTab == 1) {
                angleOfViewVertical = Integer.parseInt(value);
            }
            else if (selectedTab == 2) {
                angleOfViewHorizontal = Integer.parseInt(value);
            }
            else if (selectedTab == 3) {
                exposureMillis = (int) TimeUtils.parseTimestamp(value);
            }
            else if (selectedTab == 4) {
                frameDelay = (int) TimeUtils.parseTimestamp(value);
            }
            else if (selectedTab == 5) {
                overlap = Integer.parseInt(value);
            }
            else if (selectedTab == 6) {
                focalPoint = Integer.parseInt(value);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHeaderTitle(getString(R.string.multi_row_panorama_settings).toUpperCase());
        AnalyticsHelper.logScreenView("FragmentMultiRowPanoramaSettings");
        showBackHeader();

        // A setup type other than PAN or PAN_TILT leaves panTiltEnabled as it was, which is false
        // on a new instance.
        if(getApp().getSetupType() == CapsuleCommands.MotionAxis.PAN){
            panTiltEnabled = false;
        }
        else if(getApp().getSetupType() == CapsuleCommands.MotionAxis.PAN_TILT){
            panTiltEnabled = true;
        }

        showHeader();

        // Loads the stored values, falling back to 90, 90, 250 ms, 3000 ms, 50 and 100 when a key
        // is absent.
        angleOfViewVertical = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", 90);
        angleOfViewHorizontal = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL", 90);
        exposureMillis = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS", 250);
        frameDelay = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FRAME_DELAY", 3000);
        overlap = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_OVERLAP", 50);
        focalPoint = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FOCAL_POİNT", 100);

        final View view = inflater.inflate(R.layout.fragment_multi_row_panorama_settings, container, false);

        View tab1 = view.findViewById(R.id.tab1);
        View tab2 = view.findViewById(R.id.tab2);
        View tab3 = view.findViewById(R.id.tab3);
        View tab4 = view.findViewById(R.id.tab4);
        View tab5 = view.findViewById(R.id.tab5);
        View tab6 = view.findViewById(R.id.tab6);

        verticalTitle = tab1.findViewById(R.id.title);
        horizontalTitle = tab2.findViewById(R.id.title);
        exposureTitle = tab3.findViewById(R.id.title);
        delayTitle = tab4.findViewById(R.id.title);
        overlapTitle = tab5.findViewById(R.id.title);
        focalPointTitle = tab6.findViewById(R.id.title);

        verticalContent = tab1.findViewById(R.id.content);
        horizontalContent = tab2.findViewById(R.id.content);
        exposureContent = tab3.findViewById(R.id.content);
        delayContent = tab4.findViewById(R.id.content);
        overlapContent = tab5.findViewById(R.id.content);
        focalPointContent = tab6.findViewById(R.id.content);

        Button saveButton = view.findViewById(R.id.btn_save);

        verticalTitle.setText("V");
        horizontalTitle.setText("H");
        exposureTitle.setText("Exposure");
        delayTitle.setText("Delay");
        overlapTitle.setText("Overlap");
        focalPointTitle.setText("Focal Point");

        // Set OnClickListener for tabs
        if(!panTiltEnabled){
            // Without tilt, the vertical tab is hidden and 0 is written to the store at once, even
            // if the user never saves.
            tab1.setVisibility(View.GONE);
            getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", 0);
            angleOfViewVertical = 0;
        }
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
            }
        });
        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(3);
            }
        });
        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(4);
            }
        });
        tab5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(5);
            }
        });
        tab6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(6);
            }
        });

        // Set up increase and decrease buttons
        View rlDecinc = view.findViewById(R.id.rl_decinc);
        decreaseButton = rlDecinc.findViewById(R.id.iw_decrease);
        increaseButton = rlDecinc.findViewById(R.id.iw_increase);
        valueText = rlDecinc.findViewById(R.id.mtv_1);
        valueEdit = rlDecinc.findViewById(R.id.et_my);

        increaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // performClick runs on every touch event, moves included. Returning true consumes
                // the whole gesture, so this listener also receives the up or cancel event that
                // stops the loop.
                v.performClick();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    increasing = true;
                    // Each touch-down restarts the interval at 100 ms and queues the first step,
                    // so even a press shorter than that changes the value once.
                    repeatDelay = 100;
                    handler.postDelayed(increaseRunnable, repeatDelay);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    increasing = false;
                }
                return true;
            }
        });

        decreaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Mirror of the increase handler, driving decreaseRunnable.
                v.performClick();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    decreasing = true;
                    repeatDelay = 100;
                    handler.postDelayed(decreaseRunnable, repeatDelay);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    decreasing = false;
                }
                return true;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the box first, so a typed value that the keypad has not yet committed is
                // included in the save.
                readInputValue();
                // A frame delay of zero is refused with a message and nothing is stored; the other
                // fields may still be saved as 0.
                if (frameDelay <= 0) {
                    showFormattedMessageRes(R.string.x_least_x, getString(R.string.fps), "1");
                    return;
                }

                // All six keys are written together, and then onShown leaves the screen.
                getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", angleOfViewVertical);
                getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL", angleOfViewHorizontal);
                getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS", exposureMillis);
                getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_FRAME_DELAY", frameDelay);
                getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_OVERLAP", overlap);
                getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_FOCAL_POİNT", focalPoint);

                onShown();
            }
        });

        // This runs with whatever tab setSelectedTab chose before the view was created, or tab 1
        // by default; while the vertical tab is hidden, tab 1 opens the horizontal one instead.
        selectTab(!panTiltEnabled && selectedTab == 1 ? 2 : selectedTab);
        // Fills every summary row, because selectTab only sets the value box.
        refreshContents();
        return view;
    }
}
