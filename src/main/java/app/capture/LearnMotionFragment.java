/*
 * Guides the user through recording a start and an end position for the pan, tilt and slide
 * motors, then stores the resulting angle or slide length and direction under the settings keys of
 * the capture mode set with setModeClass. Two joysticks send manual-move and stop commands, while
 * onResponseReceived collects current-step replies and job-progress notifications and updates the
 * on-screen distance readouts. Each OK tap moves a three-state flow forward: the first requests
 * the start steps, the next requests the end steps, and once every connected device has reported a
 * nonzero end, confirmFirstPosition offers to return to the start and save. The joystick listeners
 * and the response handler share the last-power fields, which decide whether a progress
 * notification triggers a stop. Saving and cancelling both leave through onShown, which opens the
 * screen of the selected mode.
 */
package app.capture;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import app.ui.UiUtils;

import app.ble.CapsuleBleDevice;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.JoystickDPad;
import com.telvotro.capsule360.util.PacketBuilder;

import app.ui.AnalyticsHelper;
import app.analytics.AnalyticsEvent;
import app.ui2.BaseFragment;
import app.ui2.FreeModeFragment;

public class LearnMotionFragment extends BaseFragment {
    private static final String TAG = LearnMotionFragment.class.getSimpleName();
    private TextView headerView = null;
    private TextView panInfoView = null;
    private TextView tiltInfoView = null;
    private TextView slideInfoView = null;

    /**
     * Passed as the last argument of every manual-move command from both joysticks; nothing in
     * this class changes it.
     */
    private byte speed = 1;

    /**
     * The three states are plain ints compared with ==; advanceLearnStep moves state from start to
     * end to done, and only resetLearn sets it back to start.
     */
    private int stateStart = 0;
    private int stateEnd = 1;
    private int stateDone = 2;
    private int state = stateStart;

    /**
     * Filled by current-step replies with index 1, 2 and 3; they stay 0 until then and are also
     * the baseline the progress readouts measure from.
     */
    private int panStart;
    private int tiltStart;
    private int slideStart;

    /**
     * Filled by current-step replies with index 4, 5 and 6; in the done state a 0 here counts as
     * not yet reported, so the confirmation waits for it.
     */
    private int panEnd;
    private int tiltEnd;
    private int slideEnd;

    /**
     * Written by the joystick listeners and read by onResponseReceived; a value of 0 marks that
     * axis as idle, which makes each of its progress notifications send a stop command.
     */
    private int lastPanPower;
    private int lastTiltPower;
    private int lastSlidePower;

    /**
     * Chooses both the settings keys saveMotionSettings writes and the screen onShown opens; if it
     * matches none of the classes listed in saveMotionSettings, nothing is stored.
     */
    private Class modeClass;

    /**
     * Converts the step difference to an angle value.
     */
    private int stepsToAngle(int start, int end) {
        // The factor equals 1/1280 and the cast truncates: a difference of 38400 steps gives 30,
        // and any difference below 1280 gives 0. The sign is dropped, so callers work out
        // direction separately.
        int diff = Math.abs(start - end);

        return (int) (diff * 0.00078125f);
    }

    /**
     * Converts the step difference to a slide length; the factor depends on the slider model.
     */
    private int stepsToCm(int start, int end) {
        int diff = Math.abs(start - end);
        // With no slide device the second factor applies. For a difference of 100000 steps the
        // first branch gives 11 and the second 8. The progress readout in onResponseReceived uses
        // factors ten times these and labels the result in millimetres.
        if (getApp().slideDevice != null && getApp().slideDevice.getName().startsWith("CAPSULESLIDERV2")) {
            return (int) (diff * 0.000114182694f);
        } else {
            return (int) (diff * 0.000086600000f);
        }
    }

    /**
     * Runs on every OK tap. The index built into each current-step request (1 to 3 for start, 4 to
     * 6 for end) comes back in the reply, which is how onResponseReceived tells which axis and
     * which position a step belongs to.
     */
    private void advanceLearnStep() {
        if (state == stateStart) {
            state = stateEnd;
            AnalyticsHelper.logEvent(AnalyticsEvent.REMOTE_CONTROLLER);
            headerView.setText("SET YOUR END POSITION");
            // Only axes in the setup type are asked, so a start field for an absent axis keeps the
            // 0 set by resetLearn.
            if (getApp().getSetupType().hasPan()) {
                sendCommand(getApp().panDevice, CapsuleCommands.buildCurrentStepCommand(1));
            }
            if (getApp().getSetupType().hasTilt()) {
                sendCommand(getApp().tiltDevice, CapsuleCommands.buildCurrentStepCommand(2));
            }
            if (getApp().getSetupType().hasSlide()) {
                sendCommand(getApp().slideDevice, CapsuleCommands.buildCurrentStepCommand(3));
            }
        } else {
            //reset end step
            panEnd = 0;
            tiltEnd = 0;
            slideEnd = 0;
            // The ends are cleared before the requests go out so that onResponseReceived waits for fresh
            // values. The state becomes done before any reply arrives, and another OK tap in that
            // state repeats the end requests.
            state = stateDone;
            if (getApp().getSetupType().hasPan()) {
                sendCommand(getApp().panDevice, CapsuleCommands.buildCurrentStepCommand(4));
            }
            if (getApp().getSetupType().hasTilt()) {
                sendCommand(getApp().tiltDevice, CapsuleCommands.buildCurrentStepCommand(5));
            }
            if (getApp().getSetupType().hasSlide()) {
                sendCommand(getApp().slideDevice, CapsuleCommands.buildCurrentStepCommand(6));
            }
        }
    }

    /**
     * Called from onCreateView after the views are found and from the cancel button. The info
     * views are used without a null check, so it needs onCreateView to have assigned them first;
     * the header is only rewritten when leaving the end or done state.
     */
    private void resetLearn() {
        if (headerView != null && state != stateStart) {
            headerView.setText("SET YOUR START POSITION");
        }
        state = stateStart;
        panInfoView.setVisibility(View.GONE);
        tiltInfoView.setVisibility(View.GONE);
        slideInfoView.setVisibility(View.GONE);

        // Clearing both positions makes a later done-state check wait for fresh end replies
        // instead of reusing old ones.
        panStart = 0;
        tiltStart = 0;
        slideStart = 0;

        panEnd = 0;
        tiltEnd = 0;
        slideEnd = 0;
    }

    /**
     * Runs on the handler once every connected device has reported a nonzero end. The logged
     * values are the same angle, length and direction labels that saveMotionSettings later derives
     * per device.
     */
    private void confirmFirstPosition() {
        Log.e(TAG, "" + stepsToAngle(panStart, panEnd));
        Log.e(TAG, "" + stepsToAngle(tiltStart, tiltEnd));
        Log.e(TAG, "" + stepsToCm(slideStart, slideEnd));
        Log.e(TAG, "" + getString(panEnd >= panStart ? R.string.cw : R.string.ccw));
        Log.e(TAG, "" + getString(tiltEnd >= tiltStart ? R.string.up : R.string.down));
        Log.e(TAG, "" + getString(slideEnd >= slideStart ? R.string.right : R.string.left));

        // The static start steps are written before the dialog appears, so they are set whatever
        // the user answers.
        CapsuleCommands.panStartStep = panStart;
        CapsuleCommands.tiltStartStep = tiltStart;
        CapsuleCommands.slideStartStep = slideStart;

        // The runnable handed to the dialog moves each connected device back to its recorded start
        // step and then saves, and saving ends by navigating away.
        UiUtils.showAlertDialog(getMainActivity(), "First Position", "Devices will set first position. Accept?", "YES", null, getString(R.string.cancel), new Runnable() {
            @Override
            public void run() {
                //send commands
                if (getApp().panDevice != null) {
                    // The presence check is on the device reference, not on getSetupType as
                    // when the steps were requested.
                    sendCommand(getApp().panDevice, CapsuleCommands.buildCapsuleMoveToStepCommand(panStart));
                }
                if (getApp().tiltDevice != null) {
                    sendCommand(getApp().tiltDevice, CapsuleCommands.buildCapsuleMoveToStepCommand(tiltStart));
                }
                if (getApp().slideDevice != null) {
                    sendCommand(getApp().slideDevice, CapsuleCommands.buildCapsuleMoveToStepCommand(slideStart));
                }
                //save to settings
                saveMotionSettings();
            }
        },null,null, true);
    }

    /**
     * Goes through every device from getDevices and picks the start and end of that device's axis.
     * A worked case: panStart 1000 and panEnd 39400 give a difference of 38400, angle 30 and isCw
     * true.
     */
    private void saveMotionSettings() {
        List<CapsuleBleDevice> devices = getApp().getDevices();
        for (CapsuleBleDevice device : devices) {
            // An axis outside the three cases keeps start and end at 0, and the later axis switch
            // then writes nothing for it.
            int start = 0, end = 0;
            boolean isCw = false;
            switch (device.getUserData().getAxis()) {
                case PAN:
                    start = panStart;
                    end = panEnd;
                    break;
                case TILT:
                    start = tiltStart;
                    end = tiltEnd;
                    break;
                case SLIDE:
                    start = slideStart;
                    end = slideEnd;
                    break;
            }
            // Equal start and end count as clockwise, up or right; the same flag becomes IS_CW,
            // IS_UP or IS_RIGHT depending on the axis.
            if (end >= start) {
                isCw = true;
            }
            // Both values are computed for every axis, but pan and tilt only store the angle and
            // slide only stores the length.
            int angle = stepsToAngle(start, end);
            int lengthCM = stepsToCm(start, end);

            Log.i(TAG, "A: " + start + ", B: " + end + ", isCW: " + isCw + ", angle: " + angle + ", lengthCM: " + lengthCM);

            //save to specific mode
            if (modeClass == BasicTimelapseFragment.class) {
                switch (device.getUserData().getAxis()) {
                    case PAN:
                        getApp().settingsStore.setInt("BASIC_TIMELAPSE_PAN_ANGLE", angle);
                        getApp().settingsStore.setBoolean("BASIC_TIMELAPSE_PAN_IS_CW", isCw);
                        break;
                    case TILT:
                        getApp().settingsStore.setInt("BASIC_TIMELAPSE_TILT_ANGLE", angle);
                        getApp().settingsStore.setBoolean("BASIC_TIMELAPSE_TILT_IS_UP", isCw);
                        break;
                    case SLIDE:
                        getApp().settingsStore.setInt("BASIC_TIMELAPSE_SLIDE_LENGTH", lengthCM);
                        getApp().settingsStore.setBoolean("BASIC_TIMELAPSE_SLIDE_IS_RIGHT", isCw);
                        break;
                }

            } else if (modeClass == FocusStackingFragment.class) {
                switch (device.getUserData().getAxis()) {
                    case PAN:
                        getApp().settingsStore.setInt("FOCUS_STACKING_PAN_ANGLE", angle);
                        getApp().settingsStore.setBoolean("FOCUS_STACKING_PAN_IS_CW", isCw);
                        break;
                    case TILT:
                        getApp().settingsStore.setInt("FOCUS_STACKING_TILT_ANGLE", angle);
                        getApp().settingsStore.setBoolean("FOCUS_STACKING_TILT_IS_UP", isCw);
                        break;
                    case SLIDE:
                        getApp().settingsStore.setInt("FOCUS_STACKING_SLIDE_LENGTH", lengthCM);
                        getApp().settingsStore.setBoolean("FOCUS_STACKING_SLIDE_IS_RIGHT", isCw);
                        break;
                }
            } else if (modeClass == LongExposureTimelapseFragment.class) {
                switch (device.getUserData().getAxis()) {
                    case PAN:
                        getApp().settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_PAN_ANGLE", angle);
                        getApp().settingsStore.setBoolean("LONG_EXPOSURE_TIMELAPSE_PAN_IS_CW", isCw);
                        break;
                    case TILT:
                        getApp().settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_TILT_ANGLE", angle);
                        getApp().settingsStore.setBoolean("LONG_EXPOSURE_TIMELAPSE_TILT_IS_UP", isCw);
                        break;
                    case SLIDE:
                        getApp().settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_SLIDE_LENGTH", lengthCM);
                        getApp().settingsStore.setBoolean("LONG_EXPOSURE_TIMELAPSE_SLIDE_IS_RIGHT", isCw);
                        break;
                }
            } else if (modeClass == BulbRampingTimelapseFragment.class) {
                switch (device.getUserData().getAxis()) {
                    case PAN:
                        getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_PAN_ANGLE", angle);
                        getApp().settingsStore.setBoolean("BULB_RAMPING_TIMELAPSE_PAN_IS_CW", isCw);
                        break;
                    case TILT:
                        getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_TILT_ANGLE", angle);
                        getApp().settingsStore.setBoolean("BULB_RAMPING_TIMELAPSE_TILT_IS_UP", isCw);
                        break;
                    case SLIDE:
                        getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_SLIDE_LENGTH", lengthCM);
                        getApp().settingsStore.setBoolean("BULB_RAMPING_TIMELAPSE_SLIDE_IS_RIGHT", isCw);
                        break;
                }
            } else if (modeClass == IntervalRampingTimelapseFragment.class) {
                switch (device.getUserData().getAxis()) {
                    case PAN:
                        getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_PAN_ANGLE", angle);
                        getApp().settingsStore.setBoolean("INTERVAL_RAMPING_TIMELAPSE_PAN_IS_CW", isCw);
                        break;
                    case TILT:
                        getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_TILT_ANGLE", angle);
                        getApp().settingsStore.setBoolean("INTERVAL_RAMPING_TIMELAPSE_TILT_IS_UP", isCw);
                        break;
                    case SLIDE:
                        getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_SLIDE_LENGTH", lengthCM);
                        getApp().settingsStore.setBoolean("INTERVAL_RAMPING_TIMELAPSE_SLIDE_IS_RIGHT", isCw);
                        break;
                }
            } else if (modeClass == FragmentHdrTimeLapse.class) {
                switch (device.getUserData().getAxis()) {
                    case PAN:
                        getApp().settingsStore.setInt("HDR_TIMELAPSE_PAN_ANGLE", angle);
                        getApp().settingsStore.setBoolean("HDR_TIMELAPSE_PAN_IS_CW", isCw);
                        break;
                    case TILT:
                        getApp().settingsStore.setInt("HDR_TIMELAPSE_TILT_ANGLE", angle);
                        getApp().settingsStore.setBoolean("HDR_TIMELAPSE_TILT_IS_UP", isCw);
                        break;
                    case SLIDE:
                        getApp().settingsStore.setInt("HDR_TIMELAPSE_SLIDE_LENGTH", lengthCM);
                        getApp().settingsStore.setBoolean("HDR_TIMELAPSE_SLIDE_IS_RIGHT", isCw);
                        break;
                }
            } else if (modeClass == BasicVideoFragment.class) {
                switch (device.getUserData().getAxis()) {
                    case PAN:
                        getApp().settingsStore.setInt("BASIC_VIDEO_PAN_ANGLE", angle);
                        getApp().settingsStore.setBoolean("BASIC_VIDEO_PAN_IS_CW", isCw);
                        break;
                    case TILT:
                        getApp().settingsStore.setInt("BASIC_VIDEO_TILT_ANGLE", angle);
                        getApp().settingsStore.setBoolean("BASIC_VIDEO_TILT_IS_UP", isCw);
                        break;
                    case SLIDE:
                        getApp().settingsStore.setInt("BASIC_VIDEO_SLIDE_LENGTH", lengthCM);
                        getApp().settingsStore.setBoolean("BASIC_VIDEO_SLIDE_IS_RIGHT", isCw);
                        break;
                }
            }else if (modeClass == BasicTimelapseSmartphoneFragment.class) {
                switch (device.getUserData().getAxis()) {
                    case PAN:
                        getApp().settingsStore.setInt("BASIC_TIMELAPSE_PAN_ANGLE", angle);
                        getApp().settingsStore.setBoolean("BASIC_TIMELAPSE_PAN_IS_CW", isCw);
                        break;
                    case TILT:
                        getApp().settingsStore.setInt("BASIC_TIMELAPSE_TILT_ANGLE", angle);
                        getApp().settingsStore.setBoolean("BASIC_TIMELAPSE_TILT_IS_UP", isCw);
                        break;
                    case SLIDE:
                        getApp().settingsStore.setInt("BASIC_TIMELAPSE_SLIDE_LENGTH", lengthCM);
                        getApp().settingsStore.setBoolean("BASIC_TIMELAPSE_SLIDE_IS_RIGHT", isCw);
                        break;
                }
            }
            else if (modeClass == FreeModeFragment.class) {
                switch (device.getUserData().getAxis()) {
                    case PAN:
                        getApp().settingsStore.setInt("FREE_MODE_PAN_ANGLE", angle);
                        getApp().settingsStore.setBoolean("FREE_MODE_PAN_IS_CW", isCw);
                        break;
                    case TILT:
                        getApp().settingsStore.setInt("FREE_MODE_TILT_ANGLE", angle);
                        getApp().settingsStore.setBoolean("FREE_MODE_TILT_IS_UP", isCw);
                        break;
                    case SLIDE:
                        getApp().settingsStore.setInt("FREE_MODE_SLIDE_LENGTH", lengthCM);
                        getApp().settingsStore.setBoolean("FREE_MODE_SLIDE_IS_RIGHT", isCw);
                        break;
                }
            }
        }
        // Leaves for the mode screen right after the writes, so the saved values are in place
        // before that screen is built.
        onShown();
    }

    /**
     * Read by saveMotionSettings and onShown, so the caller sets it before the user can finish the
     * flow or cancel.
     */
    public void setModeClass(Class modeClass) {
        this.modeClass = modeClass;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        showBackHeader();
        setHeaderTitle(getString(R.string.remote_controlled_n_video).toUpperCase());
        showHeaderSetting();
        showHeader();

        View view = inflater.inflate(R.layout.fragment_remote_controlled_learn_motion, container, false);

        headerView = (TextView) view.findViewById(R.id.text_view_header);

        panInfoView = (TextView) view.findViewById(R.id.textViewPanInfo);
        tiltInfoView = (TextView) view.findViewById(R.id.textViewTiltInfo);
        slideInfoView = (TextView) view.findViewById(R.id.textViewSlideInfo);

        //prepare
        resetLearn();

        // Cancel clears the recorded steps and returns to the mode screen without saving anything.
        Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetLearn();
                onShown();
            }
        });
        Button okButton = (Button) view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceLearnStep();
            }
        });
        JoystickDPad joystick = (JoystickDPad) view.findViewById(R.id.joystickDPadPanTilt);
        joystick.setListener(new JoystickDPad.JoystickListener() {
            // Both counters grow on every call, whatever the direction, and decide when an
            // unchanged power is sent again.
            int panCount = 0;
            int tiltCount = 0;

            @Override
            public void onMove(int power, int direction) {
                panCount++;
                tiltCount++;
                Log.e("Remote test", "Angle Power " + power + "Direction " + direction);

                // A new power is sent at once; an unchanged one is resent every fifth call,
                // because the counter must exceed 4 after being reset to 0.
                if (lastPanPower != power || panCount > 4) {
                    panCount = 0;
                    // On release both this block and the tilt block see power 0, so each axis
                    // whose last power was nonzero gets its own stop.
                    if (power == 0) {
                        lastPanPower = power;
                        try {
                            // The sleep blocks the thread calling onMove for 100 ms; if it is
                            // interrupted, the stop is sent twice.
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            sendCommand(getApp().panDevice, CapsuleCommands.buildDefaultManualModeCommand());
                        }
                        sendCommand(getApp().panDevice, CapsuleCommands.buildDefaultManualModeCommand());
                    } else if (direction == 4 || direction == 3) {
                        // Zeroing the other axis's last power marks it idle, so onResponseReceived sends
                        // it a stop on each of its progress notifications while this axis moves.
                        lastTiltPower = 0;
                        lastPanPower = power;
                        sendCommand(getApp().panDevice, CapsuleCommands.buildManualModeCommandWithEasing(direction == 4, Math.abs(power), speed));
                    }
                }
                // Tilt resends an unchanged power every third call, since its counter only has to
                // exceed 2.
                if (lastTiltPower != power || tiltCount > 2) {
                    tiltCount = 0;
                    if (power == 0) {
                        lastTiltPower = power;
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            sendCommand(getApp().tiltDevice, CapsuleCommands.buildDefaultManualModeCommand());
                        }
                        sendCommand(getApp().tiltDevice, CapsuleCommands.buildDefaultManualModeCommand());
                    } else if (direction == 1 || direction == 2) {
                        lastPanPower = 0;
                        lastTiltPower = power;

                        sendCommand(getApp().tiltDevice, CapsuleCommands.buildManualModeCommandWithEasing(direction == 2, Math.abs(power), speed));
                    }
                }
            }
        }, 100);

        // The slider joystick keeps its own counter but shares lastSlidePower with
        // onResponseReceived.
        JoystickDPad shuttle = (JoystickDPad) view.findViewById(R.id.joystickDPadSlider);
        shuttle.disableHorizontal();
        shuttle.setListener(new JoystickDPad.JoystickListener() {
            int sliderCount = 0;

            @Override
            public void onMove(int power, int direction) {
                sliderCount++;
                // lastSlidePower is updated before the branch, so releasing sets it to 0 and the
                // stop is left to the SLIDE case of onResponseReceived.
                if (lastSlidePower != power || sliderCount > 2) {
                    sliderCount = 0;
                    lastSlidePower = power;
                    if (power == 0) {
                        // the stop runnable is only built here; the stop is sent on the next progress notification
                        Runnable sendStop = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    sendCommand(getApp().slideDevice, CapsuleCommands.buildDefaultManualModeCommand());
                                }
                                sendCommand(getApp().slideDevice, CapsuleCommands.buildDefaultManualModeCommand());
                            }
                        };
                    } else {
                        // Direction 4 is the true flag of the move command; any other
                        // nonzero-power direction moves the slider with that flag false.
                        sendCommand(getApp().slideDevice, CapsuleCommands.buildManualModeCommandWithEasing(direction == 4, Math.abs(power), speed));
                    }
                }
            }

        }, 100);

        // With neither pan nor tilt the joystick becomes invisible rather than gone, so the layout
        // keeps its space.
        if (getApp().getSetupType().hasPan() || getApp().getSetupType().hasTilt()) {
            //visible when either pan or tilt is connected.
            joystick.setVisibility(View.VISIBLE);
        } else {
            joystick.setVisibility(View.INVISIBLE);
        }

        // Without pan, disableVertical is called and the left and right arrows and labels are
        // hidden; the tilt check below does the same with disableHorizontal and the up and down
        // labels.
        if (!getApp().getSetupType().hasPan()) {
            //hide left/right if pan not connected.
            joystick.disableVertical();
            view.findViewById(R.id.left_arrow).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.text_view_left).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.right_arrow).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.text_view_right).setVisibility(View.INVISIBLE);
        }
        if (!getApp().getSetupType().hasTilt()) {
            //hide up/down if tilt not connected.
            joystick.disableHorizontal();
            view.findViewById(R.id.top_arrow).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.text_view_up).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.bottom_arrow).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.text_view_down).setVisibility(View.INVISIBLE);
        }
        // Without a slide device the shuttle and its arrows and labels are hidden, but its
        // listener stays attached.
        if (!getApp().getSetupType().hasSlide()) {
            shuttle.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.left_arrow_slider).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.text_view_left_slider).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.right_arrow_slider).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.text_view_right_slider).setVisibility(View.INVISIBLE);
        }

        return view;
    }

    //region Fragment Lifecycle Event and Its Callbacks
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the target screen from modeClass through CapsuleCommands.newInstanceForClass and
     * navigates there; both cancel and save end here.
     */
    @Override
    public void onShown() {
        //go back to the screen of the selected mode
        navigateTo(CapsuleCommands.newInstanceForClass(modeClass));
    }

    /**
     * Re-registers the base fragment's callbacks each time this screen is hidden.
     */
    @Override
    public void onHidden() {
        registerCallbacks();
    }
    //endregion

    String direction = "CW";

    /**
     * Handles three kinds of device message: current-step replies that fill the recorded
     * positions, progress notifications that update readouts and stop idle axes, and completion
     * notices that are only logged.
     */
    @Override
    public void onResponseReceived(CapsuleBleDevice device) {
        PacketBuilder.ResponseObject response = device.getUserData().responseDecoder;
        Log.e("responded", response.getCrn().toString());
        // The index number tags which request this reply answers; an unknown index is logged and
        // its step is not stored.
        if (response.getCrn() == PacketBuilder.Command.RESPONSE_GET_CURRENT_STEP) {
            long indexNum = response.getValue(PacketBuilder.Tag.INDEX_NUMBER);
            long step = response.getValue(PacketBuilder.Tag.STEP);
            if (indexNum == 1) {
                panStart = (int) step;
                // View changes go through the handler so they run on its thread instead of the
                // thread delivering this callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The readout shows 0 because the new start is the baseline later progress
                        // deltas are measured from.
                        panInfoView.setText("Pan" + ": " + 0);
                        panInfoView.setVisibility(View.VISIBLE);
                    }
                });
            } else if (indexNum == 2) {
                tiltStart = (int) step;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tiltInfoView.setText("Tilt" + ": " + 0);
                        tiltInfoView.setVisibility(View.VISIBLE);

                    }
                });
            } else if (indexNum == 3) {
                slideStart = (int) step;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        slideInfoView.setText("Slide" + ": " + 0);
                        slideInfoView.setVisibility(View.VISIBLE);

                    }
                });
            } else if (indexNum == 4) {
                //pan end
                panEnd = (int) step;
            } else if (indexNum == 5) {
                //tilt end
                tiltEnd = (int) step;
            } else if (indexNum == 6) {
                //slide end
                slideEnd = (int) step;
            } else {
                Log.e(TAG, "index: " + indexNum + " is not found!");
            }

            Log.e("responded", "last step " + step);
            // This check runs after every current-step reply, but only acts in the done state. It
            // uses device references, not the setup type, and treats any end still 0 as missing,
            // so confirmFirstPosition is posted only after all connected devices reply.
            if (state == stateDone) {
                if (getApp().panDevice != null && panEnd == 0) {
                    // Returning here also skips super.onResponseReceived for this response.
                    return;
                } else if (getApp().tiltDevice != null && tiltEnd == 0) {
                    return;
                } else if (getApp().slideDevice != null && slideEnd == 0) {
                    return;
                }
                //done
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        confirmFirstPosition();
                    }
                });

            }

        } else if (response.getCrn() == PacketBuilder.Command.NOTIFICATION_UPDATE_JOB_PROGRESS) {
            // The axis comes from the device that sent the notification, not from the message
            // itself.
            long step = response.getValue(PacketBuilder.Tag.STEP);
            switch (device.getUserData().getAxis()) {
                // A stop is sent on every pan notification while lastPanPower is 0, so an idle
                // axis is halted even if a move command is still running.
                case PAN:
                    if (lastPanPower == 0) {
                        //not moving
                        sendCommand(getApp().panDevice, CapsuleCommands.buildDefaultManualModeCommand());
                    }
                    // The delta is divided by 1280 and truncated: start 0 and step 25600 give -20,
                    // shown as 20 CW; a step below the start shows CCW.
                    int panDelta = (int) ((panStart - step) / 1280f);
                    direction = "CW";
                    if (panStart > step) {
                        direction = "CCW";
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            panInfoView.setText("Pan" + ": " + Math.abs(panDelta) + " " + direction);
                        }
                    });
                    break;
                case SLIDE:
                    if (lastSlidePower == 0) {
                        sendCommand(getApp().slideDevice, CapsuleCommands.buildDefaultManualModeCommand());
                    }
                    float slideDelta;
                    // The factor depends on the slider model. With start 0 and step 20000 on the
                    // second factor, 20000 times 0.000866 gives 17.32, shown as 1.73 cm.
                    if (getApp().slideDevice != null && getApp().slideDevice.getName().startsWith("CAPSULESLIDERV2")) {
                        slideDelta = Math.abs((slideStart - step) * 0.001141827f);

                    } else {
                        slideDelta = Math.abs((slideStart - step) * 0.000866f);
                    }
                    direction = "RIGHT";
                    if (slideStart > step) {
                        direction = "LEFT";
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Values above 10 are divided by 10 and shown in cm with two decimals;
                            // 4.33 stays as 4.33 mm.
                            String length = slideDelta > 10.0f ? String.format("%.2f cm", slideDelta / 10.0f)
                                    : String.format("%.2f mm", slideDelta);
                            slideInfoView.setText("Slider" + ": " + length
                                    + " " + direction);
                        }
                    });
                    break;
                case TILT:
                    if (lastTiltPower == 0) {
                        sendCommand(getApp().tiltDevice, CapsuleCommands.buildDefaultManualModeCommand());
                    }
                    // Same arithmetic as pan, but a step above the start shows DOWN and one below
                    // shows UP.
                    int tiltDelta = (int) ((tiltStart - step) / 1280f);
                    direction = "DOWN";
                    if (tiltStart > step) {
                        direction = "UP";
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tiltInfoView.setText("Tilt" + ": " + Math.abs(tiltDelta)
                                    + " " + direction);
                        }
                    });
                    break;
            }

            Log.e("responded", "step " + step);
        } else if (response.getCrn() == PacketBuilder.Command.NOTIFICATION_CURRENT_JOB_COMPLETED) {
            Log.e("responded", "completed ");
        }
        // Reached for every message except done-state step replies that are still waiting for an
        // end, which return early above.
        super.onResponseReceived(device);
    }


}
