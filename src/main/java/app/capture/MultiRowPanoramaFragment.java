/*
 * Sets up the multi-row panorama screen and starts a panorama on the pan device. onCreateView
 * loads the angles, overlap, exposure, frame delay and focal point from settingsStore into fields,
 * decides from the setup type whether a tilt axis is present, raises the frame delay to a computed
 * minimum, then builds the modules and wires the start button. The tilt decision must come before
 * bindSettingsViews, which chooses the angle layout from it, and before any start click, which
 * uses it for the vertical angle. Camera sensor and layout are chosen through two dialogs shown
 * one after the other.
 */
package app.capture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.AnalyticsEvent;
import app.modes.ui.ModeViewBinder;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui.TimeUtils;
import app.ui2.BaseFragment;
import app.ui2.MenuFragment;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

public class MultiRowPanoramaFragment extends BaseFragment {
    /**
     * Values loaded from int settings and widened to long; frameDelay can be raised by
     * updateFrameDelay, and computedFrameDelay holds the last minimum it worked out.
     */
    long // VALUES
    focalPoint,
    angleHorizontal,
    angleVertical,
    frameDelay,
    overlap,
    computedFrameDelay, // internal calculation
    exposureMillis;

    View // VIEWS
    angleModule,
    exposureModule,
    frameDelayModule,
    overlapModule,
    cameraModule,
    focalModule;

    TextView //  DESCRIPTIONS
    angleDescription,
    exposureDescription,
    frameDelayDescription,
    overlapDescription,
    cameraDescription,
    focalDescription,
    angleSecondary, // pan or horizontal
    totalFrameCount;

    /**
     * Receives five square placeholders in pan-only mode; nothing is added to it when a tilt axis
     * is present.
     */
    LinearLayout rectangleArea;
    /**
     * True for PAN_TILT and PAN_TILT_SLIDE, false for PAN; any other setup type leaves the field
     * as it was, which is false on a new instance.
     */
    boolean panTilt;
    ImageView changeDirectionButton, directionTypeIcon;
    Button startButton;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        showBackHeader();
        setHeaderTitle(getString(R.string.multi_row_panorama).toUpperCase());
        showHeaderSetting();
        showHeader();

        View root = inflater.inflate(R.layout.fragment_multirow_panorama, container, false);

        // Unlike the other capture screens, the start button and preset pager are not bound
        // through ModeViewBinder; setupStartButton attaches this screen's own start handler.
        ModeViewBinder.bindPresetsButton(MultiRowPanoramaFragment.class, root);
        ModeViewBinder.bindScheduleButton(MultiRowPanoramaFragment.class, root);
        ModeViewBinder.bindSaveAndLearnButtons(MultiRowPanoramaFragment.class, root);
        ModeViewBinder.bindStartPositionButton(root);

        AnalyticsHelper.logScreenView("FragmentMultiRowPanorama");

        // MODULES
        angleModule = root.findViewById(R.id.module_special1);
        exposureModule = root.findViewById(R.id.module_special2);
        frameDelayModule = root.findViewById(R.id.module_special3);
        overlapModule = root.findViewById(R.id.module_special4);
        cameraModule = root.findViewById(R.id.module_special5);
        focalModule = root.findViewById(R.id.module_special6);

        // TITLES
        ((TextView)angleModule.findViewById(R.id.tv_title)).setText(getString(R.string.angle_of_view).toUpperCase());
        ((TextView)exposureModule.findViewById(R.id.tv_title)).setText(getString(R.string.exposure).toUpperCase());
        ((TextView)frameDelayModule.findViewById(R.id.tv_title)).setText(getString(R.string.frame_delay).toUpperCase());
        ((TextView)overlapModule.findViewById(R.id.tv_title)).setText(getString(R.string.overlap).toUpperCase());
        ((TextView)cameraModule.findViewById(R.id.tv_title)).setText(getString(R.string.camera).toUpperCase());
        ((TextView)focalModule.findViewById(R.id.tv_title)).setText(getString(R.string.focal_point).toUpperCase());

        // DESCRIPTIONS
        angleDescription = (TextView)angleModule.findViewById(R.id.tv_description);
        exposureDescription = (TextView)exposureModule.findViewById(R.id.tv_description);
        frameDelayDescription = (TextView)frameDelayModule.findViewById(R.id.tv_description);
        overlapDescription = (TextView)overlapModule.findViewById(R.id.tv_description);
        cameraDescription = (TextView)cameraModule.findViewById(R.id.tv_description);
        focalDescription = (TextView)focalModule.findViewById(R.id.tv_description);
        angleSecondary = (TextView)angleModule.findViewById(R.id.tv_desc_sec);

        rectangleArea = root.findViewById(R.id.rl_rectangle_area);

        if(getApp().getSetupType() == CapsuleCommands.MotionAxis.PAN){
            panTilt = false;
        }else if(getApp().getSetupType() == CapsuleCommands.MotionAxis.PAN_TILT){
            panTilt = true;
        }else if(getApp().getSetupType() == CapsuleCommands.MotionAxis.PAN_TILT_SLIDE){
            panTilt = true;
        }

        startButton = root.findViewById(R.id.btn_start);
        changeDirectionButton = root.findViewById(R.id.iv_btn_change_direction);
        directionTypeIcon = root.findViewById(R.id.iv_direction_type);
        totalFrameCount = root.findViewById(R.id.tv_total_frame_count_mrp);

        // Settings are stored as ints; the defaults 90, 90, 50, 250, 3000 and 100 apply when a key
        // is missing.
        angleHorizontal = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL", 90);
        angleVertical = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", 90);
        overlap = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_OVERLAP", 50);
        exposureMillis = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS", 250);
        frameDelay = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FRAME_DELAY", 3000);
        // This key must match the one read again in bindSettingsViews character for character, or
        // the display and the sent value would come from different entries.
        focalPoint = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FOCAL_PO\u0130NT", 100);

        // Order matters: updateFrameDelay may write a raised frame delay to settingsStore, and
        // bindSettingsViews reads the delay back from the store, so the description shows the
        // raised value; setupStartButton needs startButton, found above.
        updateFrameDelay();
        bindSettingsViews();
        setupStartButton();


        if (AppUtils.isPortrait(getMainActivity())) getMainActivity().showDeviceStatus(root);
        else showConnectionStatus();

        return root;
    }
    
    /**
     * Works out the shortest allowed frame delay and raises frameDelay to it when the stored delay
     * is shorter; it never lowers the delay. The base comes from calcStepInterval with fixed
     * arguments and two panoramaFrameValue results, then the pulse length and 250 are added. For
     * example, a base of 2000 and a pulse of 100 give 2350: a stored 1000 becomes 2350, is
     * announced and saved, while a stored 3000 is kept.
     */
    private void updateFrameDelay(){
        computedFrameDelay = CapsuleCommands.calcStepInterval(
                1000.0d,
                10000.0d,
                TimeUtils.panoramaFrameValue(1),
                1.0d,
                1000.0d,
                TimeUtils.panoramaFrameValue(2)
        );
        computedFrameDelay += getPulseLengthMillis() + 250;

        // Raise the stored frame delay to the computed minimum
        if(frameDelay < computedFrameDelay){
            frameDelay = computedFrameDelay;
            showMessage("Frame Delay setted to: " + TimeUtils.formatTimecode(computedFrameDelay));
            // Saving keeps the store in step with the field, so the frame delay description and
            // the next screen load show the raised value; the cast fits the long into the
            // int-based store.
            getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_FRAME_DELAY", (int)frameDelay);
        }
    }

    private void setupStartButton() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recomputed on every tap so the latest pulse length and frame values are applied
                // before sending, even if the ready check then stops the start.
                updateFrameDelay();

                // When checkAllReady returns false nothing is logged or sent.
                if (!MyApp.getInstance().checkAllReady()) return;

                AnalyticsHelper.logEvent(AnalyticsEvent.PANORAMA);

                // The send and the switch to the progress screen run later through handler, after
                // onClick has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The sensor setting selects both the overlap and focal length options,
                        // and the layout setting selects the aspect ratio and sensor size.
                        // Exposure and frame delay are each passed twice with the same value. The
                        // vertical angle is 0 unless panTilt. Schedule time uses panDevice's
                        // clock, while move info and group ids come from the first entry of
                        // getDevices(), which must not be empty.
                        sendCommand(getApp().panDevice,
                                CapsuleCommands.buildMultirowPanoramaCommand(
                                        CapsuleCommands.getOverlapOption(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0)),
                                        CapsuleCommands.getFocalLengthOption(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0)),
                                        CapsuleCommands.getAspectRatioCode(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT",0)),
                                        focalPoint,
                                        CapsuleCommands.getSensorSizeOption(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT",0)),
                                        overlap,
                                        exposureMillis,
                                        exposureMillis,
                                        angleHorizontal,
                                        panTilt ? angleVertical : 0,
                                        true,
                                        frameDelay,
                                        frameDelay,
                                        panoramaEnabled,
                                        0,
                                        MyApp.getInstance().panDevice.getUserData().timeSync.computeCommandTriggerTime(getApp().settingsStore.getLong("MULTI_ROW_PANORAMA__SCHEDULE_MILLIS", 0L)),
                                        CapsuleCommands.getIdForClass(MultiRowPanoramaFragment.class),
                                        0,
                                        getApp().getDevices().get(0).getUserData().getPosition(),
                                        getApp().getDevices().get(0).getUserData().groupId.byteValue(),
                                        getApp().getDevices().get(0).getUserData().groupMemberInfo.byteValue(),
                                        CapsuleCommands.sequenceNumber
                                )
                        );

                        // The fully qualified name is needed because the shown fragment shares
                        // this class's simple name; it is created for this mode's class and shown
                        // only after the command has been passed to sendCommand.
                        getMainActivity().fragmentStack.showFragment(app.ui2.MultiRowPanoramaFragment.newInstance(MultiRowPanoramaFragment.class));
                    }
                });
            }
        });
    }

    /**
     * Static, so its value is shared by every instance; it is read when the command is built, not
     * when the screen is created.
     */
    public static boolean panoramaEnabled = true;
    /**
     * Fills the module texts and binds their buttons. With a tilt axis the angle module shows
     * vertical above horizontal, uses angle button index 1 and counts frames with
     * panoramaFrameValue(0); pan-only shows just the horizontal angle labelled H, uses index 2,
     * hides the direction controls and counts with panoramaFrameValue(1). Called once per
     * onCreateView on a freshly inflated layout, so the five pan-only squares are not added twice.
     */
    private void bindSettingsViews() {
        if(panTilt) {
            angleDescription.setText(
                    getString(R.string._empty_, "" + getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", 90)) +
                            "\n" + getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL", 90)
            );
            ModeViewBinder.bindMultiRowPanoramaButton(angleModule, 1);

            totalFrameCount.setText(Integer.toString(TimeUtils.panoramaFrameValue(0)) +" FRAMES ");
        }
        else {
            angleDescription.setText(
                    getString(R.string._empty_, "" + getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL", 90))
            );
            angleSecondary.setText("H");
            ModeViewBinder.bindMultiRowPanoramaButton(angleModule, 2);
            directionTypeIcon.setVisibility(View.GONE);
            changeDirectionButton.setVisibility(View.GONE);
            totalFrameCount.setText(Integer.toString(TimeUtils.panoramaFrameValue(1)) +" FRAMES ");
            ImageView rectangle;
            // Each square is 200 by 200 pixels, since LayoutParams sizes are in pixels.
            for (int i = 0; i < 5; i++) {
                rectangle = new ImageView(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 200);
                rectangle.setLayoutParams(layoutParams);
                rectangle.setImageResource(R.drawable.button_style3);
                rectangleArea.addView(rectangle);
            }
        }

        // These descriptions read the store, not the fields; after onCreateView's load they match,
        // including a frame delay raised by updateFrameDelay.
        exposureDescription.setText(TimeUtils.formatShortTimecode(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS", 250)));
        frameDelayDescription.setText(TimeUtils.formatShortTimecode(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FRAME_DELAY", 3000)));
        // The percent sign is put before the formatted overlap value.
        overlapDescription.setText("%" +getString(R.string._empty_, "" + getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_OVERLAP", 50)));
        // Stored sensor and layout values are indexes into the two string arrays, so each must be
        // within its array's bounds or the lookup throws ArrayIndexOutOfBoundsException.
        cameraDescription.setText("SENSOR : "+getResources().getStringArray(R.array.panorama_camera_sensor)[getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0)] + "\nLAYOUT : "+getResources().getStringArray(R.array.panorama_camera_layout_array)[getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT", 0)]);
        // setTextSize with a single number is in scaled pixels.
        cameraDescription.setTextSize(10);
        focalDescription.setText(getString(R.string._empty_, "" + getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FOCAL_PO\u0130NT", 100)));

        ((ImageView)angleModule.findViewById(R.id.iv_icon)).setVisibility(View.GONE);
        ((ImageView)exposureModule.findViewById(R.id.iv_icon)).setVisibility(View.GONE);
        ((ImageView)frameDelayModule.findViewById(R.id.iv_icon)).setVisibility(View.GONE);
        ((ImageView)overlapModule.findViewById(R.id.iv_icon)).setVisibility(View.GONE);
        ((ImageView)cameraModule.findViewById(R.id.iv_icon)).setVisibility(View.GONE);
        ((ImageView)focalModule.findViewById(R.id.iv_icon)).setVisibility(View.GONE);


        // Indices 3 to 6 go to exposure, frame delay, overlap and focal point; 1 or 2 was used for
        // the angle module above.
        ModeViewBinder.bindMultiRowPanoramaButton(exposureModule, 3);
        ModeViewBinder.bindMultiRowPanoramaButton(frameDelayModule, 4);
        ModeViewBinder.bindMultiRowPanoramaButton(overlapModule, 5);
        ModeViewBinder.bindMultiRowPanoramaButton(focalModule, 6);

        // Tapping the camera text starts the sensor-then-layout dialog sequence.
        cameraDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSensorDialog();
            }
        });
    }

    /**
     * Offers the sensor list with the stored choice preselected. Picking an item saves its index,
     * refreshes the camera text, closes this dialog and opens the layout dialog; Cancel also leads
     * to the layout dialog, so both paths end there.
     */
    private void showSensorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setTitle("Camera Sensor");

        ArrayAdapter<String> sensorArray = new ArrayAdapter<String>(getMainActivity(), android.R.layout.select_dialog_singlechoice);
        for (String sensor : getResources().getStringArray(R.array.panorama_camera_sensor))
            sensorArray.add(sensor);

        // Cancel does not end the sequence; it moves on to the layout choice without changing the
        // sensor.
        builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> openLayoutDialog(dialogInterface, i));

        builder.setSingleChoiceItems(sensorArray, getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", item);
                cameraDescription.setText("SENSOR : "+getResources().getStringArray(R.array.panorama_camera_sensor)[getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0)] + "\nLAYOUT : "+getResources().getStringArray(R.array.panorama_camera_layout_array)[getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT", 0)]);

                dialog.dismiss();
                showLayoutDialog();
            }
        });
        
        builder.show();
    }

    /**
     * Matches the dialog click signature for the lambda above; both arguments are ignored.
     */
    private void openLayoutDialog(DialogInterface dialogInterface, int i) {
        showLayoutDialog();
    }

    /**
     * Offers the layout list with the stored choice preselected; picking an item saves it and
     * refreshes the camera text, while Cancel only closes the dialog.
     */
    private void showLayoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setTitle("Camera Layout");

        ArrayAdapter<String> layoutArray = new ArrayAdapter<String>(getMainActivity(), android.R.layout.select_dialog_singlechoice);
        for (String layout : getResources().getStringArray(R.array.panorama_camera_layout_array))
            layoutArray.add(layout);
        
        builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dismissDialog(dialogInterface, i));
        builder.setSingleChoiceItems(layoutArray, getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT", 0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT", item);
                cameraDescription.setText("SENSOR : "+getResources().getStringArray(R.array.panorama_camera_sensor)[getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0)] + "\nLAYOUT : "+getResources().getStringArray(R.array.panorama_camera_layout_array)[getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT", 0)]);

                dialog.dismiss();
            }
        });

        builder.show();
    }
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Each time this fragment is shown it moves on to a new MenuFragment.
     */
    @Override public void onShown() {
        navigateTo(new MenuFragment());
    }

    @Override public void onHidden() { registerCallbacks(); }

}
