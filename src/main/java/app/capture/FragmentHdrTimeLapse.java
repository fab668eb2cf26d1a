/*
 * Builds the HDR time-lapse screen, which shows the stored fps, center:EV:frames, interval and
 * play-time settings and, on start, sends one HDR mode command to each connected device. An
 * exposure bracket is built by picking a center label, finding it in one of three exposure lists
 * chosen by the EV index, and taking 3, 5 or 7 evenly spaced neighbours, which are then parsed to
 * milliseconds. The start handler reads the settings, turns axis lengths into step counts, and may
 * raise the stored interval and stop instead of starting. Otherwise the per-device sending is
 * wrapped in a runnable and handed to a DelayedRunEvent through navigateTo.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.AppUtils;
import app.ui.AnalyticsHelper;
import app.ui.TimeUtils;

import app.ble.CapsuleBleDevice;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

import app.analytics.AnalyticsEvent;

import app.modes.ui.ModeViewBinder;

import app.ui2.BaseFragment;
import app.ui2.DelayedRunEvent;
import app.ui2.MenuFragment;

public class FragmentHdrTimeLapse extends BaseFragment {
    /**
     * Adjacent entries are about one stop apart; EV indices 2 and 3 (evLabel "1" and "2") use this
     * list.
     */
    public static final String[] shortExposureSteps = new String[] {
            "1/30", "1/15", "1/8", "1/4", "1/2", "1", "2", "4", "8", "15", "30",
    };

    /**
     * Half-stop spacing, used for EV index 1 (evLabel "1/2").
     */
    public static final String[] mediumExposureSteps = new String[] {
            "1/30", "1/23", "1/15", "1/11", "1/8", "1/6", "1/4", "1/3", "1/2", "1/1.5",
            "1",
            "1.5", "2", "3", "4", "6", "8", "11", "15", "23", "30",
    };

    /**
     * Third-stop spacing, used for EV index 0 (evLabel "1/3").
     */
    public static final String[] longExposureSteps = new String[] {
            "1/30", "1/25", "1/20", "1/15", "1/13", "1/10", "1/8", "1/6", "1/5", "1/4", "1/3", "1/2.5", "1/2", "1/1.6", "1/1.3",
            "1",
            "1.3", "1.6", "2", "2.5", "3", "4", "5", "6", "8", "10", "13", "15", "20", "25", "30",
    };

    // Picks the exposure labels around the center value, spaced by the chosen EV step
    private static String[] buildExposureBracket(int step, int ev, int frame) {
        // Only ev values 0 to 3 select a list; any other value leaves it empty.
        String[] arr = new String[0];
        if (ev == 0) {
            arr = longExposureSteps;
        } else if (ev == 1) {
            arr = mediumExposureSteps;
        } else if (ev == 2 || ev == 3) {
            arr = shortExposureSteps;
        }
        // Every centerLabel value appears in all three lists, so center is always found; for step
        // 1 ("1/8") it is index 2 in the short list and index 4 in the medium list.
        int center = AppUtils.indexOfString(arr, centerLabel(step));
        int mul = ev == 3 ? 2 : 1; // two stops use every second entry of the one-stop list
        String[] s = new String[0];
        // Frame indices 0, 1 and 2 give 3, 5 and 7 labels, matching frameLabel; any other frame
        // yields an empty bracket. Example with step 1, ev 3, frame 0: indices 0, 2 and 4 of the
        // short list give "1/30", "1/8", "1/2".
        if (frame == 0) {
            s = new String[]{
                    at(arr, center - 1*mul),
                    at(arr, center),
                    at(arr, center + 1*mul),
            };
        } else if (frame == 1) {
            // Example of clamping with step 0, ev 2: indices -1 to 3 give "1/30", "1/30", "1/15",
            // "1/8", "1/4".
            s = new String[]{
                    at(arr, center - 2*mul),
                    at(arr, center - 1*mul),
                    at(arr, center),
                    at(arr, center + 1*mul),
                    at(arr, center + 2*mul),
            };
        } else if (frame == 2) {
            s = new String[]{
                    at(arr, center - 3*mul),
                    at(arr, center - 2*mul),
                    at(arr, center - 1*mul),
                    at(arr, center),
                    at(arr, center + 1*mul),
                    at(arr, center + 2*mul),
                    at(arr, center + 3*mul),
            };
        }
        return s;
    }

    // Bracket ends past the list edges repeat the edge entry.
    private static String at(String[] arr, int i) {
        return arr[Math.max(0, Math.min(i, arr.length - 1))];
    }

    /**
     * Each label is parsed and multiplied by 1000; the int cast drops any fraction before widening
     * to long, so the result keeps the bracket's length and order.
     */
    static long[] buildExposureTimes(int step, int ev, int frame) {
        String[] s = buildExposureBracket(step, ev, frame);
        long[] l = new long[s.length];
        for (int i = 0; i < s.length; i++) {
            l[i] = (int) (TimeUtils.parseRatio(s[i]) * 1000.0F);
        }
        return l;
    }

    /**
     * Valid indices are 0 to 8; the stored default index 1 shows "1/8", and an index outside that
     * range throws ArrayIndexOutOfBoundsException.
     */
    public static String centerLabel(int index) {
        return new String[]{"1/15", "1/8", "1/4", "1/2", "1", "2", "4", "8", "15"}[index];
    }

    /**
     * Valid indices are 0 to 3 and must line up with the ev branches in buildExposureBracket.
     */
    public static String evLabel(int index) {
        return new String[]{"1/3", "1/2", "1", "2"}[index];
    }

    /**
     * Valid indices are 0 to 2; the default 1 means a 5-frame bracket.
     */
    public static String frameLabel(int index) {
        return new String[]{"3", "5", "7"}[index];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Unspecified orientation lets the screen rotate freely, which is why portrait and
        // landscape are handled separately below.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        showBackHeader();
        setHeaderTitle(getString(R.string.hdr_timelapse).toUpperCase());
        showHeaderSetting();
        showHeader();

        // attachToRoot is false because the view is returned to the fragment framework, which
        // attaches it.
        View v = inflater.inflate(R.layout.fragment_hdr_timelapse, container, false);

        Button btn_start = (Button) v.findViewById(R.id.btn_start);

        ModeViewBinder.bindPresetPager(FragmentHdrTimeLapse.class, v);
        ModeViewBinder.bindSaveAndLearnButtons(FragmentHdrTimeLapse.class, v);
        ModeViewBinder.bindPresetsButton(FragmentHdrTimeLapse.class, v);
        ModeViewBinder.bindScheduleButton(FragmentHdrTimeLapse.class, v);
        ModeViewBinder.bindStartPositionButton(v);

        AnalyticsHelper.logScreenView("FragmentHDRTimeLapse");

        final View ll_m1 = v.findViewById(R.id.module_special1);
        final View ll_m2 = v.findViewById(R.id.module_special2);
        final View ll_m3 = v.findViewById(R.id.module_special3);
        final View ll_m4 = v.findViewById(R.id.module_special4);

        ((TextView)(ll_m1.findViewById(R.id.tv_title))).setText(getString(R.string.fps).toUpperCase());
        ((TextView)(ll_m2.findViewById(R.id.tv_title))).setText(getString(R.string.center_ev_frame).toUpperCase());
        ((TextView)(ll_m3.findViewById(R.id.tv_title))).setText(getString(R.string.interval).toUpperCase());
        ((TextView)(ll_m4.findViewById(R.id.tv_title))).setText(getString(R.string.play_time).toUpperCase());

        final TextView tv_d1 = (TextView)(ll_m1.findViewById(R.id.tv_description));
        final TextView tv_d2 = (TextView)(ll_m2.findViewById(R.id.tv_description));
        final TextView tv_d3 = (TextView)(ll_m3.findViewById(R.id.tv_description));
        final TextView tv_d4 = (TextView)(ll_m4.findViewById(R.id.tv_description));

        // The defaults used here must match those read in the start handler, or the screen would
        // show values other than the ones sent.
        tv_d1.setText(getString(R.string._empty_, "" + getApp().settingsStore.getInt("HDR_TIMELAPSE_FPS", 10)));
        // With all defaults the text reads "1/8:1/2:5".
        tv_d2.setText(centerLabel(getApp().settingsStore.getInt("HDR_TIMELAPSE_CENTER", 1)) + ":" + evLabel(getApp().settingsStore.getInt("HDR_TIMELAPSE_EV", 1))  + ":" + frameLabel(getApp().settingsStore.getInt("HDR_TIMELAPSE_FRAME", 1)));
        // Interval and play time are stored in milliseconds, with defaults of 3000 and 10000.
        tv_d3.setText(TimeUtils.formatShortTimecode(getApp().settingsStore.getInt("HDR_TIMELAPSE_INTERVAL", 3000)));
        tv_d4.setText(TimeUtils.formatShortTimecode(getApp().settingsStore.getInt("HDR_TIMELAPSE_PLAYTIME", 10000)));

        ((ImageView)(ll_m1.findViewById(R.id.iv_icon))).setImageResource(R.drawable.icon_pages);
        ((ImageView)(ll_m2.findViewById(R.id.iv_icon))).setImageResource(R.drawable.icon_exposure);
        ((ImageView)(ll_m3.findViewById(R.id.iv_icon))).setImageResource(R.drawable.icon_interval);
        ((ImageView)(ll_m4.findViewById(R.id.iv_icon))).setImageResource(R.drawable.icon_play);

        ModeViewBinder.bindHdrTimelapseButton(ll_m1, 1);
        ModeViewBinder.bindHdrTimelapseButton(ll_m2, 2);
        ModeViewBinder.bindHdrTimelapseButton(ll_m3, 4);
        ModeViewBinder.bindHdrTimelapseButton(ll_m4, 5);
        ModeViewBinder.bindModuleHeader(FragmentHdrTimeLapse.class, v, 3);
        
        // Reads the settings at click time, not at view creation, so edits made after the screen
        // opened are used.
        class StartClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Nothing is logged or sent unless the app reports that everything is ready.
                if (!MyApp.getInstance().checkAllReady()) {
                    return;
                }
                AnalyticsHelper.logEvent(AnalyticsEvent.HDR_TIMELAPSE);
                // With defaults (center 1, ev 1, frame 1) this is medium-list indices 2 to 6:
                // "1/15", "1/11", "1/8", "1/6", "1/4".
                long[] exposureTimes = buildExposureTimes(getApp().settingsStore.getInt("HDR_TIMELAPSE_CENTER", 1), getApp().settingsStore.getInt("HDR_TIMELAPSE_EV", 1), getApp().settingsStore.getInt("HDR_TIMELAPSE_FRAME", 1));
                // There is one interval per bracket frame, and all share the same value.
                long[] hdrIntervalMillis = new long[exposureTimes.length];
                for (int i = 0; i < hdrIntervalMillis.length; i++) {
                    hdrIntervalMillis[i] = getHdrIntervalMillis();
                }
                int fps = getApp().settingsStore.getInt("HDR_TIMELAPSE_FPS", 10);
                int playTime = getApp().settingsStore.getInt("HDR_TIMELAPSE_PLAYTIME", 10000);
                int userInterval = getApp().settingsStore.getInt("HDR_TIMELAPSE_INTERVAL", 3000);
                // The stored angle is multiplied by 1280; the default 90 gives 115200 steps.
                final long panSteps = (long) (getApp().settingsStore.getInt("HDR_TIMELAPSE_PAN_ANGLE", 90) * 1280.0F);
                final long tiltSteps = (long) (getApp().settingsStore.getInt("HDR_TIMELAPSE_TILT_ANGLE", 90) * 1280.0F);
                final long slideSteps;
                // A slider whose name starts with that prefix uses the smaller factor: the default
                // length 5 gives 43789 steps instead of 57736.
                if (getApp().slideDevice != null && getApp().slideDevice.getName().startsWith("CAPSULESLIDERV2")) {
                    slideSteps = (long) (getApp().settingsStore.getInt("HDR_TIMELAPSE_SLIDE_LENGTH", 5) * 8757.895F);
                } else {
                    slideSteps = (long) (getApp().settingsStore.getInt("HDR_TIMELAPSE_SLIDE_LENGTH", 5) * 11547.344F);
                }
                // The limited value feeds both the interval calculation and the effectiveSteps
                // field of every command.
                final long effectiveSteps = ModeViewBinder.applyAxisLimits(panSteps, tiltSteps, slideSteps);

                // The arguments 1000 and 20000 are also passed as the matching command arguments
                // below, so the check and the command agree.
                long stepInterval = CapsuleCommands.calcStepInterval(1000.0, 20000.0, getApp().settingsStore.getInt("HDR_TIMELAPSE_FPS", 10), 1.0, getApp().settingsStore.getInt("HDR_TIMELAPSE_PLAYTIME", 10000), effectiveSteps);
                // When the computed minimum exceeds the user's interval, the interval is raised
                // and saved, the user is told, and nothing starts. A second press with unchanged
                // settings finds stepInterval equal to the stored value and goes on.
                if (stepInterval > userInterval) {
                    getApp().settingsStore.setInt("HDR_TIMELAPSE_INTERVAL", (int) stepInterval);
                    showFormattedMessageRes(R.string.interval_set_to_x, ("" + TimeUtils.formatShortTimecode(stepInterval)));
                    getMainActivity().fragmentStack.getCurrentFragment().registerCallbacks();
                    return;
                }
                // Captures the effectively final locals computed above, so the values sent are
                // those from this click.
                class SendTimelapseCommandRunnable implements Runnable {
                    @Override
                    public void run() {
                        sendTimelapseToDevices(panSteps, tiltSteps, slideSteps, exposureTimes, hdrIntervalMillis, fps, playTime, userInterval, effectiveSteps);
                    }

                    private void sendTimelapseToDevices(long panSteps, long tiltSteps, long slideSteps, long[] exposureTimes, long[] hdrIntervalMillis, int fps, int playTimeMillis, int interval, long effectiveSteps) {
                        // Every device receives its own command, differing only in axis direction,
                        // step count, trigger time, position and group data.
                        for (CapsuleBleDevice device : getApp().getDevices()) {
                            // A device whose axis is none of the three cases keeps direction true
                            // and 0 axis steps.
                            boolean clockwiseDirection = true;
                            long axisSteps = 0;
                            switch (device.getUserData().getAxis()) {
                                case PAN:
                                    clockwiseDirection = getApp().settingsStore.getBoolean("HDR_TIMELAPSE_PAN_IS_CW", true);
                                    axisSteps = panSteps;
                                    break;
                                case TILT:
                                    clockwiseDirection = getApp().settingsStore.getBoolean("HDR_TIMELAPSE_TILT_IS_UP", true);
                                    axisSteps = tiltSteps;
                                    break;
                                case SLIDE:
                                    clockwiseDirection = getApp().settingsStore.getBoolean("HDR_TIMELAPSE_SLIDE_IS_RIGHT", true);
                                    axisSteps = slideSteps;
                                    break;
                            }
                            // The frame count is fps times play time in seconds, in integer math:
                            // defaults give 10 * 10000 / 1000 = 100. Each device converts the
                            // scheduled start (default 0) through its own timeSync, and the
                            // interval fills two argument slots.
                            sendCommand(device,
                                    CapsuleCommands.buildHdrModeCommand(
                                            CapsuleCommands.getIdForClass(FragmentHdrTimeLapse.class),
                                            exposureTimes,
                                            hdrIntervalMillis,
                                            device.getUserData().timeSync.computeCommandTriggerTime(getApp().settingsStore.getLong("HDR_TIMELAPSE_SCHEDULE_MILLIS", 0L)),
                                            fps * playTimeMillis / 1000,
                                            clockwiseDirection,
                                            interval,
                                            interval,
                                            1000,
                                            20000,
                                            1L,
                                            axisSteps,
                                            effectiveSteps,
                                            fps,
                                            device.getUserData().getPosition(),
                                            device.getUserData().groupId,
                                            device.getUserData().groupMemberInfo
                                    )
                            );
                        }
                    }
                }
                // The runnable is not run here; the DelayedRunEvent created for this class
                // receives it, and navigating to that event takes over.
                SendTimelapseCommandRunnable to = new SendTimelapseCommandRunnable();
                DelayedRunEvent de = DelayedRunEvent.newInstance(FragmentHdrTimeLapse.class, to);
                navigateTo(de);
            }
        }

        StartClickListener startClickListener = new StartClickListener();

        btn_start.setOnClickListener(startClickListener);

        // In portrait the device status is shown inside this view; in landscape the header's
        // connection status is used instead.
        if (AppUtils.isPortrait(getMainActivity())) {
            getMainActivity().showDeviceStatus(v);
        } else {
            showConnectionStatus();
        }

        return v;
    }

    @Override
    public void onShown() {
        // Whenever this fragment is reported as shown, it navigates on to a MenuFragment.
        navigateTo(new MenuFragment());
    }

    @Override
    public void onHidden() {
        // When hidden, this fragment registers its callbacks again.
        registerCallbacks();
    }
}
