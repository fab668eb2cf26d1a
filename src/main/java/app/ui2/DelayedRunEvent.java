/*
 * Shows the status of a running or scheduled capture job across the connected motion devices and
 * lets the user stop it. onCreateView adds one pager page for each axis the setup has, runs the
 * ready callback once, sends a staggered job-info query to every device and starts two handler
 * loops that repaint the setup and job countdowns. Device replies come through onResponseReceived.
 * Job-info replies pick the mode class, the title and the info tiles; progress notifications move
 * the circle or slider views and update deadlines and panorama rows; completion notifications
 * either return to the mode screen or pass a pan-tilt panorama to the other axis. The deadlines,
 * panorama flags and row counters are written inside handler-posted runnables and read by the
 * countdown loops, and onDestroyView removes both loops.
 */
package app.ui2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.ble.CapsuleBleDevice;
import app.capture.BasicTimelapseFragment;
import app.capture.BasicVideoFragment;
import app.capture.BulbRampingTimelapseFragment;
import app.capture.FocusStackingFragment;
import app.capture.FragmentHdrTimeLapse;
import app.capture.IntervalRampingTimelapseFragment;
import app.capture.LongExposureTimelapseFragment;
import app.capture.MultiRowPanoramaFragment;
import app.capture.StarTrackerFragment;
import app.devicelist.PanoramaAdapter;
import app.devicelist.PanoramaPagerAdapter;
import app.modes.ui.FrameCounter;
import app.modes.ui.ProgressInfo;
import app.modes.ui.StatusController;
import app.modes.ui.SliderView;
import app.ui.TimeUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.PacketBuilder;
import com.rd.PageIndicatorView;

import java.util.ArrayList;

public class DelayedRunEvent extends BaseFragment {

    private static final String TAG = DelayedRunEvent.class.getSimpleName();
    /**
     * Mode that navigateToMode opens and that picks the tiles; set by newInstance and replaced
     * whenever a job-info reply carries a command id that getClassById resolves.
     */
    public Class modeClass = null;
    /**
     * Runs at most once, from onCreateView, guarded by started and synchronized on the runnable
     * itself.
     */
    public Runnable readyCallback = null;
    /**
     * Step value sent as the vertical argument of pan-tilt panorama commands; it advances only
     * once both horizontalDone and verticalDone are set.
     */
    private int panoramaStep = 0;
    /**
     * Wall-clock millis at which the job ends; null until a progress notification arrives from a
     * time-synced device, and jobCountdown draws nothing while it is null.
     */
    private Long jobDeadline = null;
    /**
     * Wall-clock millis at which setup starts, set from a job-info reply's remaining time;
     * setupCountdown draws nothing while it is null.
     */
    private Long setupDeadline = null;
    private ViewPager viewPager;
    PageIndicatorView pageIndicator;
    private TextView remainingTimeText;
    private TextView remainingFrameText;
    private TextView scheduleText;
    boolean started = false;
    /**
     * Set once a job-info reply names the multi-row panorama mode; it changes how completion
     * notifications are handled and turns on row tracking in progress notifications.
     */
    boolean panoramaMode;
    boolean horizontalDone;
    boolean verticalDone;
    /**
     * Set from the setup type in onCreateView; for setup types other than PAN, PAN_SLIDE and
     * PAN_TILT it keeps its current value, which is false on a new instance.
     */
    boolean isPanTilt;
    private LinearLayout endBox;
    private RecyclerView panoramaList;
    private View centerBorder;
    private View firstTab;
    private View secondTab;
    private View thirdTab;
    private View fourthTab;
    private View fifthTab;
    private View sixthTab;
    PanoramaAdapter panoramaAdapter;
    private PanoramaPagerAdapter pagerAdapter;
    /**
     * Tile that shows battery level; jobCountdown rebinds it on every tick once a mode branch has
     * chosen it.
     */
    private View activeTile;
    private StatusController tabStatus;
    /**
     * Nothing in this class changes it from 0, so row 0 receives progress while panoramaCount is
     * 0.
     */
    int currentIndex = 0;
    /**
     * Index of the panorama row that is filling now; it advances by at most one per progress
     * notification.
     */
    int panoramaCount = 0;
    /**
     * Marks that the first row boundary has not yet been crossed; it selects the first of the two
     * row-advance tests.
     */
    boolean firstFrame = true;
    /**
     * Row counters shared with panoramaAdapter; progress updates mutate these objects in place and
     * then notify the adapter by index.
     */
    ArrayList<FrameCounter> frameItems = new ArrayList<>();
    /**
     * Hides all six tiles; callers then bind only the tiles their mode uses, because bindTile
     * makes each bound tile visible again.
     */
    private void hideTabs() {
        firstTab.setVisibility(View.GONE);
        secondTab.setVisibility(View.GONE);
        thirdTab.setVisibility(View.GONE);
        fourthTab.setVisibility(View.GONE);
        fifthTab.setVisibility(View.GONE);
        sixthTab.setVisibility(View.GONE);
    }
    /**
     * Video and free mode show only the pager, star tracker leaves visibility as it is, and every
     * other mode also shows the center border and the end box that holds the frame counter, which
     * onCreateView hides at first.
     */
    private void showTabsFor(Class mode) {
        if (mode == BasicVideoFragment.class || mode == FreeModeFragment.class) {
            viewPager.setVisibility(View.VISIBLE);
        }
        else if (mode == StarTrackerFragment.class) {
        }
        else {
            viewPager.setVisibility(View.VISIBLE);
            centerBorder.setVisibility(View.VISIBLE);
            endBox.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Repaints the setup countdown and reposts itself every 50 ms even while setupDeadline is
     * null. Only the removeCallbacks in onDestroyView ends the loop. The remaining time is clamped at 0, so
     * an expired deadline shows zero instead of a negative value.
     */
    private final Runnable setupCountdown = new Runnable() {
        @Override
        public void run() {
            if (setupDeadline != null) {
                long remainingMs = setupDeadline - System.currentTimeMillis();
                if (remainingMs <= 0) remainingMs = 0;

                // The text is rebuilt on every 50 ms tick, so it follows the clock without further
                // calls.
                scheduleText.setText("Setup will start in\n" + TimeUtils.formatDuration(remainingMs));

            }
            // Reposting happens whether or not a deadline is set, so the loop keeps running before
            // the first job-info reply.
            handler.postDelayed(setupCountdown, 50);
        }
    };
    /**
     * Repaints the job countdown and the battery tile every 10 ms. The loop ends only when isAdded()
     * fails while a deadline is set; otherwise it ends only through onDestroyView.
     */
    private final Runnable jobCountdown = new Runnable() {
        @Override
        public void run() {
            if (jobDeadline != null) {
                // Returning here without reposting is the one way this loop ends by itself.
                if (!isAdded()) {
                    return;
                }
                long remainingMs = jobDeadline - System.currentTimeMillis();
                if (remainingMs < 0) remainingMs = 0;

                remainingTimeText.setText("" + TimeUtils.formatShortTimecode(remainingMs));
                // Battery text is read from the device of the page currently on screen, so swiping
                // the pager changes which device's level the tile shows.
                if (activeTile != null && pagerAdapter.getActivePage().device != null) {
                    bindTile(activeTile, R.drawable.icon_pages, getString(R.string.battery), pagerAdapter.getActivePage().device.getUserData().getPercentText(getMainActivity()));
                }
            }
            handler.postDelayed(jobCountdown, 10);
        }
    };

    /**
     * Stop commands are only posted with staggered delays, while navigation happens at once;
     * onDestroyView does not remove those posted runnables.
     */
    private  void onStopClicked(View view) {
        stopAllJobs();
        navigateToMode();
    }

    /**
     * The status tiles are refreshed at once, and the device's job-info reply comes back later
     * through onResponseReceived.
     */
    private void refreshAndRequestJobInfo(CapsuleBleDevice device) {
        tabStatus.update();
        sendCommand(device, CapsuleCommands.buildCurrentJobInfoCommand());
    }

    private void refreshStatus() {
        tabStatus.update();
    }

    /**
     * The Bundle stays empty; the mode class and callback live only in the fields.
     */
    public static DelayedRunEvent newInstance(Class modeClass, Runnable readyCallback) {
        Bundle args = new Bundle();
        DelayedRunEvent fragment = new DelayedRunEvent();
        fragment.modeClass = modeClass;
        fragment.readyCallback = readyCallback;
        fragment.setArguments(args);
        return fragment;
    }

    private void navigateToMode() {
        // This is reached from handler-posted runnables that can run after the fragment is
        // detached, so the isAdded guard stops navigation from a detached fragment.
        if (!isAdded()) {
            return;
        }
        BaseFragment fragment = CapsuleCommands.newInstanceForClass(modeClass);
        navigateTo(fragment);
    }

    /**
     * Builds one multi-row panorama command from stored settings, each with a default, plus the
     * target device's time sync, position and group ids. dimension 0 is used for the pan device
     * and 1 for the tilt device.
     */
    private void sendPanoramaCommand(CapsuleBleDevice device, int step, int dimension) {
        long angleofviewhorizontal = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL", 90);
        long angleofviewvertical = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", 90);
        long frameoverlap = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_OVERLAP", 50);
        long exposure = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS", 250);
        long frameinterval = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FRAME_DELAY", 3000);
        long slideroffsetmm = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FOCAL_PO\u0130NT", 100);
        // The camera sensor setting is mapped twice, once to the overlap option and once to the
        // focal length option.
        long numberofpictures = CapsuleCommands.getOverlapOption(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0));
        long focallength = CapsuleCommands.getFocalLengthOption(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0));
        long ratio = CapsuleCommands.getAspectRatioCode(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT", 0));
        boolean backstop = MultiRowPanoramaFragment.panoramaEnabled;
        // Only a pan-device call (dimension 0) sets this flag.
        boolean startnewsystem = dimension == 0;
        long vertical = step;
        // The stored schedule time is turned into a trigger time through the device's time sync
        // before it is sent.
        long scheduledMillis = device.getUserData().timeSync.computeCommandTriggerTime(getApp().settingsStore.getLong("MULTI_ROW_PANORAMA__SCHEDULE_MILLIS", 0L));
        long startcamera = CapsuleCommands.getSensorSizeOption(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT", 0));
        long commandId = CapsuleCommands.getIdForClass(MultiRowPanoramaFragment.class);
        long delayedTiggerRemainingTime = 0;
        long runmode = device.getUserData().getPosition();
        byte groupId = device.getUserData().groupId.byteValue();
        byte memberId = device.getUserData().groupMemberInfo.byteValue();
        long reserved = 0;
        sendCommand(device, CapsuleCommands.buildMultirowPanoramaCommand(numberofpictures, focallength, ratio, slideroffsetmm, startcamera, frameoverlap, exposure, exposure, angleofviewhorizontal, angleofviewvertical, backstop, frameinterval, frameinterval, startnewsystem, vertical, scheduledMillis, commandId, delayedTiggerRemainingTime, runmode, groupId, memberId, reserved));
    }
    /**
     * Splits the total frame count into five rows and rounds to the nearest whole number, for
     * example 37 gives 7.4 and so 7, and 38 gives 7.6 and so 8; a total of 0 gives 0.
     */
    private int framesPerRow(long totalFrame) {
        float a = totalFrame / 5f;
        return Math.round(a);
    }
    /**
     * Each new counter starts at 0 of 100; progress notifications later replace the total with the
     * real per-row figure.
     */
    private void addFrameItems(int row) {
        for (int i = 0; i < row; i++) {
            FrameCounter item = new FrameCounter();
            item.setTotal(100);
            item.setCurrent(0);
            frameItems.add(item);
        }
    }

    /**
     * The tile must contain the views iv_icon, tv_title1 and tv_title2.
     */
    private void bindTile(View tile, int iconRes, String d1, String d2) {
        ImageView icon = (ImageView) tile.findViewById(R.id.iv_icon);
        icon.setImageResource(iconRes);
        TextView title1 = (TextView) tile.findViewById(R.id.tv_title1);
        title1.setText(d1);
        TextView title2 = (TextView) tile.findViewById(R.id.tv_title2);
        title2.setText(d2);
        tile.setVisibility(View.VISIBLE);
    }
    /**
     * Device i gets its stop command after i * 250 ms, so three devices are stopped at 0, 250 and
     * 500 ms.
     */
    private void stopAllJobs() {
        ArrayList<CapsuleBleDevice> devices = getApp().getDevices();
        for (int i = 0; i < devices.size(); i++) {
            CapsuleBleDevice device = devices.get(i);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCommand(device, CapsuleCommands.buildStopAllJobsCommand());
                }
            }, i * 250);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHeaderTitle("");
        showHeader();
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        // Runs before the view lookups because the panorama adapter later reads isPanTilt to
        // decide between 5 and 25 rows.
        if (getApp().getSetupType() == CapsuleCommands.MotionAxis.PAN || getApp().getSetupType() == CapsuleCommands.MotionAxis.PAN_SLIDE) {
            isPanTilt = false;
        }
        else if (getApp().getSetupType() == CapsuleCommands.MotionAxis.PAN_TILT) {
            isPanTilt = true;
        }

        firstTab = view.findViewById(R.id.tab1);
        secondTab = view.findViewById(R.id.tab2);
        thirdTab = view.findViewById(R.id.tab3);
        fourthTab = view.findViewById(R.id.tab4);
        fifthTab = view.findViewById(R.id.tab5);
        sixthTab = view.findViewById(R.id.tab6);
        LinearLayout startBox = (LinearLayout) view.findViewById(R.id.ll_start_box);
        centerBorder = view.findViewById(R.id.v_center_border);
        endBox = (LinearLayout) view.findViewById(R.id.ll_end_box);
        scheduleText = (TextView) view.findViewById(R.id.tv_schedule);
        scheduleText.setVisibility(View.GONE);
        viewPager = (ViewPager) view.findViewById(R.id.vp);
        // Both remaining-time and remaining-frame views are looked up inside their boxes, so
        // hiding a box also hides its text.
        remainingTimeText = startBox.findViewById(R.id.tv_remaining_time);
        remainingFrameText = endBox.findViewById(R.id.tv_remaining_frame);

        // Starting state: pager shown, frame box and border hidden until a job-info reply calls
        // showTabsFor.
        viewPager.setVisibility(View.VISIBLE);
        centerBorder.setVisibility(View.GONE);
        endBox.setVisibility(View.GONE);

        pagerAdapter = new PanoramaPagerAdapter(getMainActivity(), viewPager);
        panoramaList = (RecyclerView) view.findViewById(R.id.rv_panorama);
        // Pages are added in the fixed order pan, tilt, slide, and only for the axes the setup
        // has; findPage later maps progress notifications to these pages by device.
        if (getApp() != null && getApp().getSetupType() != null && getApp().getSetupType().hasPan()) {
            PanoramaPagerAdapter.PanoramaPage page = new PanoramaPagerAdapter.PanoramaPage(getApp().panDevice, getString(R.string.pan));
            pagerAdapter.addPage(page);
        }
        if (getApp() != null && getApp().getSetupType() != null && getApp().getSetupType().hasTilt()) {
            PanoramaPagerAdapter.PanoramaPage page = new PanoramaPagerAdapter.PanoramaPage(getApp().tiltDevice, getString(R.string.tilt));
            pagerAdapter.addPage(page);
        }
        if (getApp() != null && getApp().getSetupType() != null && getApp().getSetupType().hasSlide()) {
            PanoramaPagerAdapter.PanoramaPage page = new PanoramaPagerAdapter.PanoramaPage(getApp().slideDevice, getString(R.string.slide));
            pagerAdapter.addPage(page);
        }
        viewPager.setAdapter(pagerAdapter);
        // A limit of 10 keeps every page of this pager alive, so progress can redraw a page's
        // circle or slider while it is off screen.
        viewPager.setOffscreenPageLimit(10);
        pageIndicator = view.findViewById(R.id.piv);
        pageIndicator.setViewPager(viewPager);
        // A page indicator is useless with zero or one page, so it is hidden.
        if (pagerAdapter.getPages().size() <= 1) {
            pageIndicator.setVisibility(View.GONE);
        }
        Button stopButton = (Button) view.findViewById(R.id.btn_stop);
        stopButton.setOnClickListener((stopView) -> onStopClicked(stopView));
        // started keeps the callback from running again when the view is recreated on the same
        // instance.
        if (readyCallback != null && !started) {
            started = true;
            synchronized (readyCallback) {
                readyCallback.run();
            }
        }
        // With no pages, no job-info queries are sent and neither countdown loop starts. Device i
        // is queried after 1000 + i * 250 ms, so three devices are asked at 1000, 1250 and 1500
        // ms.
        if (pagerAdapter.getPages().size() > 0) {
            for (int i = 0; i < getApp().getDevices().size(); i++) {
                CapsuleBleDevice device = getApp().getDevices().get(i);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(device, CapsuleCommands.buildCurrentJobInfoCommand());
                    }
                }, i * 250 + 1000);
            }
            handler.post(jobCountdown);
            handler.post(setupCountdown);
        }
        // The status controller is built after the loops are posted; posted runnables run later on
        // the handler, so they find it set.
        tabStatus = new StatusController(getMainActivity(), view);

        tabStatus.update();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing both loops here ends the repainting; neither loop stops on its own before a
        // deadline is set.
        handler.removeCallbacks(jobCountdown);
        handler.removeCallbacks(setupCountdown);
        super.onDestroyView();
    }

    @Override
    public void onShown() {

    }

    @Override
    public void onJobStarted(CapsuleBleDevice device) {
        super.onJobStarted(device);
        // Posting moves the status refresh and job-info request onto the handler instead of the
        // thread delivering the event.
        handler.post(() -> refreshAndRequestJobInfo(device));
    }

    /**
     * Handles each parsed device response by its command. Every path ends in super.onResponseReceived.
     */
    @Override
    public void onResponseReceived(CapsuleBleDevice device) {
        // A detached fragment skips all handling but still passes the response on to the base
        // class.
        if (!isAdded()) {
            super.onResponseReceived(device);
            return;
        }
        // The decoder holds the latest parsed packet for this device; getCrn selects which branch
        // reads its tags.
        PacketBuilder.ResponseObject response = device.getUserData().responseDecoder;
        if (response.getCrn() == PacketBuilder.Command.RESPONSE_CURRENT_JOB_INFO) { // to understand the mode and fill the title & necessary tabs
            long isDone = response.getValue(PacketBuilder.Tag.IS_DONE);
            // A finished job outside panorama mode sends the user back to the mode screen instead
            // of filling in tiles.
            if (isDone == 1 && !panoramaMode && modeClass != MultiRowPanoramaFragment.class) {
                Log.e(TAG, "onAllBluetoothDataParsed: why isDone = 1 in RESPONSE_CURRENT_JOB_INFO?");
                handler.post(() -> navigateToMode());
                super.onResponseReceived(device);
                return;
            }
            long commandId = response.getValue(PacketBuilder.Tag.MOBILE_APP_COMMAND_ID);
            long playTime = response.getValue(PacketBuilder.Tag.PLAY_TIME);
            long initialExposure = response.getValue(PacketBuilder.Tag.INITIAL_EXPOSURE);
            long finalExposure = response.getValue(PacketBuilder.Tag.FINAL_EXPOSURE);
            long initialInterval = response.getValue(PacketBuilder.Tag.INITIAL_INTERVAL);
            long finalInterval = response.getValue(PacketBuilder.Tag.FINAL_INTERVAL);
            long direction = response.getValue(PacketBuilder.Tag.DIRECTION);
            long fps = response.getValue(PacketBuilder.Tag.FPS);
            long moveInfo = response.getValue(PacketBuilder.Tag.MOVEINFO);
            long groupId = response.getValue(PacketBuilder.Tag.GROUP_ID);
            long groupMemberId = response.getValue(PacketBuilder.Tag.GROUP_MEMBER_ID);
            long remainingTime = response.getValue(PacketBuilder.Tag.REMAINING_TIME);

            // These values are stored on the device at once, outside the posted runnable, so they
            // are already set when later notifications for this device are handled.
            device.getUserData().setData((byte)direction, moveInfo, (byte)groupId, (byte)groupMemberId);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                            // set modeClass here; an id the app doesn't know keeps the current one
                    Class reportedClass = CapsuleCommands.getClassById((int)commandId);
                    if (reportedClass != null) modeClass = reportedClass;

                    // title
                    String title = CapsuleCommands.getClassTitle(getMainActivity(), modeClass);
                    setHeaderTitle(title != null ? title.toUpperCase() : "");

                    // find which tabs should be shown
                    showTabsFor(modeClass);
                    hideTabs();
                    // Remaining time is added to the current wall clock in ms, for example 5000
                    // gives a setup deadline five seconds from now; a value of 0 or less leaves
                    // the schedule text hidden.
                    if (device.getUserData().timeSync.isSynced() && remainingTime > 0) {
                        scheduleText.setVisibility(View.VISIBLE);
                        setupDeadline = System.currentTimeMillis() + remainingTime;
                    }


                    // Each mode branch binds its tiles left to right, puts "-" as the battery
                    // placeholder, and marks that tile as activeTile so jobCountdown fills in the
                    // real level.
                    if (modeClass == BasicTimelapseFragment.class) { // fps(1), interval(2), exposure(3), playtime(4), battery(5)
                        bindTile(firstTab, R.drawable.icon_interval, getString(R.string.fps),  "" + fps);
                        bindTile(secondTab, R.drawable.icon_exposure, getString(R.string.interval),  "" + TimeUtils.formatShortTimecode(initialInterval));
                        bindTile(thirdTab, R.drawable.icon_pages, getString(R.string.exposure),  "" + TimeUtils.formatShortTimecode(initialExposure));
                        bindTile(fourthTab, R.drawable.icon_pages, getString(R.string.play_time),  "" + TimeUtils.formatShortTimecode(playTime));
                        bindTile(fifthTab, R.drawable.icon_pages, getString(R.string.battery),  "-");
                        activeTile = fifthTab;
                    }
                    else if (modeClass == FocusStackingFragment.class) { // fps(1), interval(2), exposure(3), playtime(4), battery(5)
                        bindTile(firstTab, R.drawable.icon_interval, getString(R.string.fps),  "" + fps);
                        bindTile(secondTab, R.drawable.icon_exposure, getString(R.string.interval),  "" + TimeUtils.formatShortTimecode(initialInterval));
                        bindTile(thirdTab, R.drawable.icon_pages, getString(R.string.exposure),  "" + TimeUtils.formatShortTimecode(initialExposure));
                        bindTile(fourthTab, R.drawable.icon_pages, getString(R.string.play_time),  "" + TimeUtils.formatShortTimecode(playTime));
                        bindTile(fifthTab, R.drawable.icon_pages, getString(R.string.battery),  "-");
                        activeTile = fifthTab;
                    }
                    else if (modeClass == LongExposureTimelapseFragment.class) { // fps(1), interval(2), exposure(3), playtime(4), battery(5)
                        bindTile(firstTab, R.drawable.icon_interval, getString(R.string.fps),  "" + fps);
                        bindTile(secondTab, R.drawable.icon_exposure, getString(R.string.interval),  "" + TimeUtils.formatShortTimecode(initialInterval));
                        bindTile(thirdTab, R.drawable.icon_pages, getString(R.string.exposure),  "" + TimeUtils.formatShortTimecode(initialExposure));
                        bindTile(fourthTab, R.drawable.icon_pages, getString(R.string.play_time),  "" + TimeUtils.formatShortTimecode(playTime));
                        bindTile(fifthTab, R.drawable.icon_pages, getString(R.string.battery),  "-");
                        activeTile = fifthTab;
                    }
                    else if (modeClass == BulbRampingTimelapseFragment.class) { // fps(1), initial e(2), final e(3), interval(4), playtime(5), battery(6)
                        bindTile(firstTab, R.drawable.icon_interval, getString(R.string.fps),  "" + fps);
                        bindTile(secondTab, R.drawable.icon_exposure, getString(R.string.initial_exposure),  "" + TimeUtils.formatShortTimecode(initialExposure));
                        bindTile(thirdTab, R.drawable.icon_exposure, getString(R.string.final_exposure),  "" + TimeUtils.formatShortTimecode(finalExposure));
                        bindTile(fourthTab, R.drawable.icon_pages, getString(R.string.interval),  "" + TimeUtils.formatShortTimecode(initialInterval));
                        bindTile(fifthTab, R.drawable.icon_play, getString(R.string.play_time),  "" + TimeUtils.formatShortTimecode(playTime));
                        bindTile(sixthTab, R.drawable.icon_pages, getString(R.string.battery),  "-");
                        activeTile = sixthTab;
                    }
                    else if (modeClass == IntervalRampingTimelapseFragment.class) { // fps(1), initial interval(2), final interval(3), playtime(4), battery(5)

                        bindTile(firstTab, R.drawable.icon_interval, getString(R.string.fps),  "" + fps);
                        bindTile(secondTab, R.drawable.icon_interval, getString(R.string.initial_interval),  "" + TimeUtils.formatShortTimecode(initialInterval));
                        bindTile(thirdTab, R.drawable.icon_interval, getString(R.string.final_interval),  "" + TimeUtils.formatShortTimecode(finalInterval));
                        bindTile(fourthTab, R.drawable.icon_play, getString(R.string.play_time),  "" + TimeUtils.formatShortTimecode(playTime));
                        bindTile(fifthTab, R.drawable.icon_pages, getString(R.string.battery),  "-");
                        activeTile = fifthTab;
                    }
                    else if (modeClass == FragmentHdrTimeLapse.class) { // fps(1), interval(2), playtime(3), battery(4)

                        bindTile(firstTab, R.drawable.icon_interval, getString(R.string.fps),  "" + fps);
                        bindTile(secondTab, R.drawable.icon_interval, getString(R.string.interval),  "" + TimeUtils.formatShortTimecode(initialInterval));
                        bindTile(thirdTab, R.drawable.icon_play, getString(R.string.play_time),  "" + TimeUtils.formatShortTimecode(playTime));
                        bindTile(fourthTab, R.drawable.icon_pages, getString(R.string.battery),  "-");
                        activeTile = fourthTab;
                    }
                    else if (modeClass == BasicVideoFragment.class || modeClass == FreeModeFragment.class) { // battery
                        bindTile(firstTab, R.drawable.icon_pages, getString(R.string.battery),  "-");
                        activeTile = firstTab;
                    }
                    else if (modeClass == StarTrackerFragment.class) {
                        bindTile(firstTab, R.drawable.icon_pages, getString(R.string.battery),  "-");
                        activeTile = firstTab;
                    }
                    else if (modeClass == MultiRowPanoramaFragment.class) {
                        // dont bind any tiles
                        panoramaMode = true;
                        // INVISIBLE hides the pager while keeping its layout space, and the
                        // indicator is removed completely.
                        viewPager.setVisibility(View.INVISIBLE);
                        pageIndicator.setVisibility(View.GONE);
                        // Pan-only panoramas get 5 rows and pan-tilt panoramas get 25 items. Each
                        // Only the first qualifying job-info response adds them; later ones keep
                        // the rows and their progress.
                        if (commandId != 0 && frameItems.isEmpty()) {
                            if (!isPanTilt) {
                                addFrameItems(5);
                            }
                            else {
                                addFrameItems(25);
                            }
                            // The adapter is built on the same frameItems list, so later in-place
                            // changes appear after notifyItemChanged.
                            panoramaAdapter = new PanoramaAdapter(getContext(), isPanTilt, frameItems);

                            panoramaList.setAdapter(panoramaAdapter);
                        }

                    }
                }
            });
        }
        else if (response.getCrn() == PacketBuilder.Command.NOTIFICATION_UPDATE_JOB_PROGRESS) {
            // Progress from a device that has no page in the pager is passed on without any UI
            // update.
            PanoramaPagerAdapter.PanoramaPage page = pagerAdapter.findPage(device);
            if (page == null) {
                super.onResponseReceived(device);
                return;
            }
            ProgressInfo progress = new ProgressInfo(response);
            // A device without a direction flag is skipped, because the slider start side and the
            // circle direction both need it.
            if (device.getUserData().getDirectionFlag() == null) {
                super.onResponseReceived(device);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The first progress notification means the job has begun, so the setup
                    // countdown text is hidden.
                    if (scheduleText.getVisibility() == View.VISIBLE) {
                        scheduleText.setVisibility(View.GONE);
                    }
                    long d = progress.direction;
                    device.getUserData().direction = (byte)d;
                    // Pan and tilt devices reverse their circle, and a slide device reverses its
                    // slider, whenever the device reports a direction change.
                    if (device.getUserData().getAxis() == CapsuleCommands.MotionAxis.PAN || device.getUserData().getAxis() == CapsuleCommands.MotionAxis.TILT ) {
                        page.circle.setReverse(device.getUserData().hasDirectionChanged());
                    }
                    else if (device.getUserData().getAxis() == CapsuleCommands.MotionAxis.SLIDE) {
                        page.slider.setReversed(device.getUserData().hasDirectionChanged());
                    }
                    if (page.device.getUserData().getAxis() == CapsuleCommands.MotionAxis.SLIDE) {
                        page.slider.setLength(progress.totalMm, getApp().settingsStore.getInt("SLIDER_CURRENT_LENGTH", 70));
                        page.slider.setStartAtBegin(device.getUserData().getDirectionFlag());
                        page.slider.moveCamera(progress.currentMm, progress.totalMm);
                        // The slider weight is the percentage done, for example currentMm 35 of
                        // totalMm 140 gives 25.
                        SliderView.applyWeights(getMainActivity(), page.slider, (int)(progress.currentMm * 100.0F / progress.totalMm));
                    }
                    else {
                        // The arc starts at 270 degrees and turns clockwise or counter-clockwise
                        // according to the device's direction flag.
                        page.circle.setStartAngle(270.0);
                        page.circle.setCW(device.getUserData().getDirectionFlag());
                        page.circle.setArcAngle((int) progress.totalAngle);
                        page.circle.setProgress((int) progress.totalAngle, (int) progress.currentAngle);
                        float rotate = 0.0f;
                        if (page.circle.isReverse()) {
                            // The arrow angle counts from 270 and is signed by direction. For
                            // example, with totalAngle 180 and currentAngle 60, clockwise gives 330
                            // normally and 390 reversed, and counter-clockwise gives 210 normally.
                            rotate = 270.0f + (device.getUserData().getDirectionFlag() ? 1 : -1) * (progress.totalAngle - progress.currentAngle);
                        }
                        else {
                            rotate = 270.0f + (device.getUserData().getDirectionFlag() ? 1 : -1) * (progress.currentAngle);
                        }
                        page.arrow.setRotation(rotate);
                        // The arrow and the circle's pitch use the same computed angle, truncated
                        // to an int for the circle.
                        page.circle.setPitchAngle((int)rotate);
                        page.circle.invalidate();
                    }
                    if (device.getUserData().timeSync.isSynced()) {
                        long runDeadline = System.currentTimeMillis() + (long)progress.remainingTime;
                        // set the job deadline only if its unset or the different is more than 250ms
                        if (jobDeadline == null || Math.abs(jobDeadline - runDeadline) > 250) {
                            jobDeadline = runDeadline;
                        }

                        // The frame counter is updated only for time-synced devices.
                        remainingFrameText.setText(progress.currentFrame + "/" + progress.totalFrame);
                    }
                    // Without any deadline, the remaining time from this notification is shown
                    // directly and stays until the next notification.
                    if (jobDeadline == null) {
                        remainingTimeText.setText("" + TimeUtils.formatShortTimecode(progress.remainingTime));
                    }

                    // Row tracking for pan-only panoramas. With totalFrame 50, framesPerRow is 10:
                    // currentFrame 11 moves panoramaCount to 1 and clears firstFrame, and later
                    // currentFrame 21 exceeds 20 and moves it to 2.
                    if (panoramaMode && !isPanTilt) {
                        Log.d("PANORAMACOUNTER::::", String.valueOf(panoramaCount));

                        Log.d("BVALUESSSSS:::::", String.valueOf(progress.currentFrame) + " " + String.valueOf(progress.totalFrame) + " " + String.valueOf(framesPerRow(progress.totalFrame)*panoramaCount));
                        if (progress.currentFrame > framesPerRow(progress.totalFrame) && firstFrame) {
                            panoramaCount = panoramaCount + 1;
                            firstFrame = false;
                        }
                        else if (progress.currentFrame > framesPerRow(progress.totalFrame)*(panoramaCount + 1) && !firstFrame) {
                            panoramaCount = panoramaCount + 1;
                        }
                        // While still on the first row, row 0 gets a total of one row's frames and
                        // the absolute current frame.
                        if (panoramaCount == 0 && frameItems.size() > 0) {
                            FrameCounter currentRow = frameItems.get(currentIndex);
                            currentRow.setTotal(framesPerRow(progress.totalFrame));
                            currentRow.setCurrent((int) progress.currentFrame);
                            panoramaAdapter.notifyItemChanged(currentIndex);
                        }
                        else if (panoramaCount < frameItems.size()) {
                            FrameCounter currentRow = frameItems.get(panoramaCount);
                            // Row n gets a cumulative total of framesPerRow times n + 1, and its
                            // current value is the absolute frame number. Once panoramaCount
                            // reaches frameItems.size(), no row is updated.
                            currentRow.setTotal(framesPerRow(progress.totalFrame)*(panoramaCount + 1));
                            currentRow.setCurrent((int) progress.currentFrame);
                            panoramaAdapter.notifyItemChanged(panoramaCount);
                        }
                    }
                }
            });
        }
        else if (response.getCrn() == PacketBuilder.Command.NOTIFICATION_CURRENT_JOB_COMPLETED) {
            long isDone = response.getValue(PacketBuilder.Tag.IS_DONE);
            // Outside panorama mode, or for a pan-only panorama, a finished job returns to the
            // mode screen; a pan-tilt panorama reporting done matches no branch and stays here.
            if (!panoramaMode && isDone == 1) {
                handler.post(() -> navigateToMode());
            }
            else if (panoramaMode && isDone == 1 && !isPanTilt) {
                handler.post(() -> navigateToMode());
            }
            else if (panoramaMode && isDone == 0 && isPanTilt) {
                // For a pan-tilt panorama still in progress, the static flag alternates the next
                // command between the tilt device (dimension 1) and the pan device (dimension 0),
                // flipping the flag each time.
                if (MultiRowPanoramaFragment.panoramaEnabled) {
                    sendPanoramaCommand(getApp().tiltDevice, panoramaStep, 1);
                    horizontalDone = true;
                    MultiRowPanoramaFragment.panoramaEnabled = false;
                }
                else {
                    sendPanoramaCommand(getApp().panDevice, panoramaStep, 0);
                    verticalDone = true;
                    MultiRowPanoramaFragment.panoramaEnabled = true;
                }
                // panoramaStep advances only after both axes have been sent a command at the
                // current step, and then both flags reset for the next step.
                if (horizontalDone && verticalDone) {
                    panoramaStep++;
                    horizontalDone = false;
                    verticalDone = false;
                }
            }
        }
        // Every branch that does not return early ends here, so the base class sees each response
        // exactly once.
        super.onResponseReceived(device);
    }

    @Override
    public void onJobCompleted(CapsuleBleDevice device) {
        super.onJobCompleted(device);
        // Only the status tiles are refreshed; navigation after a finished job is driven by the
        // completion notification in onResponseReceived.
        handler.post(() -> refreshStatus());

    }
}
