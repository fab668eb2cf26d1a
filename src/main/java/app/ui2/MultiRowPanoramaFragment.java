/*
 * Shows the live status of a multi-row panorama job running on one or more capsule BLE devices and
 * reacts to each device response. An ACK that carries the current sequence number queues a
 * job-info request and marks that device as leader. The job info then sets targetClass and the
 * header title, and on the first panorama report it builds the frame counters and the adapter.
 * Progress notifications from the leader update the frame text, a one-shot countdown and the
 * per-row counters. A completion either navigates to targetClass or, on wide-angle panoramas,
 * sends the next row alternately to the tilt and pan devices. View and state work is posted to the
 * shared handler, so progress updates depend on counters built by an earlier job info.
 */
package app.ui2;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.CapsuleBleDevice;
import app.devicelist.PanoramaAdapter;
import app.modes.ui.FrameCounter;
import app.modes.ui.ProgressInfo;
import app.modes.ui.StatusController;
import app.ui.TimeUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;

import com.telvotro.capsule360.util.PacketBuilder;

import java.util.ArrayList;

/**
 * Instances come from newInstance, which sets targetClass. The fields below carry state from one
 * device callback to the next for as long as the fragment lives.
 */
public class MultiRowPanoramaFragment extends
        BaseFragment {
    private static final String TAG = MultiRowPanoramaFragment.class.getSimpleName();
    public Class targetClass = null;
    /**
     * panoramaMode is set to true only in the job-info branch, once targetClass resolves to the
     * capture panorama class. firstRowDone and secondRowDone record which of the two devices has
     * been sent the current row.
     */
    boolean panoramaMode, firstRowDone, secondRowDone;
    /**
     * wideAngle is chosen from the setup type in onCreateView. timerStarted makes sure only the
     * first progress notification creates the countdown.
     */
    boolean wideAngle, timerStarted;
    private StatusController statusController;
    private LinearLayout endBox;
    private TextView remainingTimeView;
    private TextView remainingFrameView;
    private RecyclerView panoramaList;
    PanoramaAdapter adapter;
    CountDownTimer countDownTimer;
    /**
     * Row number sent with the next row command. It is advanced in the completion branch, as
     * traced there.
     */
    private int rowIndex = 0;
    /**
     * Starts at 0 and is never changed here, so progress before the first row boundary always goes
     * to the first counter.
     */
    int currentIndex = 0;
    /**
     * Number of row boundaries passed so far. Once it is above zero, it selects which frame
     * counter receives progress.
     */
    int panoramaCounter = 0;
    /**
     * firstFrame picks the first-boundary test in the progress branch. firstPass lets the first
     * row completion advance rowIndex on its own.
     */
    boolean firstFrame = true, firstPass = true;
    /**
     * The same list is handed to PanoramaAdapter. It is filled once, by the first panorama job
     * info with a nonzero command id.
     */
    ArrayList<FrameCounter> frameCounters = new ArrayList<>();

    private void onStopClicked(final View view) {
        // The stop commands are only queued on the handler here. navigateToTarget runs before any
        // of them is sent.
        stopJobsStaggered();
        navigateToTarget();
    }

    /**
     * Runs on the handler via onJobStarted. It refreshes the status view and then asks the device
     * for its current job.
     */
    private void refreshAndRequestJobInfo(final CapsuleBleDevice device) {
        statusController.update();
        sendCommand(device, CapsuleCommands.buildCurrentJobInfoCommand());
    }

    private void onJobStopped() {
        statusController.update();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MultiRowPanoramaFragment
     */
    public static MultiRowPanoramaFragment newInstance(Class targetClass) {
        // The bundle stays empty. targetClass is set directly on the field instead.
        Bundle bundle = new Bundle();
        MultiRowPanoramaFragment fragment = new MultiRowPanoramaFragment();
        fragment.targetClass = targetClass;
        fragment.setArguments(bundle);
        return fragment;
    }

    private void navigateToTarget() {
        // Navigation is posted from several callbacks, so by the time it runs the fragment may
        // already be detached, and it then does nothing.
        if (!isAdded()) {
            return;
        }
        navigateTo(CapsuleCommands.newInstanceForClass(targetClass));
    }

    /**
     * This adds a second handler hop. The ACK branch posts a runnable that calls this method,
     * which in turn posts the actual send.
     */
    private void requestJobInfo(final CapsuleBleDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendCommand(device, CapsuleCommands.buildCurrentJobInfoCommand());
            }
        });
    }

    private void sendPanoramaParameters(final CapsuleBleDevice device, int index, int rowOrder) {

        long HA = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL", 90);
        long HV = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", 90);
        long OV = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_OVERLAP", 50);
        long I = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS", 250);
        long D = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FRAME_DELAY", 3000);
        long FP = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FOCAL_PO\u0130NT", 100);
        long MPD = CapsuleCommands.getOverlapOption(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0));
        long MH = CapsuleCommands.getFocalLengthOption(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR", 0));
        long MV = CapsuleCommands.getAspectRatioCode(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT", 0));
        long HT = CapsuleCommands.getSensorSizeOption(getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT", 0));
        boolean PanoramaEnable = app.capture.MultiRowPanoramaFragment.panoramaEnabled;

        sendCommand(device, CapsuleCommands.buildMultirowPanoramaCommand(
                MPD, MH, MV, FP, HT, OV, I, I, HA, HV, PanoramaEnable, D, D, (rowOrder == 0), index,
                device.getUserData().timeSync.computeCommandTriggerTime(getApp().settingsStore.getLong("MULTI_ROW_PANORAMA__SCHEDULE_MILLIS", 0l)), CapsuleCommands.getIdForClass(app.capture.MultiRowPanoramaFragment.class),
                0l, device.getUserData().getPosition(), device.getUserData().groupId.byteValue()
                , device.getUserData().groupMemberInfo.byteValue(), 0l));
    }

    /**
     * Divides by 25 on wide-angle setups and by 5 otherwise, rounding half up. For example, 90
     * gives 4 on wide-angle (3.6 rounded) and 18 otherwise. 0 gives 0.
     */
    private int framesForAngle(long angle) {
        int f;
        if (wideAngle) {
            f = Math.round((float) angle / 25.0f);
        } else {
            f = Math.round((float) angle / 5.0f);
        }

        return f;
    }

    private void initCounters(int count) {
        for (int i = 0; i < count; i++) {
            FrameCounter frameCounter = new FrameCounter();
            // Each counter starts at 0 of 100. Progress updates later replace the total with a
            // computed frame count.
            frameCounter.setTotal(100);
            frameCounter.setCurrent(0);
            frameCounters.add(frameCounter);
        }
    }

    private void startCountdown(long countDownInterval) {
        // Ticks once a second and shows the remaining time as a timecode. On finish, the view
        // shows all zeros.
        countDownTimer = new CountDownTimer(countDownInterval, 1000) {
            public void onTick(long millisUntilFinished) {
                remainingTimeView.setText(TimeUtils.formatTimecodeOptional(millisUntilFinished, false));
            }

            public void onFinish() {
                remainingTimeView.setText("00:00:00");
            }
        }.start();
    }

    private void stopJobsStaggered() {
        ArrayList<CapsuleBleDevice> devices = getApp().getDevices();
        for (int i = 0; i < devices.size(); i++) {
            CapsuleBleDevice device = devices.get(i);
            // Device i gets its stop command after i times 250 ms, so three devices are stopped at
            // 0, 250 and 500 ms. The countdown is cancelled immediately, not after the last stop.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCommand(device, CapsuleCommands.buildStopAllJobsCommand());
                }
            }, i * 250); // 250ms delay between commands
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHeaderTitle("");
        showHeader();

        View root = inflater.inflate(R.layout.fragment_multi_row_panorama_status, container, false);
        // PAN and PAN_SLIDE count as narrow and PAN_TILT as wide. Any other setup type leaves
        // wideAngle at its current value, which is false on a new instance.
        if (getApp().getSetupType() == CapsuleCommands.MotionAxis.PAN || getApp().getSetupType() == CapsuleCommands.MotionAxis.PAN_SLIDE) {
            wideAngle = false;
        } else if (getApp().getSetupType() == CapsuleCommands.MotionAxis.PAN_TILT) {
            wideAngle = true;
        }
        final LinearLayout startBox = root.findViewById(R.id.ll_start_box);
        endBox = root.findViewById(R.id.ll_end_box);
        remainingTimeView = startBox.findViewById(R.id.tv_remaining_time);
        remainingFrameView = endBox.findViewById(R.id.tv_remaining_frame);
        panoramaList = root.findViewById(R.id.rv_panorama);
        final Button stopButton = root.findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(view -> onStopClicked(view));

        // Created here and refreshed right away. refreshAndRequestJobInfo and onJobStopped call
        // update on this same instance later.
        statusController = new StatusController(getMainActivity(), root);
        statusController.update();


        return root;
    }

    @Override
    public void onJobStarted(final CapsuleBleDevice device) {
        super.onJobStarted(device);
        handler.post(() -> refreshAndRequestJobInfo(device));
    }

    @Override
    public void onResponseReceived(final CapsuleBleDevice device) {
        final PacketBuilder.ResponseObject response = device.getUserData().responseDecoder;
        // The sequence number is compared with the static one in CapsuleCommands. The device
        // becomes leader only once its request has been queued, and only leader devices have their
        // progress shown.
        if (response.getCrn() == PacketBuilder.Command.RESPONSE_MESSAGE_ACK) {
            long ackSeq = response.getValue(PacketBuilder.Tag.INDEX_NUMBER);
            // Only an ACK carrying the current sequence number triggers the job-info request.
            // Other ACKs pass through to super.onResponseReceived unchanged.
            if (ackSeq == CapsuleCommands.sequenceNumber) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestJobInfo(device);
                        device.getUserData().isLeader = true;
                    }
                });
            }
        } else if (response.getCrn() == PacketBuilder.Command.RESPONSE_CURRENT_JOB_INFO) {
            // If a job is already done on a non-panorama screen, the fragment navigates away and
            // still passes the response to super before returning.
            long isDone = response.getValue(PacketBuilder.Tag.IS_DONE);

            // A finished non-panorama job navigates away and skips the job-info parsing.
            if (isDone == 1 && !panoramaMode && targetClass != app.capture.MultiRowPanoramaFragment.class) {
                Log.e(TAG, "onAllBluetoothDataParsed: why isDone = 1 in RESPONSE_CURRENT_JOB_INFO?");
                handler.post(() -> navigateToTarget());
                super.onResponseReceived(device);
                return;
            }

            final long commandId = response.getValue(PacketBuilder.Tag.MOBILE_APP_COMMAND_ID);
            final long totalTime = response.getValue(PacketBuilder.Tag.PLAY_TIME);
            final long I1 = response.getValue(PacketBuilder.Tag.INITIAL_EXPOSURE);
            final long I2 = response.getValue(PacketBuilder.Tag.FINAL_EXPOSURE);
            final long D1 = response.getValue(PacketBuilder.Tag.INITIAL_INTERVAL);
            final long D2 = response.getValue(PacketBuilder.Tag.FINAL_INTERVAL);
            final long direction = response.getValue(PacketBuilder.Tag.DIRECTION);
            final long FPS = response.getValue(PacketBuilder.Tag.FPS);
            final long moveInfo = response.getValue(PacketBuilder.Tag.MOVEINFO);
            final long groupId = response.getValue(PacketBuilder.Tag.GROUP_ID);
            final long groupMemberId = response.getValue(PacketBuilder.Tag.GROUP_MEMBER_ID);
            final long remainingTime = response.getValue(PacketBuilder.Tag.REMAINING_TIME);

            // Direction and the group ids are cast to byte before they are stored on the device's
            // user data. This happens on the calling thread, before the post.
            device.getUserData().setData((byte) direction, moveInfo, (byte) groupId, (byte) groupMemberId);
            // Fields are read on the calling thread, and the view and state updates are posted to
            // the handler. isAdded() is rechecked there because the fragment may have changed state by
            // the time the post runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }

                    // An id the app doesn't know keeps the current targetClass.
                    Class reportedClass = CapsuleCommands.getClassById((int) commandId);
                    if (reportedClass != null) targetClass = reportedClass;
                    String title = CapsuleCommands.getClassTitle(getMainActivity(), targetClass);
                    setHeaderTitle(title != null ? title.toUpperCase() : "");

                    if (targetClass == app.capture.MultiRowPanoramaFragment.class) {
                        panoramaMode = true;
                        // panoramaMode is already set at this point, but with command id 0 no
                        // counters or adapter are built, and only the first job info builds them.
                        if (commandId == 0 || !frameCounters.isEmpty()) {
                            return;
                        }
                        // The number of counters matches the adapter's rows: 5 narrow, 25
                        // wide-angle.
                        if (!wideAngle) {
                            initCounters(5);
                        } else {
                            initCounters(25);
                        }

                        adapter = new PanoramaAdapter(getContext(), wideAngle, frameCounters);
                        panoramaList.setAdapter(adapter);
                    }

                }
            });
        } else if (response.getCrn() == PacketBuilder.Command.NOTIFICATION_UPDATE_JOB_PROGRESS) {
            // Notifications from devices not marked leader are ignored, so with several devices
            // only the leader drives the frame text and counters.
            if (device.getUserData().isLeader) {
                final ProgressInfo progressInfo = new ProgressInfo(response);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (panoramaMode) {
                            Log.d("PANORAMACOUNTER::::", String.valueOf(panoramaCounter));
                            Log.d("BVALUESSSSS:::::", String.valueOf(progressInfo.currentFrame) + " " + String.valueOf(progressInfo.totalFrame) + " " + String.valueOf((framesForAngle(progressInfo.totalFrame) * panoramaCounter)));
                            remainingFrameView.setText(progressInfo.currentFrame + "/" + progressInfo.totalFrame);
                            if (!timerStarted) {
                                startCountdown(progressInfo.remainingTime);
                                timerStarted = true;
                            }


                            // Example with narrow angle and totalFrame 100, which gives 20 per
                            // row. Frame 21 moves panoramaCounter to 1, and a later frame 41,
                            // above 20*2, moves it to 2. Each notification adds at most one, even
                            // when the frame jumps past several boundaries.
                            if (progressInfo.currentFrame > framesForAngle(progressInfo.totalFrame) && firstFrame) {
                                panoramaCounter++;
                                firstFrame = false;
                            } else {
                                if (progressInfo.currentFrame > (framesForAngle(progressInfo.totalFrame) * (panoramaCounter + 1)) && !firstFrame) {
                                    panoramaCounter++;
                                }
                            }


                            // Before the first boundary, counter 0 shows one row's frames. After
                            // it, the counter at panoramaCounter gets a cumulative total: row 2
                            // gets 20*3 = 60 in the example above.
                            if (panoramaCounter == 0) {
                                FrameCounter fc = frameCounters.get(currentIndex);
                                fc.setTotal(framesForAngle(progressInfo.totalFrame));
                                fc.setCurrent((int) progressInfo.currentFrame);
                                adapter.notifyItemChanged(currentIndex);
                            } else {
                                // Stops at the list size (5 or 25), so boundaries past the last
                                // row no longer update any counter.
                                if (panoramaCounter < frameCounters.size()) {
                                    FrameCounter fc2 = frameCounters.get(panoramaCounter);
                                    fc2.setTotal((framesForAngle(progressInfo.totalFrame) * (panoramaCounter + 1)));
                                    fc2.setCurrent((int) progressInfo.currentFrame);
                                    adapter.notifyItemChanged(panoramaCounter);
                                }
                            }


                        }
                    }
                });
            }
        } else if (response.getCrn() == PacketBuilder.Command.NOTIFICATION_CURRENT_JOB_COMPLETED) {
            long isDone = response.getValue(PacketBuilder.Tag.IS_DONE);
            // Only three cases act: any isDone 1 outside panorama mode, isDone 1 on narrow
            // panoramas, and isDone 0 on wide-angle panoramas. Other combinations fall through to
            // super.
            if (!panoramaMode && isDone == 1) {
                handler.post(() -> navigateToTarget());
            } else if (panoramaMode && isDone == 1 && !wideAngle) {
                handler.post(() -> navigateToTarget());
            } else if (panoramaMode && isDone == 0 && wideAngle) {
                // On wide-angle panoramas, each completion with isDone 0 sends the next row to the
                // other device. The shared static flag is read into the command and then flipped,
                // so tiltDevice and panDevice alternate.
                if (app.capture.MultiRowPanoramaFragment.panoramaEnabled) {
                    sendPanoramaParameters(getApp().tiltDevice, rowIndex, 1);
                    firstRowDone = true;
                    app.capture.MultiRowPanoramaFragment.panoramaEnabled = false;
                } else {
                    sendPanoramaParameters(getApp().panDevice, rowIndex, 0);
                    secondRowDone = true;
                    app.capture.MultiRowPanoramaFragment.panoramaEnabled = true;
                }
                // This runs on the calling thread, not the handler. If the flag starts true, the
                // completions go: tilt row 0 (then firstPass moves rowIndex to 1), pan row 1 (both
                // rows done, so rowIndex becomes 2), tilt row 2, pan row 2 (rowIndex becomes 3).
                if (firstPass) {
                    firstPass = false;
                    rowIndex++;
                }
                if (firstRowDone && secondRowDone) {
                    rowIndex++;
                    firstRowDone = false;
                    secondRowDone = false;
                }

            }

        }

        // Every branch reaches super, including the early-return path in the job-info branch,
        // which calls it before returning.
        super.onResponseReceived(device);
    }

    @Override
    public void onJobCompleted(final CapsuleBleDevice device) {
        super.onJobCompleted(device);
        // The status view is refreshed on the handler after the base class has handled the
        // completion.
        handler.post(() -> onJobStopped());
    }

}
