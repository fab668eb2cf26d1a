/*
 * Static helpers that wire the mode screens' views to settings screens, presets, scheduling and
 * capture start. The bind* methods attach click listeners and fill module labels from
 * app.settingsStore, and many listeners open a settings screen on a given page, some only after a
 * navigation-lock check. The start button validates the stored settings and may adjust them. It
 * then shows a DelayedRunEvent screen whose callback runs sendCaptureForAxes, which calls
 * sendCaptureCommand once per axis in the setup to build and send that mode's command. Shared
 * state lives in the MyApp singleton: the settings store, the pan, tilt and slide devices, and the
 * setup type.
 */
package app.modes.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsEvent;
import app.ble.CapsuleBleDevice;
import app.devicelist.PresetPagerAdapter;
import app.ui.AnalyticsHelper;
import app.ui.DateTimePickerDialog;
import app.ui.TimeUtils;
import app.ui2.DelayedRunEvent;
import app.ui2.BasicVideoSettingsFragment;
import app.ui2.FreeModeFragment;
import app.ui2.FreeModeSettingsFragment;
import app.ui2.FreeModeSmartphoneFragment;
import app.ui2.HdrTimelapseSettingsFragment;
import app.ui2.MultiRowPanoramaSettingsFragment;
import app.ui2.PresetListFragment;
import app.ui2.TimelapseSettingsFragment;
import app.ui2.TimelapseSettingsFragment2;
import app.ui2.TurntableSettingsFragment;
import app.capture.BasicTimelapseFragment;
import app.capture.BasicTimelapseSmartphoneFragment;
import app.capture.BasicVideoFragment;
import app.capture.BasicVideoSmartphoneFragment;
import app.capture.BulbRampingTimelapseFragment;
import app.capture.FocusStackingFragment;
import app.capture.FragmentHdrTimeLapse;
import app.capture.IntervalRampingTimelapseFragment;
import app.capture.IntervalRampingTimelapseSmartphoneFragment;
import app.capture.LearnMotionFragment;
import app.capture.LongExposureTimelapseFragment;
import app.capture.MultiRowPanoramaFragment;
import app.capture.PanoramaFragment;
import app.capture.TurntableFragment;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.CapsuleCommands.MotionAxis;
import com.telvotro.capsule360.MainActivity;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;
import com.rd.PageIndicatorView;

/**
 * Has no fields; every method is static and reaches shared state through MyApp.getInstance().
 */
public class ModeViewBinder {

    /**
     * Each click creates a new app.ui2 bulb-ramping settings screen, selects tab page and pushes
     * it; there is no navigation-lock check here. The class is named in full because the imported
     * app.capture class has the same simple name.
     */
    public static void bindBulbRampingButton(final View moduleView, final int page) {
        moduleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                app.ui2.BulbRampingTimelapseFragment fg = new app.ui2.BulbRampingTimelapseFragment();
                fg.setSelectedTab(page);
                MyApp.getInstance().mainActivity.fragmentStack.showFragment(fg);
            }
        });
    }

    /**
     * Opens the basic video settings screen for BasicVideoFragment and passes page along;
     * bindModuleTexts binds the speed, ease and mode modules to pages 1, 2 and 3. There is no
     * navigation-lock check.
     */
    static private void bindVideoPageButton(final View moduleView, final int page) {
        moduleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApp.getInstance().mainActivity.fragmentStack.showFragment(BasicVideoSettingsFragment.newInstance(BasicVideoFragment.class, page));
            }
        });
    }

    /**
     * Goes through onFocusStackingItemClick, so the click is ignored while the current screen has
     * navigation locked.
     */
    static private void bindFocusStackingButton(final Class modeClass, final View moduleView, final int page) {
        moduleView.setOnClickListener(v -> onFocusStackingItemClick(modeClass, page, v));
    }

    /**
     * Opens TimelapseSettingsFragment2 for the smartphone timelapse mode, without the
     * navigation-lock check that onTimelapseItemClick applies to the camera timelapse modes.
     */
    static private void bindSmartphoneTimelapseButton(final View moduleView, final int page) {
        moduleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApp.getInstance().mainActivity.fragmentStack.showFragment(TimelapseSettingsFragment2.newInstance(BasicTimelapseSmartphoneFragment.class, page));
            }
        });
    }

    /**
     * Opens the free mode settings for FreeModeFragment with page 1 (mode) or 2 (play time), as
     * bound in bindModuleTexts; there is no navigation-lock check.
     */
    static private void bindFreeModeButton(final View moduleView, final int page) {
        moduleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApp.getInstance().mainActivity.fragmentStack.showFragment(FreeModeSettingsFragment.newInstance(FreeModeFragment.class, page));
            }
        });
    }

    /**
     * Works like bindBulbRampingButton but opens the HDR timelapse settings screen;
     * bindModuleHeader uses it for the mode module of FragmentHdrTimeLapse.
     */
    public static void bindHdrTimelapseButton(final View moduleView, final int page) {
        moduleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HdrTimelapseSettingsFragment fg = new HdrTimelapseSettingsFragment();
                fg.setSelectedTab(page);
                MyApp.getInstance().mainActivity.fragmentStack.showFragment(fg);
            }
        });
    }

    /**
     * Interval ramping opens TimelapseSettingsFragment, not the TimelapseSettingsFragment2 used by
     * the basic and long exposure modes; there is no navigation-lock check.
     */
    public static void bindRampingButton(final View moduleView, final int page) {
        moduleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApp.getInstance().mainActivity.fragmentStack.showFragment(TimelapseSettingsFragment.newInstance(IntervalRampingTimelapseFragment.class, page));
            }
        });
    }

    /**
     * Selects tab page on a new multi-row panorama settings screen and pushes it, with no
     * navigation-lock check.
     */
    public static void bindMultiRowPanoramaButton(final View moduleView, final int page) {
        moduleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MultiRowPanoramaSettingsFragment fg = new MultiRowPanoramaSettingsFragment();
                fg.setSelectedTab(page);
                MyApp.getInstance().mainActivity.fragmentStack.showFragment(fg);
            }
        });
    }
    /**
     * Goes through onTimelapseItemClick, which ignores the click while navigation is locked and
     * otherwise opens TimelapseSettingsFragment2 for modeClass.
     */
    static private void bindTimelapseButton(final Class modeClass, final View moduleView, final int page) {
        moduleView.setOnClickListener(v -> onTimelapseItemClick(modeClass, page, v));
    }

    /**
     * Goes through onTurntableItemClick, which opens the turntable settings screen on tab page
     * unless navigation is locked.
     */
    static public void bindTurntableButton(final View moduleView, final int page) {
        moduleView.setOnClickListener(v -> onTurntableItemClick(page, v));
    }

    /**
     * A null or past time shows the plain Schedule text, so a schedule whose moment has passed
     * reads as unset even though the stored value remains. A future time is shown through
     * TimeUtils.formatDateTime. This runs when the button is bound and again after each picker
     * result.
     */
    private static void updateScheduleLabel(final Button btn_schedule, Long schedule_millis) {
        if (schedule_millis == null || schedule_millis < System.currentTimeMillis())
            btn_schedule.setText(R.string.schedule);
        else
            btn_schedule.setText("" + TimeUtils.formatDateTime(schedule_millis));
    }

    // Each enabled axis is raised to at least the previous one; the last enabled axis becomes the leader.
    public static long applyAxisLimits(long s0, long s1, long s2) {
        // An axis missing from the setup takes the value before it (a missing pan becomes 0), and
        // a value lower than the one before it is raised to it. The result is therefore the
        // largest enabled value and is never below 0.
        MotionAxis motionAxis = MyApp.getInstance().getSetupType();
        MotionAxis leader = null;
        // A negative pan value is clamped to 0 without making pan the leader.
        if (!motionAxis.hasPan() || s0 < 0) {
            s0 = 0;
        } else {
            leader = MotionAxis.PAN;
        }
        // Ties go to the later axis, because only a strictly smaller value keeps the earlier
        // leader. Example with pan and tilt only: s0=115200 and s1=57600 give s1=115200 with
        // leader PAN; slide is absent, so s2=115200 is returned.
        if (!motionAxis.hasTilt() || s1 < s0) {
            s1 = s0;
        } else {
            leader = MotionAxis.TILT;
        }
        if (!motionAxis.hasSlide() || s2 < s1) {
            s2 = s1;
        } else {
            leader = MotionAxis.SLIDE;
        }
        // This has a side effect on every connected device: isLeader is set true only where the
        // device's axis equals the chosen leader. The leader stays null when no enabled axis
        // qualified.
        for (CapsuleBleDevice it : MyApp.getInstance().getDevices()) {
            it.getUserData().isLeader = it.getUserData().getAxis() == leader;
        }
        return s2;
    }

    static public String formatDistance(float distance) {
        // The scale factor depends on whether a slide device exists and whether its name starts
        // with the V2 slider prefix; without a slide device the first factor is used.
        float corrected = distance * (MyApp.getInstance().slideDevice == null || !MyApp.getInstance().slideDevice.getName().startsWith("CAPSULESLIDERV2") ? 0.866f : 1.1418269f);
        // The thresholds are strict, and each result ends with a space. With the first factor,
        // 20000 becomes 17320 and shows "1.73 cm "; 2000 becomes 1732 and shows "1.73 mm "; 500
        // becomes 433 and shows "433.00 µm ". String.format uses the default locale, so the
        // decimal mark can be a comma.
        if (corrected > 10000) return String.format("%.2f", (corrected / 10000)) + " cm ";
        else if (corrected > 1000) return String.format("%.2f", (corrected / 1000)) + " mm ";
        else return String.format("%.2f", corrected) + " µm ";
    }

    /**
     * Builds a PresetPagerAdapter of axis cards from the values stored under the PresetKeys names
     * for modeClass, attaches it to R.id.vp, then links R.id.piv to the same pager. Pan and tilt
     * cards show degrees (default 90) and slide shows the raw number (default 5). Each card's icon
     * follows its stored direction flag, which defaults to true.
     */
    static public void bindPresetPager(final Class modeClass, View fragmentView) {
        ViewPager vp = (ViewPager) fragmentView.findViewById(R.id.vp);
        MyApp app = MyApp.getInstance();
        MainActivity activity = MyApp.getInstance().mainActivity;
        PresetPagerAdapter adapter = new PresetPagerAdapter(modeClass, activity);
        PresetKeys keys = new PresetKeys(modeClass);
        MotionAxis type = MyApp.getInstance().getSetupType();
        // Focus stacking shows only a slide card, created with 3 as its first argument rather than
        // 2. In both branches a null setup type leaves the adapter empty.
        if (modeClass != FocusStackingFragment.class) {
            if (type != null) {
                if (type.hasPan()) {
                    adapter.addItem(new PresetPagerAdapter.PresetPagerItem(1, MyApp.getInstance().panDevice, app.getString(R.string.pan),
                            app.getString(R.string.x_degree, app.settingsStore.getInt(keys.panKey, 90)),
                            app.settingsStore.getBoolean(keys.panDirectionKey, true) ? R.drawable.cw : R.drawable.ccw));
                }
                if (type.hasTilt()) {
                    adapter.addItem(new PresetPagerAdapter.PresetPagerItem(1, MyApp.getInstance().tiltDevice, app.getString(R.string.tilt),
                            app.getString(R.string.x_degree, app.settingsStore.getInt(keys.tiltKey, 90)),
                            app.settingsStore.getBoolean(keys.tiltDirectionKey, true) ? R.drawable.up : R.drawable.down));
                }
                if (type.hasSlide()) {
                    adapter.addItem(new PresetPagerAdapter.PresetPagerItem(2, MyApp.getInstance().slideDevice, app.getString(R.string.slide),
                            "" + app.settingsStore.getInt(keys.slideKey, 5),
                            app.settingsStore.getBoolean(keys.slideDirectionKey, true) ? R.drawable.right : R.drawable.left));
                }
            }
        } else {
            if (type != null && type.hasSlide()) {
                adapter.addItem(new PresetPagerAdapter.PresetPagerItem(3, MyApp.getInstance().slideDevice, app.getString(R.string.slide),
                        "" + app.settingsStore.getInt(keys.slideKey, 5),
                        app.settingsStore.getBoolean(keys.slideDirectionKey, true) ? R.drawable.right : R.drawable.left));
            }
        }
        // Both views are optional in the layout: the adapter is attached only when a pager is
        // found, and the indicator is bound only when one is found.
        if (vp != null)
            vp.setAdapter(adapter);
        PageIndicatorView piv = (PageIndicatorView) fragmentView.findViewById(R.id.piv);
        if (piv != null) piv.setViewPager(vp);
    }

    /**
     * Only the five timelapse mode classes get a header; any other class leaves the layout
     * untouched. It fills module_special5 with the stored timelapse mode and binds its click to
     * that mode's settings screen on page module_no.
     */
    static public void bindModuleHeader(final Class modeClass, View center_layout, int module_no) {
        if (modeClass == BasicTimelapseFragment.class ||
                modeClass == LongExposureTimelapseFragment.class ||
                modeClass == BulbRampingTimelapseFragment.class ||
                modeClass == IntervalRampingTimelapseFragment.class||
                modeClass == FragmentHdrTimeLapse.class ) {

            View module_special5 = center_layout.findViewById(R.id.module_special5);
            TextView tv_title = (TextView) module_special5.findViewById(R.id.tv_title);
            TextView tv_description = (TextView) module_special5.findViewById(R.id.tv_description);
            ImageView iv_icon = (ImageView) module_special5.findViewById(R.id.iv_icon);
            // These are the same mode-index keys that sendCaptureCommand reads for the timelapse
            // modes it sends, so the label reflects the stored index used at start.
            String modeIndex_key = null;
            if(modeClass == BasicTimelapseFragment.class)
                modeIndex_key = "BASIC_TIMELAPSE_MODE_INDEX";
            else if(modeClass == LongExposureTimelapseFragment.class)
                modeIndex_key = "LONG_EXPOSURE_TIMELAPSE_MODE_INDEX";
            else if(modeClass == BulbRampingTimelapseFragment.class)
                modeIndex_key = "BULB_RAMPING_TIMELAPSE_MODE_INDEX";
            else if(modeClass == IntervalRampingTimelapseFragment.class)
                modeIndex_key = "INTERVAL_RAMPING_TIMELAPSE_MODE_INDEX";
            else if(modeClass == FragmentHdrTimeLapse.class)
                modeIndex_key = "HDR_TIMELAPSE_MODE_INDEX";
            MyApp app = MyApp.getInstance();
            tv_title.setText(app.getString(R.string.mode).toUpperCase());
            iv_icon.setImageResource(R.drawable.icon_interval);
            tv_description.setText(CapsuleCommands.TimelapseMode.getLabelAt(app.settingsStore.getInt(modeIndex_key, CapsuleCommands.defaultTimelapseMode), true));
            // Basic and long exposure go through the lock-checked timelapse binding; the ramping
            // and HDR classes use their own bindings, which have no lock check.
            if ((modeClass == BasicTimelapseFragment.class) || (modeClass == LongExposureTimelapseFragment.class)) {
                bindTimelapseButton(modeClass, module_special5, module_no);
            } else if (modeClass == FocusStackingFragment.class) {
                bindFocusStackingButton(modeClass, module_special5, module_no);
            } else if (modeClass == BulbRampingTimelapseFragment.class) {
                bindBulbRampingButton(module_special5, module_no);
            } else if (modeClass == IntervalRampingTimelapseFragment.class) {
                bindRampingButton(module_special5, module_no);
            } else if (modeClass == FragmentHdrTimeLapse.class) {
                bindHdrTimelapseButton(module_special5, module_no);
            }
        }
    }

    /**
     * iv_presets must be present in the layout; its clicks go to onPresetsClick, which ignores
     * them while navigation is locked.
     */
    static public void bindPresetsButton(final Class modeClass, View fragmentView) {
        ImageView view = (ImageView) fragmentView.findViewById(R.id.iv_presets);
        view.setOnClickListener(v -> onPresetsClick(modeClass, v));
    }

    /**
     * The learn-motion button is optional and is bound only when present. iv_save is bound
     * unconditionally to a PresetSaveClickListener, which shows the preset-name dialog for
     * modeClass.
     */
    static public void bindSaveAndLearnButtons(final Class modeClass, View fragmentView) {
        View view = fragmentView.findViewById(R.id.iv_save);
        View learnBtn = fragmentView.findViewById(R.id.iv_learnmotion);
        MyApp app = MyApp.getInstance();
        MainActivity activity = MyApp.getInstance().mainActivity;
        if(learnBtn!= null){
            learnBtn.setOnClickListener(v -> onLearnMotionClick(modeClass,activity,v));
        }

        view.setOnClickListener(new PresetSaveClickListener(activity, app, modeClass));
    }

    public static void bindScheduleButton(final Class modeClass, View fragmentView) {
        // Only the modes listed below get a schedule; for any other class the button is neither
        // labelled nor bound. Each key holds a wall-clock time in milliseconds, compared against
        // System.currentTimeMillis when labelled. sendCaptureCommand reads several of these keys
        // for the trigger time.
        String schedule_key = null;
        if (modeClass == BasicTimelapseFragment.class) {
            schedule_key = "BASIC_TIMELAPSE_SCHEDULE_MILLIS";
        } else if (modeClass == LongExposureTimelapseFragment.class) {
            schedule_key = "LONG_EXPOSURE_TIMELAPSE_SCHEDULE_MILLIS";
        } else if (modeClass == BulbRampingTimelapseFragment.class) {
            schedule_key = "BULB_RAMPING_TIMELAPSE_SCHEDULE_MILLIS";
        } else if (modeClass == IntervalRampingTimelapseFragment.class) {
            schedule_key = "INTERVAL_RAMPING_TIMELAPSE_SCHEDULE_MILLIS";
        } else if (modeClass == FragmentHdrTimeLapse.class) {
            schedule_key = "HDR_TIMELAPSE_SCHEDULE_MILLIS";
        } else if (modeClass == BasicVideoFragment.class) {
            schedule_key = "BASIC_VIDEO_SCHEDULE_MILLIS";
        } else if (modeClass == PanoramaFragment.class) {
            schedule_key = "PANORAMA_SCHEDULE_MILLIS";
        } else if (modeClass == FocusStackingFragment.class) {
            schedule_key = "FOCUS_STACKING_SCHEDULE_MILLIS";
        } else if (modeClass == MultiRowPanoramaFragment.class) {
            schedule_key = "MULTI_ROW_PANORAMA__SCHEDULE_MILLIS";
        } else if (modeClass == FreeModeFragment.class) {
            schedule_key = "FREE_MODE_SCHEDULE_MILLIS";
        }
        if (schedule_key != null) {
            MyApp app = MyApp.getInstance();
            MainActivity activity = MyApp.getInstance().mainActivity;
            final Button btn_schedule = (Button) fragmentView.findViewById(R.id.btn_schedule);
            final String final_schedule_key = schedule_key;
            // A stored 0 means no schedule and shows the plain label. When the user clears the
            // schedule, onScheduleClick removes the key, so reads fall back to 0 again.
            long schedule_millis = app.settingsStore.getLong(schedule_key, 0);
            updateScheduleLabel(btn_schedule, schedule_millis == 0 ? null : schedule_millis);
            // The key is copied into a final local because a lambda can only capture effectively
            // final variables, and schedule_key is assigned in several branches.
            btn_schedule.setOnClickListener(v -> onScheduleClick(app, final_schedule_key, activity, btn_schedule, v));
        }
    }

    /**
     * Sends a move-to-start-step command to each of the pan, tilt and slide devices that is not
     * null, whatever the setup type; each axis uses its own start step from CapsuleCommands.
     */
    static public void bindStartPositionButton(View view) {
        ImageView iv_start_position = (ImageView) view.findViewById(R.id.iv_start_position);
        iv_start_position.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApp app = MyApp.getInstance();
                CapsuleBleDevice device;
                device = app.panDevice;
                if (device != null) {
                    app.sendData(device, CapsuleCommands.buildCapsuleMoveToStepCommand(CapsuleCommands.panStartStep));
                }
                device = app.tiltDevice;
                if (device != null) {
                    app.sendData(device, CapsuleCommands.buildCapsuleMoveToStepCommand(CapsuleCommands.tiltStartStep));
                }
                device = app.slideDevice;
                if (device != null) {
                    app.sendData(device, CapsuleCommands.buildCapsuleMoveToStepCommand(CapsuleCommands.slideStartStep));
                }
            }
        });
    }

    /**
     * Fills up to five setting modules for modeClass with titles, icons and current values, and
     * binds their clicks to the mode's settings screen. Modules 1–4 must exist in center_layout;
     * module 5 is used only by focus stacking, and only if present. Turntable, video and
     * smartphone timelapse use three modules and free mode uses two; any other mode gets only the
     * default icons.
     */
    static public void bindModuleTexts(final Class modeClass, View center_layout) {


        View module_special1 = center_layout.findViewById(R.id.module_special1);
        View module_special2 = center_layout.findViewById(R.id.module_special2);
        View module_special3 = center_layout.findViewById(R.id.module_special3);
        View module_special4 = center_layout.findViewById(R.id.module_special4);

        TextView tv_title1 = (TextView) module_special1.findViewById(R.id.tv_title);
        TextView tv_title2 = (TextView) module_special2.findViewById(R.id.tv_title);
        TextView tv_title3 = (TextView) module_special3.findViewById(R.id.tv_title);
        TextView tv_title4 = (TextView) module_special4.findViewById(R.id.tv_title);


        TextView tv_description1 = (TextView) module_special1.findViewById(R.id.tv_description);
        TextView tv_description2 = (TextView) module_special2.findViewById(R.id.tv_description);
        TextView tv_description3 = (TextView) module_special3.findViewById(R.id.tv_description);
        TextView tv_description4 = (TextView) module_special4.findViewById(R.id.tv_description);


        ImageView iv_icon1 = (ImageView) module_special1.findViewById(R.id.iv_icon);
        ImageView iv_icon2 = (ImageView) module_special2.findViewById(R.id.iv_icon);
        ImageView iv_icon3 = (ImageView) module_special3.findViewById(R.id.iv_icon);
        ImageView iv_icon4 = (ImageView) module_special4.findViewById(R.id.iv_icon);
        MyApp app = MyApp.getInstance();

        // Turntable, video and smartphone timelapse leave module 4's title as it is, and free mode
        // leaves modules 3 and 4 as they are.
        if (modeClass == BasicTimelapseFragment.class || modeClass == LongExposureTimelapseFragment.class) {
            tv_title1.setText(app.getString(R.string.fps).toUpperCase());
            tv_title2.setText(app.getString(R.string.exposure).toUpperCase());
            tv_title3.setText(app.getString(R.string.interval).toUpperCase());
            tv_title4.setText(app.getString(R.string.play_time).toUpperCase());
        } else if (modeClass == TurntableFragment.class) {
            tv_title1.setText(app.getString(R.string.frame).toUpperCase());
            tv_title2.setText(app.getString(R.string.delay).toUpperCase());
            tv_title3.setText(app.getString(R.string.mode).toUpperCase());

        } else if (modeClass == FocusStackingFragment.class) {
            tv_title1.setText(app.getString(R.string.frame).toUpperCase());
            tv_title2.setText(app.getString(R.string.exposure).toUpperCase());
            tv_title3.setText(app.getString(R.string.interval).toUpperCase());
            tv_title4.setText("Step".toUpperCase());
        } else if (modeClass == BasicVideoFragment.class) {
            tv_title1.setText(app.getString(R.string.speed).toUpperCase());
            tv_title2.setText(app.getString(R.string.ease_in_out).toUpperCase());
            tv_title3.setText(app.getString(R.string.mode).toUpperCase());
        } else if (modeClass == BasicTimelapseSmartphoneFragment.class) {
            tv_title1.setText(app.getString(R.string.fps).toUpperCase());
            tv_title2.setText(app.getString(R.string.interval).toUpperCase());
            tv_title3.setText(app.getString(R.string.play_time).toUpperCase());
        } else if (modeClass == FreeModeFragment.class) {
            tv_title1.setText(app.getString(R.string.mode).toUpperCase());
            tv_title2.setText(app.getString(R.string.play_time).toUpperCase());
        }

        // Only the two camera timelapse modes and focus stacking use these key variables; the
        // other branches below name their keys inline.
        String direction_key = null;
        String play_time_key = null;
        String interval_key = null;
        String exposure_key = null;
        String fps_key = null;
        String step_count_key= null;
        String step_distance_key = null;

        if (modeClass == BasicTimelapseFragment.class) {
            exposure_key = "SETTINGS_PULSE_LENGTH_MILLIS";
            play_time_key = "BASIC_TIMELAPSE_PLAY_TIME_MILLIS";
            interval_key = "BASIC_TIMELAPSE_INTERVAL_MILLIS";
            fps_key = "BASIC_TIMELAPSE_FPS";
        } else if (modeClass == LongExposureTimelapseFragment.class) {
            exposure_key = "LONG_EXPOSURE_TIMELAPSE_EXPOSURE";
            play_time_key = "LONG_EXPOSURE_TIMELAPSE_PLAY_TIME_MILLIS";
            fps_key = "LONG_EXPOSURE_TIMELAPSE_FPS";
            interval_key = "LONG_EXPOSURE_TIMELAPSE_INTERVAL_MILLIS";
        } else if (modeClass == FocusStackingFragment.class) {
            step_count_key = "FOCUS_STACKING_STEP";
            step_distance_key = "FOCUS_STACKING_STEP_DISTANCE";
            exposure_key = "FOCUS_STACKING_EXPOSURE";
            interval_key = "FOCUS_STACKING_INTERVAL_MILLIS";
            direction_key = "FOCUS_STACKING_SLIDE_IS_RIGHT";
        }
        // These are the default icons for every mode; the turntable and smartphone branches
        // overwrite icons 2 and 3 to match their different module order.
        iv_icon1.setImageResource(R.drawable.icon_pages);
        iv_icon2.setImageResource(R.drawable.icon_exposure);
        iv_icon3.setImageResource(R.drawable.icon_interval);
        iv_icon4.setImageResource(R.drawable.icon_play);

        // The defaults shown here match those sendCaptureCommand uses: fps 10, interval 3000 ms
        // and play time 10000 ms. Clicks go to page 1 (fps), 4 (interval) and 5 (play time). The
        // exposure module opens page 2 only for long exposure, so in basic timelapse it gets no
        // click binding here.
        if (modeClass == BasicTimelapseFragment.class || modeClass == LongExposureTimelapseFragment.class) {
            tv_description1.setText(app.getString(R.string._empty_, "" + app.settingsStore.getInt(fps_key, 10)));
            tv_description2.setText(TimeUtils.formatShortTimecode(app.settingsStore.getInt(exposure_key, CapsuleCommands.defaultInterval)));
            tv_description3.setText(TimeUtils.formatShortTimecode(app.settingsStore.getInt(interval_key, 3000)));
            tv_description4.setText(TimeUtils.formatShortTimecode(app.settingsStore.getInt(play_time_key, 10000)));
            bindTimelapseButton(modeClass, module_special1, 1);
            if(modeClass == LongExposureTimelapseFragment.class)bindTimelapseButton(modeClass, module_special2, 2);
            bindTimelapseButton(modeClass, module_special3, 4);
            bindTimelapseButton(modeClass, module_special4, 5);
        } else if (modeClass == BasicVideoFragment.class) {
            // Speed is shown as the raw stored value (default 50); the ease and mode indexes are
            // turned into names through CapsuleCommands.
            tv_description1.setText(app.getString(R.string._empty_, "" + app.settingsStore.getInt("BASIC_VIDEO_SPEED", 50)));
            tv_description2.setText(CapsuleCommands.getSpeedLevelName(app.settingsStore.getInt("BASIC_VIDEO_EASE_IN_OUT_INDEX", CapsuleCommands.defaultSpeedLevel)));
            tv_description3.setText(CapsuleCommands.getWayModeName(app.settingsStore.getInt("BASIC_VIDEO_MODE_INDEX", CapsuleCommands.defaultWayMode)));
            bindVideoPageButton(module_special1, 1);
            bindVideoPageButton(module_special2, 2);
            bindVideoPageButton(module_special3, 3);
        } else if (modeClass == FreeModeFragment.class) {
            tv_description1.setText(CapsuleCommands.getWayModeName(app.settingsStore.getInt("FREE_MODE_MODE_INDEX", CapsuleCommands.defaultWayMode)));
            tv_description2.setText(TimeUtils.formatShortTimecode((app.settingsStore.getInt("FREE_MODE_PLAY_TIME", 50000))));
            bindFreeModeButton(module_special1, 1);
            bindFreeModeButton(module_special2, 2);
        } else if (modeClass == FocusStackingFragment.class) {
            tv_description1.setText(app.getString(R.string._empty_, "" + app.settingsStore.getInt(step_count_key, 10)));
            tv_description2.setText(TimeUtils.formatShortTimecode(app.settingsStore.getInt(exposure_key, CapsuleCommands.defaultInterval)));
            tv_description3.setText(TimeUtils.formatShortTimecode(app.settingsStore.getInt(interval_key, 3000)));
            tv_description4.setText(app.getString(R.string._empty_, "" + app.settingsStore.getInt(step_distance_key, 10)));
            View module_special5 = center_layout.findViewById(R.id.module_special5);

            // module_special5 is optional. When present it shows the slide direction from
            // FOCUS_STACKING_SLIDE_IS_RIGHT (true shows Right) and opens page 5.
            if (module_special5 != null) {

                TextView tv_title5 = (TextView) module_special5.findViewById(R.id.tv_title);
                TextView tv_description5 = (TextView) module_special5.findViewById(R.id.tv_description);
                ImageView iv_icon5 = (ImageView) module_special5.findViewById(R.id.iv_icon);
                bindFocusStackingButton(modeClass, module_special5, 5);
                tv_title5.setText(R.string.direction);
                iv_icon5.setImageResource(R.drawable.finish);
                if (app.settingsStore.getBoolean(direction_key, true))
                    tv_description5.setText(R.string.right);
                else
                    tv_description5.setText(R.string.left);
            }
            // The pages do not follow module order: interval (module 3) opens page 4, and step
            // distance (module 4) opens page 3.
            bindFocusStackingButton(modeClass, module_special1, 1);
            bindFocusStackingButton(modeClass, module_special2, 2);
            bindFocusStackingButton(modeClass, module_special3, 4);
            bindFocusStackingButton(modeClass, module_special4, 3);

        } else if (modeClass == TurntableFragment.class) {
            // Turntable shows the frame count (default 10), the interval (default 1000 ms) and the
            // mode name. Its three modules open tabs 1–3 through the lock-checked
            // onTurntableItemClick.
            tv_description1.setText(app.getString(R.string._empty_, "" + app.settingsStore.getInt("TURNTABLE_FRAME", 10)));
            tv_description2.setText(TimeUtils.formatShortTimecode(app.settingsStore.getInt("TURNTABLE_INTERVAL", 1000)));
            tv_description3.setText(TurntableFragment.getModeNameAt(app.settingsStore.getInt("TURNTABLE_MODE_INDEX", CapsuleCommands.defaultMotionMode)));
            bindTurntableButton(module_special1, 1);
            bindTurntableButton(module_special2, 2);
            bindTurntableButton(module_special3, 3);
            iv_icon2.setImageResource(R.drawable.icon_interval);
            iv_icon3.setImageResource(R.drawable.icon_exposure);
        } else if (modeClass == BasicTimelapseSmartphoneFragment.class) {
            // The smartphone timelapse reads the basic timelapse keys, so both screens show the
            // same stored fps, interval and play time.
            tv_description1.setText(app.getString(R.string._empty_, "" + app.settingsStore.getInt("BASIC_TIMELAPSE_FPS", 10)));
            tv_description2.setText(TimeUtils.formatShortTimecode(app.settingsStore.getInt("BASIC_TIMELAPSE_INTERVAL_MILLIS", 3000)));
            tv_description3.setText(TimeUtils.formatShortTimecode(app.settingsStore.getInt("BASIC_TIMELAPSE_PLAY_TIME_MILLIS", 10000)));
            bindSmartphoneTimelapseButton(module_special1, 1);
            bindSmartphoneTimelapseButton(module_special2, 2);
            bindSmartphoneTimelapseButton(module_special3, 3);
            iv_icon2.setImageResource(R.drawable.icon_interval);
            iv_icon3.setImageResource(R.drawable.icon_play);
        }
    }

    /**
     * Binds btn_start. Each click checks readiness, logs an analytics event, resets the axis step
     * counters and computes per-axis travel. Then, depending on the mode, it opens a smartphone
     * screen, rejects or adjusts settings and returns, or shows a DelayedRunEvent screen whose
     * callback sends the capture commands. app and activity are captured once, when the button is
     * bound.
     */
    static public void bindStartButton(final Class modeClass, View fragmentView) {
        MyApp app = MyApp.getInstance();
        MainActivity activity = MyApp.getInstance().mainActivity;
        Button btn_start = (Button) fragmentView.findViewById(R.id.btn_start);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is logged or sent until checkAllReady passes.
                if (!MyApp.getInstance().checkAllReady()) return;
                AnalyticsEvent event = null ;
                // Eight modes map to an analytics event; every other mode leaves event null.
                if(modeClass ==FreeModeFragment.class ) {
                    event = AnalyticsEvent.FREE_MODE;
                }else if(modeClass ==BasicTimelapseFragment.class ) {
                    event = AnalyticsEvent.BASIC_TIMELAPSE;
                }else if(modeClass ==BasicVideoFragment.class ) {
                    event = AnalyticsEvent.BASIC_VIDEO;
                }else if(modeClass ==BulbRampingTimelapseFragment.class ) {
                    event = AnalyticsEvent.BULB_RAMPING_TIMELAPSE;
                }else if(modeClass ==FocusStackingFragment.class ) {
                    event = AnalyticsEvent.FOCUS_STACKING;
                }else if(modeClass ==IntervalRampingTimelapseFragment.class ) {
                    event = AnalyticsEvent.INTERVAL_RAMPING_TIMELAPSE;
                }else if(modeClass ==LongExposureTimelapseFragment.class ) {
                    event = AnalyticsEvent.LONG_EXPOSURE_TIMELAPSE;
                }else if(modeClass ==TurntableFragment.class ) {
                    event = AnalyticsEvent.TURN_TABLE;
                }
                AnalyticsHelper.logEvent(event);
                PresetKeys keys = new PresetKeys(modeClass);
                // Each axis in the setup is told its current step is 1 before any mode branch
                // runs, so this also happens on paths that return early without starting.
                if (app.getSetupType().hasPan())
                    app.sendData(app.panDevice, CapsuleCommands.buildCurrentStepCommand(1L));
                if (app.getSetupType().hasTilt())
                    app.sendData(app.tiltDevice, CapsuleCommands.buildCurrentStepCommand(1L));
                if (app.getSetupType().hasSlide())
                    app.sendData(app.slideDevice, CapsuleCommands.buildCurrentStepCommand(1L));

                // Every mode except basic video uses these defaults: ease bytes of 1 and a base
                // speed of 100 before the scaling below.
                byte easeGroup = 1;
                byte easeHead = 1;
                byte easeTail = 1;
                int speed = 100;


                if (modeClass == BasicVideoFragment.class) {
                    // All three ease bytes come from the same stored index, so group, head and
                    // tail always match for basic video.
                    easeGroup = CapsuleCommands.SpeedLevel.values()[app.settingsStore.getInt("BASIC_VIDEO_EASE_IN_OUT_INDEX", CapsuleCommands.defaultSpeedLevel)].value;
                    easeHead = CapsuleCommands.SpeedLevel.values()[app.settingsStore.getInt("BASIC_VIDEO_EASE_IN_OUT_INDEX", CapsuleCommands.defaultSpeedLevel)].value;
                    easeTail = CapsuleCommands.SpeedLevel.values()[app.settingsStore.getInt("BASIC_VIDEO_EASE_IN_OUT_INDEX", CapsuleCommands.defaultSpeedLevel)].value;
                }

                // Stored distances become step counts. Pan and tilt use degrees × 1280 (90 becomes
                // 115200). Slide uses its value × a factor chosen by the same slider-name check as
                // formatDistance (5 becomes 43789 with the V2 prefix, 57736 otherwise). The int
                // casts truncate.
                int panTime = (int) (app.settingsStore.getInt(keys.panKey, 90) * 1280f);
                int tiltTime = (int) (app.settingsStore.getInt(keys.tiltKey, 90) * 1280f);
                int slideTime = (int) (app.settingsStore.getInt(keys.slideKey, 5) * ((app.slideDevice != null && app.slideDevice.getName().startsWith("CAPSULESLIDERV2")) ? 8757.895f : 11547.344f));
                // interval is the largest travel among enabled axes; applyAxisLimits also marks
                // the leader device. It feeds the interval checks below and each device's command.
                long interval = applyAxisLimits(panTime, tiltTime, slideTime);

                if (modeClass == BasicVideoFragment.class) {
                    speed = app.settingsStore.getInt("BASIC_VIDEO_SPEED", 50);
                    // The smartphone flags are static and are cleared as soon as they redirect, so
                    // they reroute only one press each time they are set.
                    if (BasicVideoFragment.smartphoneMode) {
                        activity.fragmentStack.showFragment(new BasicVideoSmartphoneFragment());
                        BasicVideoFragment.smartphoneMode = false;
                        return;
                    }
                } else if (modeClass == FreeModeFragment.class) {
                    if (FreeModeFragment.freeModeEnabled) {
                        activity.fragmentStack.showFragment(new FreeModeSmartphoneFragment());
                        FreeModeFragment.freeModeEnabled = false;
                        return;
                    }

                }
                // Scales the base speed by the stored device speed divided by 100, with the
                // integer division done first. The default gives 100 × (20000/100) = 20000; a
                // video speed of 50 gives 10000.
                speed = speed * (app.settingsStore.getInt("FINAL_SPEED_VALUE_FROM_DEVICE", 20000) / 100);
                // If validation fails, or succeeds in smartphone mode, the click ends after
                // registerCallbacks on the current screen. Only a valid basic timelapse outside
                // smartphone mode continues to the send below.
                if (modeClass == BasicTimelapseFragment.class) {
                    boolean valid = BasicTimelapseFragment.validateTimelapseSettings();
                    if (valid && BasicTimelapseFragment.smartphoneMode) {
                        activity.fragmentStack.getCurrentFragment().registerCallbacks();
                        activity.fragmentStack.showFragment(new BasicTimelapseSmartphoneFragment());
                        BasicTimelapseFragment.smartphoneMode = false;
                        return;
                    } else if (!valid) {
                        activity.fragmentStack.getCurrentFragment().registerCallbacks();
                        return;
                    }

                } else if (modeClass == FocusStackingFragment.class) {

                    // Focus stacking checks that its stored interval is long enough for the moves.
                    // The travel is step distance × step count (5 × 5 = 25 with the defaults), and
                    // calcStepInterval gives the needed interval.
                    long panoOverLap = 1000;

                    int step_count = app.settingsStore.getInt("FOCUS_STACKING_STEP", 5);
                    int step_distance = app.settingsStore.getInt("FOCUS_STACKING_STEP_DISTANCE", 5);
                    long interval_millis = app.settingsStore.getInt("FOCUS_STACKING_INTERVAL_MILLIS", 3000);
                    int view_point_count = step_count;

                    // A count of one or fewer is raised to 2 for this computation only; the stored
                    // step count is not changed.
                    if (view_point_count <= 1) {
                        view_point_count = 2;
                        step_count = 2;
                    }
                    int shooting_count = 1;
                    int move_steps = step_distance * step_count;
                    long calculated_interval = CapsuleCommands.calcStepInterval(shooting_count * 1000, speed, view_point_count, 1, panoOverLap, move_steps);
                    // If the stored interval is shorter, it is raised to the computed one, a
                    // message tells the user, and nothing is sent. On the next press the stored
                    // value equals the computed one, so this strict check does not trip again.
                    if (calculated_interval > interval_millis) {
                        app.settingsStore.setInt("FOCUS_STACKING_INTERVAL_MILLIS", (int) calculated_interval);
                        app.showFormattedMessage(R.string.interval_set_to_x, "" + TimeUtils.formatShortTimecode(calculated_interval));
                        activity.fragmentStack.getCurrentFragment().registerCallbacks();
                        return;
                    }

                } else if (modeClass == MultiRowPanoramaFragment.class) {
                    activity.fragmentStack.getCurrentFragment().registerCallbacks();
                    return;
                } else if (modeClass == LongExposureTimelapseFragment.class) {
                    // Long exposure and bulb ramping run the same check. calcStepInterval gets
                    // 1000, the scaled speed, the stored fps, 1, the stored play time and the
                    // largest axis travel. A longer result replaces the stored interval and ends
                    // the click.
                    long interval_millis = app.settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_INTERVAL_MILLIS", 3000);
                    long calculated_interval = CapsuleCommands.calcStepInterval(1 * 1000, speed,
                            app.settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_FPS", 10),
                            1,
                            app.settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_PLAY_TIME_MILLIS", 10000),
                            interval);
                    if (calculated_interval > interval_millis) {
                        app.settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_INTERVAL_MILLIS", (int) calculated_interval);
                        app.showFormattedMessage(R.string.interval_set_to_x, "" + TimeUtils.formatShortTimecode(calculated_interval));
                        activity.fragmentStack.getCurrentFragment().registerCallbacks();
                        return;
                    }
                } else if (modeClass == BulbRampingTimelapseFragment.class) {
                    long interval_millis = app.settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INTERVAL", 3000);
                    long calculated_interval = CapsuleCommands.calcStepInterval(
                            1 * 1000, speed,
                            app.settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FPS", 10),
                            1,
                            app.settingsStore.getInt("BULB_RAMPING_TIMELAPSE_PLAY_TIME", 10000),
                            interval);
                    // The outcome matches long exposure, but it uses the bulb ramping interval
                    // key, which has no _MILLIS suffix.
                    if (calculated_interval > interval_millis) {
                        app.settingsStore.setInt("BULB_RAMPING_TIMELAPSE_INTERVAL", (int) calculated_interval);
                        app.showFormattedMessage(R.string.interval_set_to_x, "" + TimeUtils.formatShortTimecode(calculated_interval));
                        activity.fragmentStack.getCurrentFragment().registerCallbacks();
                        return;
                    }
                } else if (modeClass == IntervalRampingTimelapseFragment.class) {
                    // This follows the same pattern as basic timelapse: only a valid interval
                    // ramping run outside smartphone mode reaches the send.
                    boolean valid = IntervalRampingTimelapseFragment.validateRampingInterval(activity);
                    if (valid && IntervalRampingTimelapseFragment.smartphoneMode) {
                        activity.fragmentStack.getCurrentFragment().registerCallbacks();
                        activity.fragmentStack.showFragment(new IntervalRampingTimelapseSmartphoneFragment());
                        IntervalRampingTimelapseFragment.smartphoneMode = false;
                        return;
                    } else if (!valid) {
                        activity.fragmentStack.getCurrentFragment().registerCallbacks();
                        return;
                    }
                } else if (modeClass == FreeModeFragment.class) {

                    // Free mode compares whole seconds. A play time of 10000 ms is 10 s. If
                    // computeMoveTime returns 12500 ms (12 s), the play time is raised to 12500
                    // and the click ends; 10500 ms (10 s) lets the run go ahead.
                    int demo_play_seconds = app.settingsStore.getInt("FREE_MODE_PLAY_TIME", 10000) / 1000;
                    long max_steps = applyAxisLimits(panTime, tiltTime, slideTime);

                    int move_time = (int) CapsuleCommands.computeMoveTime(0, 1000, app.settingsStore.getInt("FINAL_SPEED_VALUE_FROM_DEVICE", 20000), 1, max_steps);

                    if (demo_play_seconds < move_time / 1000) {
                        app.settingsStore.setInt("FREE_MODE_PLAY_TIME", move_time);
                        app.showFormattedMessage(R.string.play_time_set_to_x, "" + TimeUtils.formatShortTimecode(move_time));
                        activity.fragmentStack.getCurrentFragment().registerCallbacks();
                        return;
                    } else {
                        // Free mode sends with its own values: moveTime 10000, every ease byte 1,
                        // and the summed step-table travel for the chosen seconds in place of the
                        // axis interval.
                        long totalTravellingLengthMicron = FreeModeFragment.sumStepTable(demo_play_seconds);
                        activity.fragmentStack.showFragment(DelayedRunEvent.newInstance(modeClass, () -> sendCaptureForAxes(modeClass, app, keys.panDirectionKey, keys.tiltDirectionKey, keys.slideDirectionKey, panTime, tiltTime, slideTime, 1000, 10000, 1, 1, 1, totalTravellingLengthMicron)));
                        return;
                    }
                }
                // These are copied into finals because the lambda may only capture effectively
                // final locals, and these were reassigned above. panTime, tiltTime and slideTime
                // are assigned only once, so they are captured directly.
                final int finalSpeed = speed;
                final byte finalEaseGroup = easeGroup;
                final byte finalEaseHead = easeHead;
                final byte finalEaseTail = easeTail;
                // The send is passed as a callback to the DelayedRunEvent screen rather than run
                // here; shootTime is 1000 for every mode.
                activity.fragmentStack.showFragment(DelayedRunEvent.newInstance(modeClass, () -> sendCaptureForAxes(modeClass, app, keys.panDirectionKey, keys.tiltDirectionKey, keys.slideDirectionKey, panTime, tiltTime, slideTime, 1000, finalSpeed, finalEaseGroup, finalEaseHead, finalEaseTail, interval)));
            }
        });
    }

    /**
     * Ignored while the current screen has navigation locked; otherwise it opens a
     * PresetListFragment set to modeClass as its preset type.
     */
    private static void onPresetsClick(final Class modeClass, View v) {
        if (MyApp.getInstance().mainActivity.fragmentStack.getCurrentFragment().isNavigationLocked()) return;
        PresetListFragment fragment = new PresetListFragment();
        fragment.setPresetType(modeClass);
        MyApp.getInstance().mainActivity.fragmentStack.showFragment(fragment);
    }

    /**
     * This has no navigation-lock check; the LearnMotionFragment is given modeClass before it is
     * shown.
     */
    private static void onLearnMotionClick(final Class modeClass, MainActivity activity, View v) {
        LearnMotionFragment fragment = new LearnMotionFragment();
        fragment.setModeClass(modeClass);
        activity.fragmentStack.showFragment(fragment);
    }


    /**
     * Reads the stored time again at click time, so the picker starts from the latest value; 0 is
     * passed as null, meaning none.
     */
    private static void onScheduleClick(MyApp app, final String final_schedule_key,
                                        MainActivity activity, final Button btn_schedule, View v) {
        long schedule_millis = app.settingsStore.getLong(final_schedule_key, 0);
        DateTimePickerDialog.showDateTimePicker(activity, schedule_millis == 0 ? null : schedule_millis, new DateTimePickerDialog.DateCallback() {
            @Override
            public void onDateSelected(Long timestamp) {
                // A null result clears the schedule by removing the key; otherwise the chosen
                // timestamp is stored. Either way the button label is refreshed through
                // updateScheduleLabel.
                if (timestamp == null) {
                    app.settingsStore.removeKey(final_schedule_key);
                    updateScheduleLabel(btn_schedule, null);
                } else {
                    app.settingsStore.setLong(final_schedule_key, timestamp);
                    updateScheduleLabel(btn_schedule, timestamp);
                }
            }
        });

    }

    /**
     * Opens the focus stacking settings screen for modeClass at page, unless navigation is locked.
     */
    static private void onFocusStackingItemClick(final Class modeClass, int page, View v) {
        if (MyApp.getInstance().mainActivity.fragmentStack.getCurrentFragment().isNavigationLocked())
            return;

        // Uses the app.ui2 FocusStackingFragment settings screen; the bare name in this class
        // refers to the imported app.capture mode class.
        MyApp.getInstance().mainActivity.fragmentStack.showFragment(app.ui2.FocusStackingFragment.newInstance(modeClass, page));
    }

    static private void onTimelapseItemClick(final Class modeClass, int page, View v) {
        if (MyApp.getInstance().mainActivity.fragmentStack.getCurrentFragment().isNavigationLocked())
            return;
        MyApp.getInstance().mainActivity.fragmentStack.showFragment(TimelapseSettingsFragment2.newInstance(modeClass, page));
    }

    /**
     * Turntable settings are opened with setTab rather than a factory method; page comes from
     * bindModuleTexts as 1–3.
     */
    static private void onTurntableItemClick(int page, View v) {
        if (MyApp.getInstance().mainActivity.fragmentStack.getCurrentFragment().isNavigationLocked())
            return;
        TurntableSettingsFragment fragment = new TurntableSettingsFragment();
        fragment.setTab(page);
        MyApp.getInstance().mainActivity.fragmentStack.showFragment(fragment);
    }

    /**
     * Builds and sends one device's command for modeClass. Bulb ramping, interval ramping, basic
     * video and free mode each build their command in their own branch and return, and any class
     * not listed returns without sending. Only basic timelapse, long exposure and focus stacking
     * reach the shared code after the chain. The trigger time comes from the mode's schedule key,
     * which is 0 when unset.
     */
    private static void sendCaptureCommand(Class modeClass, CapsuleBleDevice device, boolean direction, long extractParam, int shootTime, int moveTime, byte easeGroup, long interval) {
        MyApp app = MyApp.getInstance();
        MainActivity activity = MyApp.getInstance().mainActivity;

        // Basic timelapse keeps this shared pulse-length key as its exposure; long exposure and
        // focus stacking replace it with their own.
        String exposureMillis_key = "SETTINGS_PULSE_LENGTH_MILLIS";
        String interval_millis_key = null;
        String playTime_millis_key = null;
        String fps_key = null;
        String modeIndex_key = null;
        String step_key = null, step_distance_key = null;
        String schedule_millis_key = null;
        if (modeClass == BasicTimelapseFragment.class) {
            fps_key = "BASIC_TIMELAPSE_FPS";
            modeIndex_key = "BASIC_TIMELAPSE_MODE_INDEX";
            interval_millis_key = "BASIC_TIMELAPSE_INTERVAL_MILLIS";
            playTime_millis_key = "BASIC_TIMELAPSE_PLAY_TIME_MILLIS";
            schedule_millis_key = "BASIC_TIMELAPSE_SCHEDULE_MILLIS";
        } else if (modeClass == LongExposureTimelapseFragment.class) {
            fps_key = "LONG_EXPOSURE_TIMELAPSE_FPS";
            modeIndex_key = "LONG_EXPOSURE_TIMELAPSE_MODE_INDEX";
            exposureMillis_key = "LONG_EXPOSURE_TIMELAPSE_EXPOSURE";
            interval_millis_key = "LONG_EXPOSURE_TIMELAPSE_INTERVAL_MILLIS";
            playTime_millis_key = "LONG_EXPOSURE_TIMELAPSE_PLAY_TIME_MILLIS";
            schedule_millis_key = "LONG_EXPOSURE_TIMELAPSE_SCHEDULE_MILLIS";
        } else if (modeClass == FocusStackingFragment.class) {
            step_key = "FOCUS_STACKING_STEP";
            schedule_millis_key = "FOCUS_STACKING_SCHEDULE_MILLIS";
            step_distance_key = "FOCUS_STACKING_STEP_DISTANCE";
            exposureMillis_key = "FOCUS_STACKING_EXPOSURE";
            playTime_millis_key = "FOCUS_STACKING_PLAY_TIME_MILLIS";
            interval_millis_key = "FOCUS_STACKING_INTERVAL_MILLIS";
        } else if (modeClass == BulbRampingTimelapseFragment.class) {
            fps_key = "BULB_RAMPING_TIMELAPSE_FPS";
            exposureMillis_key = "BULB_RAMPING_TIMELAPSE_INITIAL_EXPOSURE";
            modeIndex_key = "BULB_RAMPING_TIMELAPSE_MODE_INDEX";
            // The frame count is play time × fps / 1000 in integer math, so 10000 ms at 10 fps
            // gives 100. exp1 and exp2 fill the two exposure slots, both defaulting to 250. The
            // single stored interval fills both interval slots.
            final int exp1 = app.settingsStore.getInt(exposureMillis_key, 250);
            final int exp2 = app.settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FINAL_EXPOSURE", 250);
            final int interval_millis = app.settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INTERVAL", 3000);
            final int play_time = app.settingsStore.getInt("BULB_RAMPING_TIMELAPSE_PLAY_TIME", 10000);
            app.sendData(device, CapsuleCommands.buildTimeLapseCommand(
                    CapsuleCommands.getIdForClass(modeClass),
                    device.getUserData().timeSync.computeCommandTriggerTime(app.settingsStore.getLong("BULB_RAMPING_TIMELAPSE_SCHEDULE_MILLIS", 0)),
                    play_time * app.settingsStore.getInt(fps_key, 10) / 1000,
                    CapsuleCommands.TimelapseMode.values()[app.settingsStore.getInt(modeIndex_key, CapsuleCommands.defaultTimelapseMode)],
                    exp1,
                    exp2,
                    interval_millis,
                    interval_millis,
                    direction ? 1 : 0,
                    extractParam,
                    shootTime,
                    moveTime,
                    easeGroup,
                    interval,
                    (byte) app.settingsStore.getInt(fps_key, 10),
                    device.getUserData().getPosition(),
                    device.getUserData().groupId,
                    device.getUserData().groupMemberInfo
            ));
            return;
        } else if (modeClass == IntervalRampingTimelapseFragment.class) {
            fps_key = "INTERVAL_RAMPING_TIMELAPSE_FPS";
            modeIndex_key = "INTERVAL_RAMPING_TIMELAPSE_MODE_INDEX";
            // The pulse length fills both exposure slots.
            int play_time = app.settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME", 10000);
            int initial_interval = app.settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL", 3000);
            int final_interval = app.settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", 3000);
            // Interval ramping leaves exposureMillis_key at the shared pulse-length key. Its two
            // interval slots carry the initial and final interval, each defaulting to 3000.
            int pulse = app.settingsStore.getInt(exposureMillis_key, CapsuleCommands.defaultInterval);
            app.sendData(device, CapsuleCommands.buildTimeLapseCommand(
                    CapsuleCommands.getIdForClass(modeClass),
                    device.getUserData().timeSync.computeCommandTriggerTime(app.settingsStore.getLong("INTERVAL_RAMPING_TIMELAPSE_SCHEDULE_MILLIS", 0)),
                    play_time * app.settingsStore.getInt(fps_key, 10) / 1000,
                    CapsuleCommands.TimelapseMode.values()[app.settingsStore.getInt(modeIndex_key, CapsuleCommands.defaultTimelapseMode)],
                    pulse,
                    pulse,
                    initial_interval,
                    final_interval,
                    direction ? 1 : 0,
                    extractParam,
                    shootTime,
                    moveTime,
                    easeGroup,
                    interval,
                    (byte) app.settingsStore.getInt(fps_key, 10),
                    device.getUserData().getPosition(),
                    device.getUserData().groupId,
                    device.getUserData().groupMemberInfo
            ));
            return;
        } else if (modeClass == BasicVideoFragment.class) {
            // The WayMode is chosen by the stored index. Apart from the keys read, the only
            // difference from the free mode branch is the last argument, which is true here and
            // false there.
            CapsuleCommands.WayMode wayMode = CapsuleCommands.WayMode.values()[app.settingsStore.getInt("BASIC_VIDEO_MODE_INDEX", CapsuleCommands.defaultWayMode)];
            app.sendData(device, CapsuleCommands.buildVideoModeCommand(
                    CapsuleCommands.getIdForClass(modeClass),
                    device.getUserData().timeSync.computeCommandTriggerTime(app.settingsStore.getLong("BASIC_VIDEO_SCHEDULE_MILLIS", 0)),
                    direction,
                    wayMode.value,
                    extractParam,
                    shootTime,
                    moveTime,
                    easeGroup,
                    interval,
                    (byte) 0,
                    device.getUserData().getPosition(),
                    device.getUserData().groupId,
                    device.getUserData().groupMemberInfo,
                    true
            ));
            return;
        } else if (modeClass == FreeModeFragment.class) {
            CapsuleCommands.WayMode wayMode = CapsuleCommands.WayMode.values()[app.settingsStore.getInt("FREE_MODE_MODE_INDEX", CapsuleCommands.defaultWayMode)];
            app.sendData(device, CapsuleCommands.buildVideoModeCommand(
                    CapsuleCommands.getIdForClass(modeClass),
                    device.getUserData().timeSync.computeCommandTriggerTime(app.settingsStore.getLong("FREE_MODE_SCHEDULE_MILLIS", 0)),
                    direction,
                    wayMode.value,
                    extractParam,
                    shootTime,
                    moveTime,
                    easeGroup,
                    interval,
                    (byte) 0,
                    device.getUserData().getPosition(),
                    device.getUserData().groupId,
                    device.getUserData().groupMemberInfo,
                    false
            ));
            return;
        } else {
            return;
        }
        // Reached only by basic timelapse, long exposure and focus stacking. Keys left null for a
        // mode, such as fps for focus stacking, are still read, but their values are not used in
        // that mode's command.
        int fps = app.settingsStore.getInt(fps_key, 10);
        int mode_index = app.settingsStore.getInt(modeIndex_key, CapsuleCommands.defaultTimelapseMode);
        int interval_millis = app.settingsStore.getInt(interval_millis_key, 3000);
        int play_time_millis = app.settingsStore.getInt(playTime_millis_key, 10000);
        int step_count = app.settingsStore.getInt(step_key, 5);
        int step_distance = app.settingsStore.getInt(step_distance_key, 5);
        int exposure = app.settingsStore.getInt(exposureMillis_key, CapsuleCommands.defaultInterval);
        long scheduleMillis = app.settingsStore.getLong(schedule_millis_key, 0);

        // Timelapse modes send play time × fps / 1000 frames (10000 ms at 10 fps gives 100) with
        // the given extractParam and interval. Focus stacking sends step_count frames in
        // SHOOT_MOVE_SHOOT mode, with interval 0 and 5 as the byte. It replaces extractParam with
        // step_distance × (step_count − 1), so 5 steps of 5 give 20.
        if (modeClass != FocusStackingFragment.class)
            app.sendData(device, CapsuleCommands.buildTimeLapseCommand(
                    CapsuleCommands.getIdForClass(modeClass),
                    device.getUserData().timeSync.computeCommandTriggerTime(scheduleMillis),
                    play_time_millis * fps / 1000,
                    CapsuleCommands.TimelapseMode.values()[mode_index],
                    exposure,
                    exposure,
                    interval_millis,
                    interval_millis,
                    direction ? 1 : 0,
                    extractParam,
                    shootTime,
                    moveTime,
                    easeGroup,
                    interval,
                    (byte) fps,
                    device.getUserData().getPosition(),
                    device.getUserData().groupId,
                    device.getUserData().groupMemberInfo
            ));
        else
            app.sendData(device, CapsuleCommands.buildTimeLapseCommand(
                    CapsuleCommands.getIdForClass(modeClass),
                    device.getUserData().timeSync.computeCommandTriggerTime(scheduleMillis),
                    step_count,
                    CapsuleCommands.TimelapseMode.SHOOT_MOVE_SHOOT,
                    exposure,
                    exposure,
                    interval_millis,
                    interval_millis,
                    direction ? 1 : 0,
                    step_distance * (step_count - 1),
                    shootTime,
                    moveTime,
                    easeGroup,
                    0L,
                    (byte) 5,
                    device.getUserData().getPosition(),
                    device.getUserData().groupId,
                    device.getUserData().groupMemberInfo
            ));
    }

    /**
     * Focus stacking drives only the slide device; other modes send to each axis in the setup. Pan
     * gets s0 and speedGroup, tilt gets s1 and speedHead, and slide gets s2 and speedTail, each
     * speed narrowed to a byte. Each device's direction comes from its stored direction key,
     * defaulting to true.
     */
    static private void sendCaptureForAxes(Class modeClass, MyApp app, String panKey, String tiltKey, String slideKey, long s0, long s1, long s2, int shootTime, int moveTime, int speedGroup, int speedHead, int speedTail, long interval) {

        if (modeClass != FocusStackingFragment.class) {
            if (MyApp.getInstance().getSetupType().hasPan())
                sendCaptureCommand(modeClass, MyApp.getInstance().panDevice, app.settingsStore.getBoolean(panKey, true), s0, shootTime, moveTime, (byte) speedGroup, interval);
            if (MyApp.getInstance().getSetupType().hasTilt())
                sendCaptureCommand(modeClass, MyApp.getInstance().tiltDevice, app.settingsStore.getBoolean(tiltKey, true), s1, shootTime, moveTime, (byte) speedHead, interval);
            if (MyApp.getInstance().getSetupType().hasSlide())
                sendCaptureCommand(modeClass, MyApp.getInstance().slideDevice, app.settingsStore.getBoolean(slideKey, true), s2, shootTime, moveTime, (byte) speedTail, interval);
        } else {
            if (MyApp.getInstance().getSetupType().hasSlide())
                sendCaptureCommand(modeClass, MyApp.getInstance().slideDevice, app.settingsStore.getBoolean(slideKey, true), s2, shootTime, moveTime, (byte) speedTail, interval);
        }
    }
}
