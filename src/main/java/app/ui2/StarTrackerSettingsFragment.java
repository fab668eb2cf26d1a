/*
 * Lets the user edit three star-tracker settings (exposure in milliseconds, hemisphere, and angle
 * of view). The values are held in fields loaded from the app's settings store when the view is
 * built and written back only when save is pressed. Three top tabs pick the mode (1, 2 or 3), and
 * selectMode rewires one shared bottom control: a value text, a keypad input bound to it, and
 * hold-to-repeat decrease and increase buttons. Edits flow from the value text into the fields
 * through readInput, and refreshValues mirrors the fields into the tab summaries. Saving opens a
 * new StarTrackerFragment; static helpers turn tracking modes into labels.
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

import app.capture.StarTrackerFragment;

import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.MyTextView;

import app.analytics.Analytics;

public class StarTrackerSettingsFragment extends BaseFragment {
    // value holders
    private Integer exposureMillis;
    private Boolean northernHemisphere;
    private Integer angleOfView;
    /**
     * Mode picks both the highlighted tab and what the bottom control edits: 1 exposure, 2
     * hemisphere, 3 angle of view. It starts on exposure unless setMode changes it before the view
     * is built.
     */
    private int mode = 1;

    // increase / decrease
    private boolean incrementing = false;
    private boolean decrementing = false;
    /**
     * Shared by both buttons: it is reset to 100 ms on every press and shrunk by adjustValue on
     * each step, so a held button speeds up.
     */
    private long repeatDelay;

    // runnables for repeat increase / decrease click
    private final Runnable incrementRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked only to decide on reposting, and the step is applied either way.
            // After release, one pending run still changes the value but does not repost, so a tap
            // shorter than the first 100 ms delay still gives exactly one step.
            if(incrementing) {
                handler.postDelayed(incrementRunnable, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
            }
            adjustValue(true);
        }
    };
    private final Runnable decrementRunnable = new Runnable() {
        @Override
        public void run() {
            // Mirrors incrementRunnable: it reposts while the button is held, then steps down
            // once.
            if(decrementing) {
                handler.postDelayed(decrementRunnable, Math.max(repeatDelay, MIN_REPEAT_DELAY_MILLIS));
            }
            adjustValue(false);
        }
    };

    // keyboard input updated
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs after keypad input and on each hemisphere toggle. readInput pulls the typed
            // value into the field for mode 1 or 3. Mode 2 rewrites the bottom text here because
            // readInput does not handle the hemisphere.
            readInput();
            refreshValues();
            if(mode == 2) { // tab hemisphere
                valueText.setText(getString(northernHemisphere ? R.string.northern : R.string.southern));
            }
        }
    };

    // top tab views
    private TextView tabExposureTitle;
    private TextView tabHemisphereTitle;
    private TextView tabAngleTitle;
    private TextView exposureValue;
    private TextView hemisphereValue;
    private TextView angleValue;

    // bottom menu views
    private ImageView decreaseButton;
    private ImageView increaseButton;
    private MyTextView valueText;
    private EditText inputField;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHeaderTitle(getString(R.string.star_tracker).toUpperCase());
        showBackHeader();
        showHeader();

        // load saved settings
        exposureMillis = getApp().settingsStore.getInt("STAR_TRACKER_EXPOSURE_MILLIS", 250);
        // Defaults apply when nothing has been saved yet: 250 ms exposure, northern hemisphere,
        // angle 90.
        northernHemisphere = getApp().settingsStore.getBoolean("STAR_TRACKER_IS_NORTHERN_HEMISPHERE", true);
        angleOfView = getApp().settingsStore.getInt("STAR_TRACKER_ANGLE_OF_VIEW", 90);
        View rootView = inflater.inflate(R.layout.fragment_star_tracker_settings, container, false);
        AnalyticsHelper.logScreenView("FragmentStarTrackerSetting");

        // get top tab views
        View tab1 = rootView.findViewById(R.id.tab1);
        View tab2 = rootView.findViewById(R.id.tab2);
        View tab3 = rootView.findViewById(R.id.tab3);
        // Each tab layout reuses the same title and content ids, so these lookups are scoped to
        // the tab view rather than the root.
        tabExposureTitle = tab1.findViewById(R.id.title);
        tabHemisphereTitle = tab2.findViewById(R.id.title);
        tabAngleTitle = tab3.findViewById(R.id.title);
        exposureValue = tab1.findViewById(R.id.content);
        hemisphereValue = tab2.findViewById(R.id.content);
        angleValue = tab3.findViewById(R.id.content);
        Button btn_save = rootView.findViewById(R.id.btn_save);

        // set title text
        tabExposureTitle.setText(getString(R.string.exposure));
        tabHemisphereTitle.setText(getString(R.string.hemisphere));
        tabAngleTitle.setText(getString(R.string.angle_of_view));

        // set top tab listeners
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

        // bottom menu views
        View rlDecinc = rootView.findViewById(R.id.rl_decinc);
        decreaseButton = rlDecinc.findViewById(R.id.iw_decrease);
        increaseButton = rlDecinc.findViewById(R.id.iw_increase);
        valueText = rlDecinc.findViewById(R.id.mtv_1);
        inputField = rlDecinc.findViewById(R.id.et_my);

        // decrease click listener
        decreaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the gesture from ACTION_DOWN on, so the matching
                // ACTION_UP or ACTION_CANCEL also reaches this listener and clears the flag.
                // performClick is called for every touch event.
                v.performClick();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    decrementing = true;
                    repeatDelay = 100;
                    // The first step comes 100 ms after touch down, not at once.
                    handler.postDelayed(decrementRunnable, repeatDelay);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    decrementing = false;
                }
                return true;
            }
        });

        // increase click listener
        increaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    incrementing = true;
                    repeatDelay = 100;
                    handler.postDelayed(incrementRunnable, repeatDelay);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    incrementing = false;
                }
                return true;

            }
        });

        // save click listener -> proceed to tracker screen
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // readInput comes first, so a value typed on the keypad but not yet picked up by a
                // tab change is included in what is saved.
                readInput();
                getApp().settingsStore.setInt("STAR_TRACKER_EXPOSURE_MILLIS", exposureMillis);
                getApp().settingsStore.setBoolean("STAR_TRACKER_IS_NORTHERN_HEMISPHERE", northernHemisphere);
                getApp().settingsStore.setInt("STAR_TRACKER_ANGLE_OF_VIEW", angleOfView);
                // onShown serves here as the navigation step after saving.
                onShown();
            }
        });

        selectMode(mode);
        refreshValues();
        return rootView;
    }

    // change mode of bottom menu
    private void selectMode(int mode) {
        UiUtils.hideKeyboard(getMainActivity());
        // readInput runs before this.mode is updated, so the bottom text is parsed under the tab
        // being left and stored in that tab's field.
        readInput(); // read value when changing mode

        this.mode = mode;
        resetTabColors();
        inputField.setVisibility(View.GONE); // hide bottom keyboard input
        // Dropping the listener keeps the hemisphere toggle from staying active on the exposure or
        // angle tabs, which share this text view.
        valueText.setOnClickListener(null); // remove all listener from bottom menu text view
        valueText.setClickable(false);
        decreaseButton.setVisibility(View.GONE);
        increaseButton.setVisibility(View.GONE);

        if(mode == 1) { // exposure
            inputField.setVisibility(View.VISIBLE);
            tabExposureTitle.setTextColor(Color.WHITE);
            exposureValue.setTextColor(Color.WHITE);
            decreaseButton.setVisibility(View.VISIBLE); // show decrease/increase
            increaseButton.setVisibility(View.VISIBLE);
            AppUtils.bindKeypadInput(inputField, valueText, 2, updateRunnable);
            // The bottom control shows the full timecode, while the tab summary uses the short
            // form from refreshValues.
            valueText.setText(TimeUtils.formatTimecode(exposureMillis));
        } else if(mode == 2) { // hemisphere
            tabHemisphereTitle.setTextColor(Color.WHITE);
            hemisphereValue.setTextColor(Color.WHITE);
            valueText.setText(getString(northernHemisphere ? R.string.northern : R.string.southern));
            valueText.setClickable(true);
            valueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.INSTANCE.setPending(true);
                    northernHemisphere = !northernHemisphere; // toggle
                    // The toggle changes the field directly, since readInput ignores mode 2, and
                    // updateRunnable then redraws both the bottom label and the tab summary.
                    updateRunnable.run();
                }
            });
        } else if(mode == 3) { // angle of view
            inputField.setVisibility(View.VISIBLE);
            tabAngleTitle.setTextColor(Color.WHITE);
            angleValue.setTextColor(Color.WHITE);
            decreaseButton.setVisibility(View.VISIBLE); // show decrease/increase
            increaseButton.setVisibility(View.VISIBLE);
            AppUtils.bindKeypadInput(inputField, valueText, 1, updateRunnable);
            valueText.setText(getString(R.string._empty_, ""+angleOfView));
        }
    }

    private void resetTabColors() {
        tabExposureTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        tabHemisphereTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        tabAngleTitle.setTextColor(getResources().getColor(R.color.tab_gray));
        exposureValue.setTextColor(getResources().getColor(R.color.tab_gray));
        hemisphereValue.setTextColor(getResources().getColor(R.color.tab_gray));
        angleValue.setTextColor(getResources().getColor(R.color.tab_gray));
    }

    /**
     * Applies one step for the current mode and clamps the result. Exposure moves by 500 ms with a
     * floor of 0 and no ceiling: from 250, one decrease gives -250, which is clamped to 0. Angle
     * moves by 1 within 0 to 360: from 360, an increase gives 361, which is clamped to 360. In
     * mode 2 nothing changes apart from the tab refresh.
     */
    private void adjustValue(boolean increase) {
        if(mode == 1) {
            // The long delay times the float truncates toward zero: 100, 95, 90, 85 ms. Held long
            // enough, it reaches 0, and the repeats then come every 20 ms.
            repeatDelay *= 0.95f; // inc/dec repeat delay picks up speed
            exposureMillis += (increase ? 500 : -500);
            if(exposureMillis < 0) {
                exposureMillis = 0;
            }
            valueText.setText(TimeUtils.formatTimecode(exposureMillis));
        } else if(mode == 3) {
            // Angle speeds up faster: 100, 70, 49, 34 ms, and 20 from about the sixth step.
            repeatDelay *= 0.7f; // inc/dec repeat delay picks up speed
            angleOfView += (increase ? 1 : -1);
            if(angleOfView < 0) {
                angleOfView = 0;
            }
            if(angleOfView > 360) {
                angleOfView = 360;
            }
            valueText.setText(getString(R.string._empty_, ""+angleOfView));
        }
        refreshValues();
    }

    // only updates top tab values
    private void refreshValues() {
        // All three summaries are rewritten from the fields together, whatever tab is selected.
        exposureValue.setText(TimeUtils.formatShortTimecode(exposureMillis));
        hemisphereValue.setText(getString(northernHemisphere ? R.string.northern : R.string.southern));
        angleValue.setText(getString(R.string._empty_, ""+angleOfView));
    }

    // reads from bottom input view and assigns to general values
    private void readInput() {
        // Empty text leaves the fields as they are. Exposure text is parsed as a timestamp back
        // into milliseconds and cast to int. Angle text is parsed as a plain integer, without the
        // 0 to 360 clamp that adjustValue applies.
        String input = valueText.getText().toString();
        if(!input.isEmpty()) {
            if(mode == 1) {
                exposureMillis = (int) TimeUtils.parseTimestamp(input);
            } else if(mode == 3) {
                angleOfView = Integer.parseInt(input);
            }
        }
    }

    @Override
    public void onShown() {
        // A fresh fragment is created on each call, with firstRun set to false before navigating.
        StarTrackerFragment starTrackerFragment = new StarTrackerFragment();
        starTrackerFragment.firstRun = false;
        navigateTo(starTrackerFragment);
    }

    public void setMode(int mode) {
        // Only stores the tab. The UI follows it at the next onCreateView, which calls
        // selectMode(mode).
        this.mode = mode;
    }

    public static String trackingModeForIndex(int index) {
        // The index is an ordinal into TrackingMode.values(), so a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        return trackingModeLabel(StarTrackerFragment.TrackingMode.values()[index]);
    }
    public static String trackingModeLabel(StarTrackerFragment.TrackingMode mode) {
        // Labels come from the main activity's resources, so this static helper works without a
        // fragment instance. The four listed modes map to array positions 0 to 3; for example,
        // LUNAR_TRACKING gives the third entry. Any other mode, or null, returns an empty string.
        String[] trackingModeArray = MyApp.getInstance().mainActivity.getResources().getStringArray(R.array.tracking_mode_array);
        if (mode == StarTrackerFragment.TrackingMode.CELESTIAL_TRACKING) {
            return trackingModeArray[0];
        } else if (mode == StarTrackerFragment.TrackingMode.ONETWO_OF_CELESTIAL_TRACKING) {
            return trackingModeArray[1];
        } else if (mode == StarTrackerFragment.TrackingMode.LUNAR_TRACKING) {
            return trackingModeArray[2];
        } else if (mode == StarTrackerFragment.TrackingMode.SOLAR_TRACKING) {
            return trackingModeArray[3];
        }
        return "";
    }
}
