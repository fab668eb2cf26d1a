/*
 * Lists the saved presets for one capture screen, chosen by the class passed to setPresetType, and
 * lets the user load or delete them. Each preset is a group of settingsStore keys that share a
 * per-screen prefix and end in the preset number, and a count key bounds which numbers are
 * scanned. onCreateView turns those keys into PresetAdapter rows with a text summary. A tap copies
 * the numbered values into the unsuffixed keys of the same names, then onShown opens a new
 * instance of the preset type. A long press asks for confirmation, then deletePresetSettings
 * removes the numbered keys and the row is dropped from the adapter.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.capture.BasicTimelapseFragment;
import app.capture.BasicTimelapseSmartphoneFragment;
import app.capture.BasicVideoFragment;
import app.capture.BasicVideoSmartphoneFragment;
import app.capture.BulbRampingTimelapseFragment;
import app.capture.FocusStackingFragment;
import app.capture.FragmentHdrTimeLapse;
import app.capture.IntervalRampingTimelapseFragment;
import app.capture.IntervalRampingTimelapseSmartphoneFragment;
import app.capture.LongExposureTimelapseFragment;
import app.capture.MultiRowPanoramaFragment;
import app.capture.PanoramaFragment;
import app.capture.StarTrackerFragment;
import app.capture.TurntableFragment;
import app.devicelist.PresetAdapter;
import app.ui.TimeUtils;
import app.ui.UiUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.CapsuleCommands.MotionAxis;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

/**
 * One fragment class serves every screen that has presets. presetType selects one branch in
 * onCreateView and one in deletePresetSettings, and each branch hard-codes its own key prefix,
 * field list and defaults. Adding a screen means adding a matching branch to both methods, with
 * key spellings identical to those used by the code that saves the presets. Nothing here checks
 * that value keys exist, and only the name key decides whether a slot is shown.
 */
public class PresetListFragment extends BaseFragment {

	/**
	 * Class of the capture screen whose presets are listed. It is compared with == against class
	 * literals, so a subclass of a listed screen matches no branch. onShown also passes it to
	 * CapsuleCommands.newInstanceForClass. It is not written to any Bundle here, so it holds only
	 * what setPresetType last stored on this instance.
	 */
	private Class presetType;

	/**
	 * Must be called before onCreateView runs, because the list is built once from the type set at
	 * that moment. If the type is null or unlisted, no branch matches: the list stays empty and
	 * has no tap handler, though the long-press handler is still attached.
	 */
	public void setPresetType(Class type) {
		this.presetType = type;
	}

	/**
	 * Builds the list in four steps. It picks the branch for presetType and scans preset numbers 1
	 * through that branch's count key, adding one row per usable preset. It attaches a tap handler
	 * that loads the tapped preset. Finally it attaches the adapter, the long-press delete handler
	 * and the header. Rows are added only here and removed only by the long-press handler, so the
	 * list shows the store as it was when this view was created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

		// The layout root is cast straight to ListView, so the layout must have a ListView as its
		// root or this throws ClassCastException. attachToRoot is false because the view is
		// returned to the fragment machinery, which attaches it.
		ListView v = (ListView) inflater.inflate(R.layout.fragment_basic_timelapse_presets, container, false);
		// Declared final so the anonymous tap and long-press listeners can capture it. Those
		// listeners map list positions back to rows through this same adapter.
		final PresetAdapter adapter = new PresetAdapter(this.getMainActivity());

		// The plain and smartphone timelapse screens read the same BASIC_TIMELAPSE_ keys, so a
		// preset saved from either screen appears in both lists.
		if (presetType == BasicTimelapseFragment.class || presetType == BasicTimelapseSmartphoneFragment.class) {

			// Scans every slot from 1 up to and including the stored count, not only the slots
			// that are still in use. With a count of 4 and slot 2 deleted, slots 1, 3 and 4 are
			// read, and slot 2 is dropped at the name check. A missing count reads as 0, so the
			// loop body never runs. The count is read again from the store on each loop test.
			for (int i=1 ; i<=getApp().settingsStore.getInt("BASIC_TIMELAPSE_LAST_PRESET_NUM", 0) ; i++) {
				String name = getApp().settingsStore.getString("BASIC_TIMELAPSE_PRESET_NAME"+i, null);
				// The name key marks a slot as occupied. Deleting a preset removes it, and a slot
				// with no name is hidden even if its other keys remain.
				if (name == null) continue;

				// Only presets saved for the current device setup are listed
				MotionAxis presetMotionAxis = MotionAxis.fromMask((byte) getApp().settingsStore.getInt("BASIC_TIMELAPSE_DEVICE_SETUP" + i, 0));
				// The stored int is narrowed with a byte cast before fromMask, so only its low 8
				// bits count: a stored 259 becomes 3. The test uses !=, so a row is kept only when
				// fromMask yields the very object that getSetupType returns.
				if (MyApp.getInstance().getSetupType() != presetMotionAxis) continue;

                // Each read supplies a default for when the numbered key is absent, so a partly
                // written preset still produces a row. The tap handler below repeats the same
                // defaults, which keeps what is shown and what is loaded in agreement.
                int panAngle = getApp().settingsStore.getInt("BASIC_TIMELAPSE_PAN_ANGLE" + i, 90);
                boolean panIsCW = getApp().settingsStore.getBoolean("BASIC_TIMELAPSE_PAN_IS_CW" + i, true);
                int tiltAngle = getApp().settingsStore.getInt("BASIC_TIMELAPSE_TILT_ANGLE" + i, 90);
                boolean tiltIsUp = getApp().settingsStore.getBoolean("BASIC_TIMELAPSE_TILT_IS_UP" + i, true);
                int slideLength = getApp().settingsStore.getInt("BASIC_TIMELAPSE_SLIDE_LENGTH" + i, 5);
                boolean slideIsRight = getApp().settingsStore.getBoolean("BASIC_TIMELAPSE_SLIDE_IS_RIGHT" + i, true);
                int fps = getApp().settingsStore.getInt("BASIC_TIMELAPSE_FPS" + i, 10);
                // The mode is kept as an index and shown through
                // CapsuleCommands.TimelapseMode.getLabelAt. When the key is absent the index falls
                // back to CapsuleCommands.defaultTimelapseMode.
                int mode = getApp().settingsStore.getInt("BASIC_TIMELAPSE_MODE_INDEX" + i, CapsuleCommands.defaultTimelapseMode);
                int interval = getApp().settingsStore.getInt("BASIC_TIMELAPSE_INTERVAL_MILLIS" + i, 3000);
                int playTime = getApp().settingsStore.getInt("BASIC_TIMELAPSE_PLAY_TIME_MILLIS" + i, 10000);

                // The first line is the name. The second line lists only the axes in the preset's
                // own mask, each as label, amount and lowercased direction word. Next come the
                // frame rate and mode label, and last the interval and play time, both passed
                // through TimeUtils.formatShortTimecode. For a pan-and-slide setup the second line
                // holds the pan and slide parts and no tilt text, because each part becomes an
                // empty string when its axis test fails.
                String description = name + "\n"
                        + (presetMotionAxis.hasPan() ? getString(R.string.pan) + ": " + getString(R.string.x_degree, panAngle) + " "
                                + (panIsCW ? getString(R.string.cw).toLowerCase() : getString(R.string.ccw).toLowerCase()) : "")
                        + (presetMotionAxis.hasTilt() ? ", " + getString(R.string.tilt) + ": " + getString(R.string.x_degree, tiltAngle) + " "
                                + (tiltIsUp ? getString(R.string.up).toLowerCase() : getString(R.string.down).toLowerCase()) : "")
                        + (presetMotionAxis.hasSlide() ? ", " + getString(R.string.slide) + ": " + getString(R.string.xcm, slideLength) + " "
                                + (slideIsRight ? getString(R.string.right).toLowerCase() : getString(R.string.left).toLowerCase()) : "") + "\n"
                        + getString(R.string.fps) + ": " + fps
                        + ", " + getString(R.string.mode) + ": " + CapsuleCommands.TimelapseMode.getLabelAt(mode, false) + "\n"
                        + getString(R.string.interval) + ": " + TimeUtils.formatShortTimecode(interval)
                        + ", " + getString(R.string.play_time) + ": " + TimeUtils.formatShortTimecode(playTime);

				// The stored slot number i goes into the row, not the list position. Positions
				// close up over skipped slots: with slots 1 and 3 listed, position 1 carries
				// number 3, and every later key lookup for that row uses 3.
				adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}
			
			// Each branch installs its own tap handler, so the handler always reads and writes the
			// key family of the branch that built the rows.
			v.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// position indexes the adapter's rows, and pi.number turns it back
							// into the slot suffix used by the key reads below.
							final PresetAdapter.PresetItem pi = adapter.getItem(position);
							int i = pi.number;

                            // The values are read from the store again rather than kept from the
                            // listing loop, using the same keys and defaults. A tap therefore
                            // loads whatever the slot holds at the moment of the tap.
                            int panAngle = getApp().settingsStore.getInt("BASIC_TIMELAPSE_PAN_ANGLE" + i, 90);
                            boolean panIsCW = getApp().settingsStore.getBoolean("BASIC_TIMELAPSE_PAN_IS_CW" + i, true);
                            int tiltAngle = getApp().settingsStore.getInt("BASIC_TIMELAPSE_TILT_ANGLE" + i, 90);
                            boolean tiltIsUp = getApp().settingsStore.getBoolean("BASIC_TIMELAPSE_TILT_IS_UP" + i, true);
                            int slideLength = getApp().settingsStore.getInt("BASIC_TIMELAPSE_SLIDE_LENGTH" + i, 5);
                            boolean slideIsRight = getApp().settingsStore.getBoolean("BASIC_TIMELAPSE_SLIDE_IS_RIGHT" + i, true);
                            int fps = getApp().settingsStore.getInt("BASIC_TIMELAPSE_FPS" + i, 10);
                            int mode = getApp().settingsStore.getInt("BASIC_TIMELAPSE_MODE_INDEX" + i, CapsuleCommands.defaultTimelapseMode);
                            int interval = getApp().settingsStore.getInt("BASIC_TIMELAPSE_INTERVAL_MILLIS" + i, 3000);
                            int playTime = getApp().settingsStore.getInt("BASIC_TIMELAPSE_PLAY_TIME_MILLIS" + i, 10000);

                            // Copies each numbered value into the same key without the number, so
                            // BASIC_TIMELAPSE_FPS3 goes to BASIC_TIMELAPSE_FPS. All ten fields are
                            // written, which replaces every unsuffixed value of this family; a
                            // default fills in for any numbered key that was absent. These writes
                            // happen before onShown, so they are already in the store when the new
                            // screen instance is created.
                            getApp().settingsStore.setInt("BASIC_TIMELAPSE_PAN_ANGLE", panAngle);
                            getApp().settingsStore.setBoolean("BASIC_TIMELAPSE_PAN_IS_CW", panIsCW);
                            getApp().settingsStore.setInt("BASIC_TIMELAPSE_TILT_ANGLE", tiltAngle);
                            getApp().settingsStore.setBoolean("BASIC_TIMELAPSE_TILT_IS_UP", tiltIsUp);
                            getApp().settingsStore.setInt("BASIC_TIMELAPSE_SLIDE_LENGTH", slideLength);
                            getApp().settingsStore.setBoolean("BASIC_TIMELAPSE_SLIDE_IS_RIGHT", slideIsRight);
                            getApp().settingsStore.setInt("BASIC_TIMELAPSE_FPS", fps);
                            getApp().settingsStore.setInt("BASIC_TIMELAPSE_MODE_INDEX", mode);
                            getApp().settingsStore.setInt("BASIC_TIMELAPSE_INTERVAL_MILLIS", interval);
                            getApp().settingsStore.setInt("BASIC_TIMELAPSE_PLAY_TIME_MILLIS", playTime);

							// Reports the load using the row's name, which came from the name key
							// when the list was built.
							showFormattedMessageRes(R.string.preset_loaded_x, pi.name);
							
							// Leaves the list by opening a fresh instance of the preset type; see
							// onShown.
							onShown();
						}
			});
		} else if (presetType == FreeModeFragment.class) {
			// Free mode has no frame-rate or interval fields. Its mode is an index shown through
			// CapsuleCommands.getWayModeName, with defaultWayMode as the fallback. Play time uses
			// the FREE_MODE_PLAY_TIME key, which has no MILLIS suffix. The slot scan, the name
			// check and the setup filter work as in the timelapse branch.
			for (int i=1 ; i<=getApp().settingsStore.getInt("FREE_MODE_LAST_PRESET_NUM", 0) ; i++) {
				String name = getApp().settingsStore.getString("FREE_MODE_PRESET_NAME" + i, null);
				if (name == null) continue;

				MotionAxis presetMotionAxis = MotionAxis.fromMask((byte) getApp().settingsStore.getInt("FREE_MODE_DEVICE_SETUP" + i, 0));
				// This uses the same byte-cast and identity test as the timelapse branch, reading
				// the FREE_MODE_DEVICE_SETUP key of this slot.
				if (MyApp.getInstance().getSetupType() != presetMotionAxis) continue;

                int panAngle = getApp().settingsStore.getInt("FREE_MODE_PAN_ANGLE" + i, 90);
                boolean panIsCW = getApp().settingsStore.getBoolean("FREE_MODE_PAN_IS_CW" + i, true);
                int tiltAngle = getApp().settingsStore.getInt("FREE_MODE_TILT_ANGLE" + i, 90);
                boolean tiltIsUp = getApp().settingsStore.getBoolean("FREE_MODE_TILT_IS_UP" + i, true);
                int slideLength = getApp().settingsStore.getInt("FREE_MODE_SLIDE_LENGTH" + i, 5);
                boolean slideIsRight = getApp().settingsStore.getBoolean("FREE_MODE_SLIDE_IS_RIGHT" + i, true);
                int playTime = getApp().settingsStore.getInt("FREE_MODE_PLAY_TIME" + i, 10000);
                int modeIndex = getApp().settingsStore.getInt("FREE_MODE_MODE_INDEX" + i, CapsuleCommands.defaultWayMode);

                // The axis line is built exactly as in the timelapse summary. The last line holds
                // only the mode name and the play time.
                String description = name + "\n"
                        + (presetMotionAxis.hasPan() ? getString(R.string.pan) + ": " + getString(R.string.x_degree, panAngle) + " "
                            + (panIsCW ? getString(R.string.cw).toLowerCase() : getString(R.string.ccw).toLowerCase()) : "")
                        + (presetMotionAxis.hasTilt() ? ", " + getString(R.string.tilt) + ": " + getString(R.string.x_degree, tiltAngle) + " "
                            + (tiltIsUp ? getString(R.string.up).toLowerCase() : getString(R.string.down).toLowerCase()) : "")
                        + (presetMotionAxis.hasSlide() ? ", " + getString(R.string.slide) + ": " + getString(R.string.xcm, slideLength) + " "
                            + (slideIsRight ? getString(R.string.right).toLowerCase() : getString(R.string.left).toLowerCase()) : "") + "\n"
                        + getString(R.string.mode) + ": " + CapsuleCommands.getWayModeName(modeIndex) + ", "
                        + getString(R.string.play_time) + ": " + TimeUtils.formatShortTimecode(playTime);

                adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}
			
			v.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final PresetAdapter.PresetItem pi = adapter.getItem(position);
							// pi.number selects the FREE_MODE_ keys of the tapped slot, whatever
							// its position in the list.
							int i = pi.number;

                            int panAngle = getApp().settingsStore.getInt("FREE_MODE_PAN_ANGLE" + i, 90);
                            boolean panIsCW = getApp().settingsStore.getBoolean("FREE_MODE_PAN_IS_CW" + i, true);
                            int tiltAngle = getApp().settingsStore.getInt("FREE_MODE_TILT_ANGLE" + i, 90);
                            boolean tiltIsUp = getApp().settingsStore.getBoolean("FREE_MODE_TILT_IS_UP" + i, true);
                            int slideLength = getApp().settingsStore.getInt("FREE_MODE_SLIDE_LENGTH" + i, 5);
                            boolean slideIsRight = getApp().settingsStore.getBoolean("FREE_MODE_SLIDE_IS_RIGHT" + i, true);
                            int playTime = getApp().settingsStore.getInt("FREE_MODE_PLAY_TIME" + i, 10000);
                            int modeIndex = getApp().settingsStore.getInt("FREE_MODE_MODE_INDEX" + i, CapsuleCommands.defaultWayMode);

                            // Writes the eight free-mode fields back under their unsuffixed keys,
                            // before the message and the navigation, as every branch does.
                            getApp().settingsStore.setInt("FREE_MODE_PAN_ANGLE", panAngle);
                            getApp().settingsStore.setBoolean("FREE_MODE_PAN_IS_CW", panIsCW);
                            getApp().settingsStore.setInt("FREE_MODE_TILT_ANGLE", tiltAngle);
                            getApp().settingsStore.setBoolean("FREE_MODE_TILT_IS_UP", tiltIsUp);
                            getApp().settingsStore.setInt("FREE_MODE_SLIDE_LENGTH", slideLength);
                            getApp().settingsStore.setBoolean("FREE_MODE_SLIDE_IS_RIGHT", slideIsRight);
                            getApp().settingsStore.setInt("FREE_MODE_MODE_INDEX", modeIndex);
                            getApp().settingsStore.setInt("FREE_MODE_PLAY_TIME", playTime);

							showFormattedMessageRes(R.string.preset_loaded_x, pi.name);
							
							onShown();
						}
			});
		} else if (presetType == BasicVideoFragment.class || presetType == BasicVideoSmartphoneFragment.class) {
			// The plain and smartphone video screens share their presets through the BASIC_VIDEO_
			// keys. In place of timing fields, a video preset carries a speed, an ease-in-out
			// index and a way-mode index.
			for (int i=1 ; i<=getApp().settingsStore.getInt("BASIC_VIDEO_LAST_PRESET_NUM", 0) ; i++) {
				String name = getApp().settingsStore.getString("BASIC_VIDEO_PRESET_NAME" + i, null);
				if (name == null) continue;

				MotionAxis presetMotionAxis = MotionAxis.fromMask((byte) getApp().settingsStore.getInt("BASIC_VIDEO_DEVICE_SETUP" + i, 0));
				// The setup filter works as above, reading the BASIC_VIDEO_DEVICE_SETUP key of
				// this slot.
				if (MyApp.getInstance().getSetupType() != presetMotionAxis) continue;

				int panAngle = getApp().settingsStore.getInt("BASIC_VIDEO_PAN_ANGLE" + i, 90);
				boolean panIsCW = getApp().settingsStore.getBoolean("BASIC_VIDEO_PAN_IS_CW" + i, true);
				int tiltAngle = getApp().settingsStore.getInt("BASIC_VIDEO_TILT_ANGLE" + i, 90);
				boolean tiltIsUp = getApp().settingsStore.getBoolean("BASIC_VIDEO_TILT_IS_UP" + i, true);
				int slideLength = getApp().settingsStore.getInt("BASIC_VIDEO_SLIDE_LENGTH" + i, 5);
				boolean slideIsRight = getApp().settingsStore.getBoolean("BASIC_VIDEO_SLIDE_IS_RIGHT" + i, true);
				int speed = getApp().settingsStore.getInt("BASIC_VIDEO_SPEED" + i, 50);
				// The ease-in-out field stores an index among the speed levels. It defaults to
				// CapsuleCommands.defaultSpeedLevel and is shown through getSpeedLevelName.
				int easeInOut = getApp().settingsStore.getInt("BASIC_VIDEO_EASE_IN_OUT_INDEX" + i, CapsuleCommands.defaultSpeedLevel);
				int modeIndex = getApp().settingsStore.getInt("BASIC_VIDEO_MODE_INDEX" + i, CapsuleCommands.defaultWayMode);

				// The third line shows the raw speed number, then the speed-level name for the
				// ease-in-out index, then the way-mode name.
				String description = name + "\n"
					+ (presetMotionAxis.hasPan() ? getString(R.string.pan) + ": " + getString(R.string.x_degree, panAngle) + " "
						+ (panIsCW ? getString(R.string.cw).toLowerCase() : getString(R.string.ccw).toLowerCase()) : "")
					+ (presetMotionAxis.hasTilt() ? ", " + getString(R.string.tilt) + ": " + getString(R.string.x_degree, tiltAngle) + " "
						+ (tiltIsUp ? getString(R.string.up).toLowerCase() : getString(R.string.down).toLowerCase()) : "")
					+ (presetMotionAxis.hasSlide() ? ", " + getString(R.string.slide) + ": " + getString(R.string.xcm, slideLength) + " "
						+ (slideIsRight ? getString(R.string.right).toLowerCase() : getString(R.string.left).toLowerCase()) : "") + "\n"
						+ getString(R.string.speed) + ": " + speed 
						+ ", " + getString(R.string.ease_in_out) + ": " + CapsuleCommands.getSpeedLevelName(easeInOut)
						+ ", " + getString(R.string.mode) + ": " + CapsuleCommands.getWayModeName(modeIndex);

				adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}
			
			v.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						final PresetAdapter.PresetItem pi = adapter.getItem(position);
						// The slot number from the row picks the BASIC_VIDEO_ keys read below.
						int i = pi.number;
						
						int panAngle = getApp().settingsStore.getInt("BASIC_VIDEO_PAN_ANGLE" + i, 90);
						boolean panIsCW = getApp().settingsStore.getBoolean("BASIC_VIDEO_PAN_IS_CW" + i, true);
						int tiltAngle = getApp().settingsStore.getInt("BASIC_VIDEO_TILT_ANGLE" + i, 90);
						boolean tiltIsUp = getApp().settingsStore.getBoolean("BASIC_VIDEO_TILT_IS_UP" + i, true);
						int slideLength = getApp().settingsStore.getInt("BASIC_VIDEO_SLIDE_LENGTH" + i, 5);
						boolean slideIsRight = getApp().settingsStore.getBoolean("BASIC_VIDEO_SLIDE_IS_RIGHT" + i, true);
						int speed = getApp().settingsStore.getInt("BASIC_VIDEO_SPEED" + i, 50);
						int easeInOut = getApp().settingsStore.getInt("BASIC_VIDEO_EASE_IN_OUT_INDEX" + i, CapsuleCommands.defaultSpeedLevel);
						int modeIndex = getApp().settingsStore.getInt("BASIC_VIDEO_MODE_INDEX" + i, CapsuleCommands.defaultWayMode);

						// Nine values are copied: the six axis fields plus speed, ease-in-out
						// index and mode index.
						getApp().settingsStore.setInt("BASIC_VIDEO_PAN_ANGLE", panAngle);
						getApp().settingsStore.setBoolean("BASIC_VIDEO_PAN_IS_CW", panIsCW);
						getApp().settingsStore.setInt("BASIC_VIDEO_TILT_ANGLE", tiltAngle);
						getApp().settingsStore.setBoolean("BASIC_VIDEO_TILT_IS_UP", tiltIsUp);
						getApp().settingsStore.setInt("BASIC_VIDEO_SLIDE_LENGTH", slideLength);
						getApp().settingsStore.setBoolean("BASIC_VIDEO_SLIDE_IS_RIGHT", slideIsRight);
						getApp().settingsStore.setInt("BASIC_VIDEO_SPEED", speed);
						getApp().settingsStore.setInt("BASIC_VIDEO_EASE_IN_OUT_INDEX", easeInOut);
						getApp().settingsStore.setInt("BASIC_VIDEO_MODE_INDEX", modeIndex);
						
						showFormattedMessageRes(R.string.preset_loaded_x, pi.name);
						
						onShown();
					}
			});
		} else if (presetType == IntervalRampingTimelapseFragment.class || presetType == IntervalRampingTimelapseSmartphoneFragment.class) {
			// The plain and smartphone interval-ramping screens share these presets. The single
			// interval is replaced by an initial and a final interval, each defaulting to 3000
			// when absent. Play time is stored under INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME.
			for (int i=1 ; i<=getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_LAST_PRESET_NUM", 0) ; i++) {
				String name = getApp().settingsStore.getString("INTERVAL_RAMPING_TIMELAPSE_PRESET_NAME" + i, null);
				if (name == null) continue;

				MotionAxis presetMotionAxis = MotionAxis.fromMask((byte) getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_DEVICE_SETUP" + i, 0));
				// The setup filter works as above, reading this family's DEVICE_SETUP key.
				if (MyApp.getInstance().getSetupType() != presetMotionAxis) continue;

                int panAngle = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PAN_ANGLE" + i, 90);
                boolean panIsCW = getApp().settingsStore.getBoolean("INTERVAL_RAMPING_TIMELAPSE_PAN_IS_CW" + i, true);
                int tiltAngle = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_TILT_ANGLE" + i, 90);
                boolean tiltIsUp = getApp().settingsStore.getBoolean("INTERVAL_RAMPING_TIMELAPSE_TILT_IS_UP" + i, true);
                int slideLength = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_SLIDE_LENGTH" + i, 5);
                boolean slideIsRight = getApp().settingsStore.getBoolean("INTERVAL_RAMPING_TIMELAPSE_SLIDE_IS_RIGHT" + i, true);
                int fps = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FPS" + i, 10);
                int mode = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_MODE_INDEX" + i, CapsuleCommands.defaultTimelapseMode);
                int playTime = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME" + i, 10000);
                int initialInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL" + i, 3000);
                int finalInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL" + i, 3000);

				// The summary places the initial and final intervals, each through
				// formatShortTimecode, between the mode label and the play time.
				String description = name + "\n"
					+ (presetMotionAxis.hasPan() ? getString(R.string.pan) + ": " + getString(R.string.x_degree, panAngle) + " "
						+ (panIsCW ? getString(R.string.cw).toLowerCase() : getString(R.string.ccw).toLowerCase()) : "")
					+ (presetMotionAxis.hasTilt() ? ", " + getString(R.string.tilt) + ": " + getString(R.string.x_degree, tiltAngle) + " "
						+ (tiltIsUp ? getString(R.string.up).toLowerCase() : getString(R.string.down).toLowerCase()) : "")
					+ (presetMotionAxis.hasSlide() ? ", " + getString(R.string.slide) + ": " + getString(R.string.xcm, slideLength) + " "
						+ (slideIsRight ? getString(R.string.right).toLowerCase() : getString(R.string.left).toLowerCase()) : "") + "\n"
						+ getString(R.string.fps) + ": " + fps
						+ ", " + getString(R.string.mode) + ": " + CapsuleCommands.TimelapseMode.getLabelAt(mode, false)
						+ "\n, " + getString(R.string.initial_interval) + ": " + TimeUtils.formatShortTimecode(initialInterval)
						+ ", " + getString(R.string.final_interval) + ": " + TimeUtils.formatShortTimecode(finalInterval)
						+ ",\n" + getString(R.string.play_time) + ": " + TimeUtils.formatShortTimecode(playTime);

				adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}
			
			v.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final PresetAdapter.PresetItem pi = adapter.getItem(position);
							// The slot number from the row picks the INTERVAL_RAMPING_TIMELAPSE_
							// keys read below.
							int i = pi.number;

                            int panAngle = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PAN_ANGLE" + i, 90);
                            boolean panIsCW = getApp().settingsStore.getBoolean("INTERVAL_RAMPING_TIMELAPSE_PAN_IS_CW" + i, true);
                            int tiltAngle = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_TILT_ANGLE" + i, 90);
                            boolean tiltIsUp = getApp().settingsStore.getBoolean("INTERVAL_RAMPING_TIMELAPSE_TILT_IS_UP" + i, true);
                            int slideLength = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_SLIDE_LENGTH" + i, 5);
                            boolean slideIsRight = getApp().settingsStore.getBoolean("INTERVAL_RAMPING_TIMELAPSE_SLIDE_IS_RIGHT" + i, true);
                            int fps = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FPS" + i, 10);
                            int mode = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_MODE_INDEX" + i, CapsuleCommands.defaultTimelapseMode);
                            int playTime = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME" + i, 10000);
                            int initialInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL" + i, 3000);
                            int finalInterval = getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL" + i, 3000);

                            // Eleven values are copied, including both interval ends, under the
                            // unsuffixed INTERVAL_RAMPING_TIMELAPSE_ keys.
                            getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_PAN_ANGLE", panAngle);
                            getApp().settingsStore.setBoolean("INTERVAL_RAMPING_TIMELAPSE_PAN_IS_CW", panIsCW);
                            getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_TILT_ANGLE", tiltAngle);
                            getApp().settingsStore.setBoolean("INTERVAL_RAMPING_TIMELAPSE_TILT_IS_UP", tiltIsUp);
                            getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_SLIDE_LENGTH", slideLength);
                            getApp().settingsStore.setBoolean("INTERVAL_RAMPING_TIMELAPSE_SLIDE_IS_RIGHT", slideIsRight);
                            getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_FPS", fps);
                            getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_MODE_INDEX", mode);
                            getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME", playTime);
                            getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL", initialInterval);
                            getApp().settingsStore.setInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL", finalInterval);

							showFormattedMessageRes(R.string.preset_loaded_x, pi.name);

							onShown();
						}
			});

		} else if(presetType == BulbRampingTimelapseFragment.class) {
			// Bulb-ramping presets belong only to BulbRampingTimelapseFragment. They add an
			// initial and a final exposure, each defaulting to 250, to the usual frame rate, mode,
			// interval and play time.
			for (int i=1 ; i<=getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_LAST_PRESET_NUM", 0) ; i++) {
				String name = getApp().settingsStore.getString("BULB_RAMPING_TIMELAPSE_PRESET_NAME" + i, null);
				if (name == null) continue;

				MotionAxis presetMotionAxis = MotionAxis.fromMask((byte) getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_DEVICE_SETUP" + i, 0));
				// The setup filter works as above, reading the BULB_RAMPING_TIMELAPSE_DEVICE_SETUP
				// key of this slot.
				if (MyApp.getInstance().getSetupType() != presetMotionAxis) continue;

				int panAngle = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_PAN_ANGLE" + i, 90);
				boolean panIsCW = getApp().settingsStore.getBoolean("BULB_RAMPING_TIMELAPSE_PAN_IS_CW" + i, true);
				int tiltAngle = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_TILT_ANGLE" + i, 90);
				boolean tiltIsUp = getApp().settingsStore.getBoolean("BULB_RAMPING_TIMELAPSE_TILT_IS_UP" + i, true);
				int slideLength = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_SLIDE_LENGTH" + i, 5);
				boolean slideIsRight = getApp().settingsStore.getBoolean("BULB_RAMPING_TIMELAPSE_SLIDE_IS_RIGHT" + i, true);
				int fps = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FPS" + i, 10);
				int initialExposure = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INITIAL_EXPOSURE" + i, 250);
				int finalExposure = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FINAL_EXPOSURE" + i, 250);
				int mode = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_MODE_INDEX" + i, CapsuleCommands.defaultTimelapseMode);
				int interval = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INTERVAL" + i, 3000);
				int playTime = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_PLAY_TIME" + i, 10000);


				// After the axes, every timing value stays on one line: fps, both exposures, mode,
				// interval and play time. The exposures and times go through formatShortTimecode.
				String description = name + "\n"
						+ (presetMotionAxis.hasPan() ? getString(R.string.pan) + ": " + getString(R.string.x_degree, panAngle) + " "
						+ (panIsCW ? getString(R.string.cw).toLowerCase() : getString(R.string.ccw).toLowerCase()) : "")
						+ (presetMotionAxis.hasTilt() ? ", " + getString(R.string.tilt) + ": " + getString(R.string.x_degree, tiltAngle) + " "
						+ (tiltIsUp ? getString(R.string.up).toLowerCase() : getString(R.string.down).toLowerCase()) : "")
						+ (presetMotionAxis.hasSlide() ? ", " + getString(R.string.slide) + ": " + getString(R.string.xcm, slideLength) + " "
						+ (slideIsRight ? getString(R.string.right).toLowerCase() : getString(R.string.left).toLowerCase()) : "") + "\n"
						+ getString(R.string.fps) + ": " + fps
						+ ", " + getString(R.string.initial_exposure) + ": " + TimeUtils.formatShortTimecode(initialExposure)
						+ ", " + getString(R.string.final_exposure) + ": " + TimeUtils.formatShortTimecode(finalExposure)
						+ ", " + getString(R.string.mode) + ": " + CapsuleCommands.TimelapseMode.getLabelAt(mode, false)
						+ ", " + getString(R.string.interval) + ": " + TimeUtils.formatShortTimecode(interval)
						+ ", " + getString(R.string.play_time) + ": " + TimeUtils.formatShortTimecode(playTime);

				adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}

			v.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final PresetAdapter.PresetItem pi = adapter.getItem(position);
							// The slot number from the row picks the BULB_RAMPING_TIMELAPSE_ keys
							// read below.
							int i = pi.number;

							int panAngle = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_PAN_ANGLE" + i, 90);
							boolean panIsCW = getApp().settingsStore.getBoolean("BULB_RAMPING_TIMELAPSE_PAN_IS_CW" + i, true);
							int tiltAngle = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_TILT_ANGLE" + i, 90);
							boolean tiltIsUp = getApp().settingsStore.getBoolean("BULB_RAMPING_TIMELAPSE_TILT_IS_UP" + i, true);
							int slideLength = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_SLIDE_LENGTH" + i, 5);
							boolean slideIsRight = getApp().settingsStore.getBoolean("BULB_RAMPING_TIMELAPSE_SLIDE_IS_RIGHT" + i, true);
							int fps = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FPS" + i, 10);
							int initialExposure = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INITIAL_EXPOSURE" + i, 250);
							int finalExposure = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FINAL_EXPOSURE" + i, 250);
							int mode = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_MODE_INDEX" + i, CapsuleCommands.defaultTimelapseMode);
							int interval = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INTERVAL" + i, 3000);
							int playTime = getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_PLAY_TIME" + i, 10000);

							// Twelve values are copied, and the exposure pair is written alongside
							// the timing fields.
							getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_PAN_ANGLE", panAngle);
							getApp().settingsStore.setBoolean("BULB_RAMPING_TIMELAPSE_PAN_IS_CW", panIsCW);
							getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_TILT_ANGLE", tiltAngle);
							getApp().settingsStore.setBoolean("BULB_RAMPING_TIMELAPSE_TILT_IS_UP", tiltIsUp);
							getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_SLIDE_LENGTH", slideLength);
							getApp().settingsStore.setBoolean("BULB_RAMPING_TIMELAPSE_SLIDE_IS_RIGHT", slideIsRight);
							getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_FPS", fps);
							getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_INITIAL_EXPOSURE", initialExposure);
							getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_FINAL_EXPOSURE", finalExposure);
							getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_MODE_INDEX", mode);
							getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_INTERVAL", interval);
							getApp().settingsStore.setInt("BULB_RAMPING_TIMELAPSE_PLAY_TIME", playTime);

							showFormattedMessageRes(R.string.preset_loaded_x, pi.name);

							onShown();
						}
					});

		}  else if (presetType == LongExposureTimelapseFragment.class) {
			// Long-exposure presets add one exposure value, defaulting to 250, to the basic
			// timelapse fields. Their interval and play-time keys end in _MILLIS.
			for (int i=1 ; i<=getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_LAST_PRESET_NUM", 0) ; i++) {
				String name = getApp().settingsStore.getString("LONG_EXPOSURE_TIMELAPSE_PRESET_NAME"+i, null);
				if (name == null) continue;

				MotionAxis presetMotionAxis = MotionAxis.fromMask((byte) getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_DEVICE_SETUP" + i, 0));
				// The setup filter works as above, reading this family's DEVICE_SETUP key.
				if (MyApp.getInstance().getSetupType() != presetMotionAxis) continue;

                int panAngle = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_PAN_ANGLE" + i, 90);
                boolean panIsCW = getApp().settingsStore.getBoolean("LONG_EXPOSURE_TIMELAPSE_PAN_IS_CW" + i, true);
                int tiltAngle = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_TILT_ANGLE" + i, 90);
                boolean tiltIsUp = getApp().settingsStore.getBoolean("LONG_EXPOSURE_TIMELAPSE_TILT_IS_UP" + i, true);
                int slideLength = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_SLIDE_LENGTH" + i, 5);
                boolean slideIsRight = getApp().settingsStore.getBoolean("LONG_EXPOSURE_TIMELAPSE_SLIDE_IS_RIGHT" + i, true);
                int fps = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_FPS" + i, 10);
                int exposure = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_EXPOSURE" + i, 250);
                int mode = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_MODE_INDEX" + i, CapsuleCommands.defaultTimelapseMode);
                int interval = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_INTERVAL_MILLIS" + i, 3000);
                int playTime = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_PLAY_TIME_MILLIS" + i, 10000);

				// The exposure is formatted like the times, and the interval and play time go on a
				// further line.
				String description = name + "\n"
					+ (presetMotionAxis.hasPan() ? getString(R.string.pan) + ": " + getString(R.string.x_degree, panAngle) + " "
							+ (panIsCW ? getString(R.string.cw).toLowerCase() : getString(R.string.ccw).toLowerCase()) : "")
					+ (presetMotionAxis.hasTilt() ? ", " + getString(R.string.tilt) + ": " + getString(R.string.x_degree, tiltAngle) + " "
							+ (tiltIsUp ? getString(R.string.up).toLowerCase() : getString(R.string.down).toLowerCase()) : "")
					+ (presetMotionAxis.hasSlide() ? ", " + getString(R.string.slide) + ": " + getString(R.string.xcm, slideLength) + " "
							+ (slideIsRight ? getString(R.string.right).toLowerCase() : getString(R.string.left).toLowerCase()) : "") + "\n"
					+ getString(R.string.fps) + ": " + fps
					+ ", " + getString(R.string.exposure) + ": " + TimeUtils.formatShortTimecode(exposure)
					+ ", " + getString(R.string.mode) + ": " + CapsuleCommands.TimelapseMode.getLabelAt(mode, false)
					+ "\n, " + getString(R.string.interval) + ": " + TimeUtils.formatShortTimecode(interval)
					+ ", " + getString(R.string.play_time) + ": " + TimeUtils.formatShortTimecode(playTime);

				adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}

			v.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final PresetAdapter.PresetItem pi = adapter.getItem(position);
							// The slot number from the row picks the LONG_EXPOSURE_TIMELAPSE_ keys
							// read below.
							int i = pi.number;

							int panAngle = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_PAN_ANGLE" + i, 90);
							boolean panIsCW = getApp().settingsStore.getBoolean("LONG_EXPOSURE_TIMELAPSE_PAN_IS_CW" + i, true);
							int tiltAngle = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_TILT_ANGLE" + i, 90);
							boolean tiltIsUp = getApp().settingsStore.getBoolean("LONG_EXPOSURE_TIMELAPSE_TILT_IS_UP" + i, true);
							int slideLength = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_SLIDE_LENGTH" + i, 5);
							boolean slideIsRight = getApp().settingsStore.getBoolean("LONG_EXPOSURE_TIMELAPSE_SLIDE_IS_RIGHT" + i, true);
							int fps = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_FPS" + i, 10);
							int exposure = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_EXPOSURE" + i, 250);
							int mode = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_MODE_INDEX" + i, CapsuleCommands.defaultTimelapseMode);
							int interval = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_INTERVAL_MILLIS" + i, 3000);
							int playTime = getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_PLAY_TIME_MILLIS" + i, 10000);

							// Eleven values are copied under the unsuffixed
							// LONG_EXPOSURE_TIMELAPSE_ keys.
							getApp().settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_PAN_ANGLE", panAngle);
							getApp().settingsStore.setBoolean("LONG_EXPOSURE_TIMELAPSE_PAN_IS_CW", panIsCW);
							getApp().settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_TILT_ANGLE", tiltAngle);
							getApp().settingsStore.setBoolean("LONG_EXPOSURE_TIMELAPSE_TILT_IS_UP", tiltIsUp);
							getApp().settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_SLIDE_LENGTH", slideLength);
							getApp().settingsStore.setBoolean("LONG_EXPOSURE_TIMELAPSE_SLIDE_IS_RIGHT", slideIsRight);
							getApp().settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_FPS", fps);
							getApp().settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_EXPOSURE", exposure);
							getApp().settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_MODE_INDEX", mode);
							getApp().settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_INTERVAL_MILLIS", interval);
							getApp().settingsStore.setInt("LONG_EXPOSURE_TIMELAPSE_PLAY_TIME_MILLIS", playTime);

							showFormattedMessageRes(R.string.preset_loaded_x, pi.name);

							onShown();
						}
					});

		} else if (presetType == FragmentHdrTimeLapse.class) {
			// HDR presets add center, EV and frame indices, each defaulting to 1. Play time is
			// stored under HDR_TIMELAPSE_PLAYTIME, with no underscore before TIME, and the
			// interval key has no MILLIS suffix.
			for (int i = 1; i <= getApp().settingsStore.getInt("HDR_TIMELAPSE_LAST_PRESET_NUM", 0); i++) {
				String name = getApp().settingsStore.getString("HDR_TIMELAPSE_PRESET_NAME" + i, null);
				if (name == null) continue;

				MotionAxis presetMotionAxis = MotionAxis.fromMask((byte) getApp().settingsStore.getInt("HDR_TIMELAPSE_DEVICE_SETUP" + i, 0));
				// The setup filter works as above, reading the HDR_TIMELAPSE_DEVICE_SETUP key of
				// this slot.
				if (MyApp.getInstance().getSetupType() != presetMotionAxis) continue;

				int panAngle = getApp().settingsStore.getInt("HDR_TIMELAPSE_PAN_ANGLE" + i, 90);
				boolean panIsCW = getApp().settingsStore.getBoolean("HDR_TIMELAPSE_PAN_IS_CW" + i, true);
				int tiltAngle = getApp().settingsStore.getInt("HDR_TIMELAPSE_TILT_ANGLE" + i, 90);
				boolean tiltIsUp = getApp().settingsStore.getBoolean("HDR_TIMELAPSE_TILT_IS_UP" + i, true);
				int slideLength = getApp().settingsStore.getInt("HDR_TIMELAPSE_SLIDE_LENGTH" + i, 5);
				boolean slideIsRight = getApp().settingsStore.getBoolean("HDR_TIMELAPSE_SLIDE_IS_RIGHT" + i, true);
				int fps = getApp().settingsStore.getInt("HDR_TIMELAPSE_FPS" + i, 10);
				int mode = getApp().settingsStore.getInt("HDR_TIMELAPSE_MODE_INDEX" + i, CapsuleCommands.defaultTimelapseMode);
				int interval = getApp().settingsStore.getInt("HDR_TIMELAPSE_INTERVAL" + i, 3000);
				int playTime = getApp().settingsStore.getInt("HDR_TIMELAPSE_PLAYTIME" + i, 10000);
				int center = getApp().settingsStore.getInt("HDR_TIMELAPSE_CENTER" + i, 1);
				int ev = getApp().settingsStore.getInt("HDR_TIMELAPSE_EV" + i, 1);
				int frame = getApp().settingsStore.getInt("HDR_TIMELAPSE_FRAME" + i, 1);

				// FragmentHdrTimeLapse.centerLabel, evLabel and frameLabel turn the three indices
				// into text on their own line. A last line holds fps, interval and play time.
				String description = name + "\n"
						+ (presetMotionAxis.hasPan() ? getString(R.string.pan) + ": " + getString(R.string.x_degree, panAngle) + " "
						+ (panIsCW ? getString(R.string.cw).toLowerCase() : getString(R.string.ccw).toLowerCase()) : "")
						+ (presetMotionAxis.hasTilt() ? ", " + getString(R.string.tilt) + ": " + getString(R.string.x_degree, tiltAngle) + " "
						+ (tiltIsUp ? getString(R.string.up).toLowerCase() : getString(R.string.down).toLowerCase()) : "")
						+ (presetMotionAxis.hasSlide() ? ", " + getString(R.string.slide) + ": " + getString(R.string.xcm, slideLength) + " "
						+ (slideIsRight ? getString(R.string.right).toLowerCase() : getString(R.string.left).toLowerCase()) : "") + "\n"
						+ getString(R.string.center) + ": " + FragmentHdrTimeLapse.centerLabel(center) + ", "
						+ getString(R.string.ev) + ": " + FragmentHdrTimeLapse.evLabel(ev) + ", "
						+ getString(R.string.frame) + ": " + FragmentHdrTimeLapse.frameLabel(frame)
						+ "\n" + getString(R.string.fps) + ": " + fps
						+ ", " + getString(R.string.interval) + ": " + TimeUtils.formatShortTimecode(interval)
						+ ", " + getString(R.string.play_time) + ": " + TimeUtils.formatShortTimecode(playTime)
						;

				adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}

			v.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final PresetAdapter.PresetItem pi = adapter.getItem(position);
							// The slot number from the row picks the HDR_TIMELAPSE_ keys read
							// below.
							int i = pi.number;

							int panAngle = getApp().settingsStore.getInt("HDR_TIMELAPSE_PAN_ANGLE" + i, 90);
							boolean panIsCW = getApp().settingsStore.getBoolean("HDR_TIMELAPSE_PAN_IS_CW" + i, true);
							int tiltAngle = getApp().settingsStore.getInt("HDR_TIMELAPSE_TILT_ANGLE" + i, 90);
							boolean tiltIsUp = getApp().settingsStore.getBoolean("HDR_TIMELAPSE_TILT_IS_UP" + i, true);
							int slideLength = getApp().settingsStore.getInt("HDR_TIMELAPSE_SLIDE_LENGTH" + i, 5);
							boolean slideIsRight = getApp().settingsStore.getBoolean("HDR_TIMELAPSE_SLIDE_IS_RIGHT" + i, true);
							int fps = getApp().settingsStore.getInt("HDR_TIMELAPSE_FPS" + i, 10);
							int mode = getApp().settingsStore.getInt("HDR_TIMELAPSE_MODE_INDEX" + i, CapsuleCommands.defaultTimelapseMode);
							int interval = getApp().settingsStore.getInt("HDR_TIMELAPSE_INTERVAL" + i, 3000);
							int playTime = getApp().settingsStore.getInt("HDR_TIMELAPSE_PLAYTIME" + i, 10000);
							int center = getApp().settingsStore.getInt("HDR_TIMELAPSE_CENTER" + i, 1);
							int ev = getApp().settingsStore.getInt("HDR_TIMELAPSE_EV" + i, 1);
							int frame = getApp().settingsStore.getInt("HDR_TIMELAPSE_FRAME" + i, 1);

							// Thirteen values are copied, the mode index and all three HDR indices
							// included.
							getApp().settingsStore.setInt("HDR_TIMELAPSE_PAN_ANGLE", panAngle);
							getApp().settingsStore.setBoolean("HDR_TIMELAPSE_PAN_IS_CW", panIsCW);
							getApp().settingsStore.setInt("HDR_TIMELAPSE_TILT_ANGLE", tiltAngle);
							getApp().settingsStore.setBoolean("HDR_TIMELAPSE_TILT_IS_UP", tiltIsUp);
							getApp().settingsStore.setInt("HDR_TIMELAPSE_SLIDE_LENGTH", slideLength);
							getApp().settingsStore.setBoolean("HDR_TIMELAPSE_SLIDE_IS_RIGHT", slideIsRight);
							getApp().settingsStore.setInt("HDR_TIMELAPSE_FPS", fps);
							getApp().settingsStore.setInt("HDR_TIMELAPSE_MODE_INDEX", mode);
							getApp().settingsStore.setInt("HDR_TIMELAPSE_INTERVAL", interval);
							getApp().settingsStore.setInt("HDR_TIMELAPSE_PLAYTIME", playTime);
							getApp().settingsStore.setInt("HDR_TIMELAPSE_CENTER", center);
							getApp().settingsStore.setInt("HDR_TIMELAPSE_EV", ev);
							getApp().settingsStore.setInt("HDR_TIMELAPSE_FRAME", frame);

							showFormattedMessageRes(R.string.preset_loaded_x, pi.name);

							onShown();
						}
					});

		}

		

		else if (presetType == TurntableFragment.class) {

			// Turntable presets have no device-setup key and no setup filter, so every named slot
			// is listed whatever the current setup. Their fields are a frame count, an interval, a
			// motion-mode index defaulting to defaultMotionMode, and a direction flag.
			for (int i = 1 ; i<=getApp().settingsStore.getInt("TURNTABLE_LAST_PRESET_NUM", 0); i++) {
				String name = getApp().settingsStore.getString("TURNTABLE_PRESET_NAME" + i, null);
				if (name == null) continue;

				int frame = getApp().settingsStore.getInt("TURNTABLE_FRAME" + i, 10);
				int interval = getApp().settingsStore.getInt("TURNTABLE_INTERVAL" + i, 1000);
				int modeIndex = getApp().settingsStore.getInt("TURNTABLE_MODE_INDEX" + i, CapsuleCommands.defaultMotionMode);
				boolean dirIsCW = getApp().settingsStore.getBoolean("TURNTABLE_DIRECTION" + i, true);

				// The direction shows the cw or ccw label in its original case, unlike the
				// lowercased axis directions of the other branches. The mode name comes from
				// TurntableFragment.getModeNameAt.
				String description = name + "\n"
						+ getString(R.string.frame) + ": " + frame + ", "
						+ getString(R.string.interval) + ": " + TimeUtils.formatShortTimecode(interval) + ", "
						+ getString(R.string.mode) + ": " + TurntableFragment.getModeNameAt(modeIndex) + ", "
						+ getString(R.string.direction) + ": " + getString(dirIsCW ? R.string.cw : R.string.ccw);

				adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}

			v.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final PresetAdapter.PresetItem pi = adapter.getItem(position);
							// The slot number from the row picks the TURNTABLE_ keys read below.
							int i = pi.number;

							int frame = getApp().settingsStore.getInt("TURNTABLE_FRAME" + i, 10);
							int interval = getApp().settingsStore.getInt("TURNTABLE_INTERVAL" + i, 1000);
							int modeIndex = getApp().settingsStore.getInt("TURNTABLE_MODE_INDEX" + i, CapsuleCommands.defaultMotionMode);
							boolean dirIsCW = getApp().settingsStore.getBoolean("TURNTABLE_DIRECTION" + i, true);


							// Four values are copied under the unsuffixed TURNTABLE_ keys.
							getApp().settingsStore.setInt("TURNTABLE_FRAME", frame);
							getApp().settingsStore.setInt("TURNTABLE_INTERVAL", interval);
							getApp().settingsStore.setInt("TURNTABLE_MODE_INDEX", modeIndex);
							getApp().settingsStore.setBoolean("TURNTABLE_DIRECTION", dirIsCW);

							showFormattedMessageRes(R.string.preset_loaded_x, pi.name);

							onShown();
						}
					});

		}
		else if (presetType == PanoramaFragment.class) {

			// Panorama presets are also listed regardless of device setup. They hold an angle of
			// view, an exposure, an overlap and a direction flag.
			for (int i = 1 ; i<=getApp().settingsStore.getInt("PANORAMA_LAST_PRESET_NUM", 0); i++) {
				String name = getApp().settingsStore.getString("PANORAMA_PRESET_NAME" + i, null);
				if (name == null) continue;

				int angleOfView = getApp().settingsStore.getInt("PANORAMA_ANGLE_OF_VIEW" + i, 100);
				int exposure = getApp().settingsStore.getInt("PANORAMA_EXPOSURE" + i, 250);
				int overlap = getApp().settingsStore.getInt("PANORAMA_OVERLAP" + i, 50);
				boolean dirIsCW = getApp().settingsStore.getBoolean("PANORAMA_DIRECTION" + i, true);

				// Angle of view and overlap are shown as bare numbers; only the exposure goes
				// through formatShortTimecode.
				String description = name + "\n"
						+ getString(R.string.angle_of_view) + ": " + angleOfView + ", "
						+ getString(R.string.exposure) + ": " + TimeUtils.formatShortTimecode(exposure) + ",\n"
						+ getString(R.string.overlap) + ": " + overlap + ", "
						+ getString(R.string.direction) + ": " + getString(dirIsCW ? R.string.cw : R.string.ccw);

				adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}

			v.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final PresetAdapter.PresetItem pi = adapter.getItem(position);
							int i = pi.number;

							// These reads use the same defaults as the listing (100, 250, 50 and
							// true), and the values are then copied to the unsuffixed PANORAMA_
							// keys.
							Integer angleOfView = getApp().settingsStore.getInt("PANORAMA_ANGLE_OF_VIEW" + i, 100);
							Integer exposure = getApp().settingsStore.getInt("PANORAMA_EXPOSURE" + i, 250);
							Integer overlap = getApp().settingsStore.getInt("PANORAMA_OVERLAP" + i, 50);
							Boolean dirIsCW = getApp().settingsStore.getBoolean("PANORAMA_DIRECTION" + i, true);

							getApp().settingsStore.setInt("PANORAMA_ANGLE_OF_VIEW", angleOfView);
							getApp().settingsStore.setInt("PANORAMA_EXPOSURE", exposure);
							getApp().settingsStore.setInt("PANORAMA_OVERLAP", overlap);
							getApp().settingsStore.setBoolean("PANORAMA_DIRECTION", dirIsCW);

							showFormattedMessageRes(R.string.preset_loaded_x, pi.name);

							onShown();
						}
					});

		}

		else if (presetType == StarTrackerFragment.class) {
			// Star-tracker presets are listed without a setup filter. They hold an angle of view,
			// an exposure, a tracking-mode index defaulting to 0, and a hemisphere flag defaulting
			// to northern.
			for (int i = 1; i <= getApp().settingsStore.getInt("STAR_TRACKER_LAST_PRESET_NUM", 0); i++) {
				String name = getApp().settingsStore.getString("STAR_TRACKER_PRESET_NAME" + i, null);
				if (name == null)
					continue;

				int angleOfView = getApp().settingsStore.getInt("STAR_TRACKER_ANGLE_OF_VIEW" + i, 90);
				int exposureMillis = getApp().settingsStore.getInt("STAR_TRACKER_EXPOSURE_MILLIS" + i, 250);
				int trackingModeIndex = getApp().settingsStore.getInt("STAR_TRACKER_TRACKING_MODE_INDEX" + i, 0);
				boolean isNorthHemisphere = getApp().settingsStore.getBoolean("STAR_TRACKER_IS_NORTHERN_HEMISPHERE" + i, true);

				// StarTrackerSettingsFragment.trackingModeForIndex turns the tracking-mode index
				// into text, and the hemisphere flag picks between the northern and southern
				// strings.
				String description = name + "\n"
						+ getString(R.string.angle_of_view) + ": " + angleOfView + ", "
						+ getString(R.string.exposure) + ": " + TimeUtils.formatShortTimecode(exposureMillis)
						+ ",\n" + getString(R.string.tracking_mode) + ": " + StarTrackerSettingsFragment.trackingModeForIndex(trackingModeIndex) + ", "
						+ getString(R.string.hemisphere) + ": " + getString(isNorthHemisphere ? R.string.northern : R.string.southern);

				adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}

			v.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final PresetAdapter.PresetItem pi = adapter.getItem(position);
							int i = pi.number;

							Integer angleOfView = getApp().settingsStore.getInt("STAR_TRACKER_ANGLE_OF_VIEW" + i, 90);
							Integer exposureMillis = getApp().settingsStore.getInt("STAR_TRACKER_EXPOSURE_MILLIS" + i, 250);
							Integer trackingModeIndex = getApp().settingsStore.getInt("STAR_TRACKER_TRACKING_MODE_INDEX" + i, 0);
							Boolean isNorthHemisphere = getApp().settingsStore.getBoolean("STAR_TRACKER_IS_NORTHERN_HEMISPHERE" + i, true);

							// Four values are copied under the STAR_TRACKER_ keys before the
							// message and the navigation.
							getApp().settingsStore.setInt("STAR_TRACKER_ANGLE_OF_VIEW", angleOfView);
							getApp().settingsStore.setInt("STAR_TRACKER_EXPOSURE_MILLIS", exposureMillis);
							getApp().settingsStore.setInt("STAR_TRACKER_TRACKING_MODE_INDEX", trackingModeIndex);
							getApp().settingsStore.setBoolean("STAR_TRACKER_IS_NORTHERN_HEMISPHERE", isNorthHemisphere);

							showFormattedMessageRes(R.string.preset_loaded_x, pi.name);
							onShown();
						}
					});
		} else if (presetType == FocusStackingFragment.class) {
			// Focus-stacking presets use the axis fields plus a step count defaulting to 10, a
			// step distance, and interval and play-time values under _MILLIS keys. Slots are
			// filtered by device setup as in the timelapse branches.
			for (int i=1 ; i<=getApp().settingsStore.getInt("FOCUS_STACKING_LAST_PRESET_NUM", 0) ; i++) {
				String name = getApp().settingsStore.getString("FOCUS_STACKING_PRESET_NAME"+i, null);
				if (name == null) continue;

				MotionAxis presetMotionAxis = MotionAxis.fromMask((byte) getApp().settingsStore.getInt("FOCUS_STACKING_DEVICE_SETUP" + i, 0));
				if (MyApp.getInstance().getSetupType() != presetMotionAxis) continue;

                int panAngle = getApp().settingsStore.getInt("FOCUS_STACKING_PAN_ANGLE" + i, 90);
                boolean panIsCW = getApp().settingsStore.getBoolean("FOCUS_STACKING_PAN_IS_CW" + i, true);
                int tiltAngle = getApp().settingsStore.getInt("FOCUS_STACKING_TILT_ANGLE" + i, 90);
                boolean tiltIsUp = getApp().settingsStore.getBoolean("FOCUS_STACKING_TILT_IS_UP" + i, true);
                int slideLength = getApp().settingsStore.getInt("FOCUS_STACKING_SLIDE_LENGTH" + i, 5);
                boolean slideIsRight = getApp().settingsStore.getBoolean("FOCUS_STACKING_SLIDE_IS_RIGHT" + i, true);
                int step = getApp().settingsStore.getInt("FOCUS_STACKING_STEP" + i, 10);
                int stepDistance = getApp().settingsStore.getInt("FOCUS_STACKING_STEP_DISTANCE" + i, 0);
                int exposure = getApp().settingsStore.getInt("FOCUS_STACKING_STEP_DISTANCE" + i, CapsuleCommands.defaultTimelapseMode);
                int interval = getApp().settingsStore.getInt("FOCUS_STACKING_INTERVAL_MILLIS" + i, 3000);
                int playTime = getApp().settingsStore.getInt("FOCUS_STACKING_PLAY_TIME_MILLIS" + i, 10000);

				// Step and step distance are labelled with fixed English text rather than string
				// resources, so those labels do not follow the app language. The interval is the
				// only time value shown.
				String description = name + "\n"
					+ (presetMotionAxis.hasPan() ? getString(R.string.pan) + ": " + getString(R.string.x_degree, panAngle) + " "
						+ (panIsCW ? getString(R.string.cw).toLowerCase() : getString(R.string.ccw).toLowerCase()) : "")
					+ (presetMotionAxis.hasTilt() ? ", " + getString(R.string.tilt) + ": " + getString(R.string.x_degree, tiltAngle) + " "
						+ (tiltIsUp ? getString(R.string.up).toLowerCase() : getString(R.string.down).toLowerCase()) : "")
					+ (presetMotionAxis.hasSlide() ? ", " + getString(R.string.slide) + ": " + getString(R.string.xcm, slideLength) + " "
						+ (slideIsRight ? getString(R.string.right).toLowerCase() : getString(R.string.left).toLowerCase()) : "") + "\n"
						+ "Step: " + step
						+ "\nStep Distance: " + stepDistance
						+ "\n" + getString(R.string.interval) + ": " + TimeUtils.formatShortTimecode(interval);

				adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}

			v.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final PresetAdapter.PresetItem pi = adapter.getItem(position);
							// The slot number from the row picks the FOCUS_STACKING_ keys read
							// below.
							int i = pi.number;

							int panAngle = getApp().settingsStore.getInt("FOCUS_STACKING_PAN_ANGLE" + i, 90);
							boolean panIsCW = getApp().settingsStore.getBoolean("FOCUS_STACKING_PAN_IS_CW" + i, true);
							int tiltAngle = getApp().settingsStore.getInt("FOCUS_STACKING_TILT_ANGLE" + i, 90);
							boolean tiltIsUp = getApp().settingsStore.getBoolean("FOCUS_STACKING_TILT_IS_UP" + i, true);
							int slideLength = getApp().settingsStore.getInt("FOCUS_STACKING_SLIDE_LENGTH" + i, 5);
							boolean slideIsRight = getApp().settingsStore.getBoolean("FOCUS_STACKING_SLIDE_IS_RIGHT" + i, true);
							int step = getApp().settingsStore.getInt("FOCUS_STACKING_STEP" + i, 10);
							int stepDistance = getApp().settingsStore.getInt("FOCUS_STACKING_STEP_DISTANCE" + i, CapsuleCommands.defaultTimelapseMode);
							int interval = getApp().settingsStore.getInt("FOCUS_STACKING_INTERVAL_MILLIS" + i, 3000);
							int playTime = getApp().settingsStore.getInt("FOCUS_STACKING_PLAY_TIME_MILLIS" + i, 10000);


							// Ten values are copied under the unsuffixed FOCUS_STACKING_ keys.
							getApp().settingsStore.setInt("FOCUS_STACKING_PAN_ANGLE", panAngle);
							getApp().settingsStore.setBoolean("FOCUS_STACKING_PAN_IS_CW", panIsCW);
							getApp().settingsStore.setInt("FOCUS_STACKING_TILT_ANGLE", tiltAngle);
							getApp().settingsStore.setBoolean("FOCUS_STACKING_TILT_IS_UP", tiltIsUp);
							getApp().settingsStore.setInt("FOCUS_STACKING_SLIDE_LENGTH", slideLength);
							getApp().settingsStore.setBoolean("FOCUS_STACKING_SLIDE_IS_RIGHT", slideIsRight);
							getApp().settingsStore.setInt("FOCUS_STACKING_STEP", step);
							getApp().settingsStore.setInt("FOCUS_STACKING_STEP_DISTANCE", stepDistance);
							getApp().settingsStore.setInt("FOCUS_STACKING_INTERVAL_MILLIS", interval);
							getApp().settingsStore.setInt("FOCUS_STACKING_PLAY_TIME_MILLIS", playTime);

							showFormattedMessageRes(R.string.preset_loaded_x, pi.name);
							onShown();
						}
					});
		} else if (presetType == MultiRowPanoramaFragment.class) {

			// Multi-row panorama uses three key spellings. The count and setup keys begin with
			// MULTI_ROW_PANORAMA__, the name key with MULTI_ROW_PANORAMA_TIMELAPSE_, and the value
			// keys with MULTI_ROW_PANORAMA_. Each must match the saving code character for
			// character, the focal-point key included. Otherwise the slot reads as empty, or its
			// values fall back to the defaults.
			for (int i = 1 ; i<=getApp().settingsStore.getInt("MULTI_ROW_PANORAMA__LAST_PRESET_NUM", 0); i++) {
				String name = getApp().settingsStore.getString("MULTI_ROW_PANORAMA_TIMELAPSE_PRESET_NAME" + i, null);
				if (name == null) continue;

				MotionAxis presetMotionAxis = MotionAxis.fromMask((byte) getApp().settingsStore.getInt("MULTI_ROW_PANORAMA__DEVICE_SETUP" + i, 0));
				if (MyApp.getInstance().getSetupType() != presetMotionAxis) continue;

				int angleOfViewVertical = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL" + i, 90);
				int angleOfViewHorizontal = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL" + i, 90);
				int exposureMillis = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS" + i, 250);
				int  frame_delay = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FRAME_DELAY" + i, 3000);
				int overlap = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_OVERLAP" + i, 50);
				int focalPo= getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FOCAL_POİNT" + i, 100);


				// The summary shows the vertical and horizontal angles of view, the exposure
				// through formatShortTimecode, and the frame delay, overlap and focal point as raw
				// numbers.
				String description = name + "\n"
						+ getString(R.string.angle_of_view) + " V " + ": " + angleOfViewVertical
						+ getString(R.string.angle_of_view) + " H " + ": " + angleOfViewHorizontal + ", "
						+ getString(R.string.exposure) + ": " + TimeUtils.formatShortTimecode(exposureMillis) + ", "
						+ getString(R.string.frame_delay) + ": " + frame_delay + ", "
						+ getString(R.string.overlap) + ": " + overlap + ", "
						+ getString(R.string.focal_point) + ": " + focalPo;

				adapter.add(new PresetAdapter.PresetItem(i, name, description));
			}

			v.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final PresetAdapter.PresetItem pi = adapter.getItem(position);
							// The slot number from the row picks the numbered MULTI_ROW_PANORAMA_
							// value keys read below.
							int i = pi.number;

							int angleOfViewVertical = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL" + i, 90);
							int angleOfViewHorizontal = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL" + i, 90);
							int exposureMillis = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS" + i, 250);
							int  frame_delay = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FRAME_DELAY" + i, 3000);
							int overlap = getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_OVERLAP" + i, 50);
							int focalPo= getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FOCAL_POİNT" + i, 100);

							// Six values are copied. As in every branch, the device-setup key is
							// not copied.
							getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL", angleOfViewVertical);
							getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL", angleOfViewHorizontal);
							getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS", exposureMillis);
							getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_FRAME_DELAY", frame_delay );
							getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_OVERLAP", overlap);
							getApp().settingsStore.setInt("MULTI_ROW_PANORAMA_FOCAL_POİNT", focalPo);

							showFormattedMessageRes(R.string.preset_loaded_x, pi.name);

							onShown();
						}
					});

		}

		// Called once all rows for the chosen branch are in the adapter, and before the adapter is
		// attached to the list.
		adapter.reload();
		
		// The rows added above become visible once the adapter is attached here.
		v.setAdapter(adapter);
		
		/*
		 * Long click to delete presets
		 */
		
		v.setLongClickable(true);
		// A long press deletes a preset after confirmation. This handler is attached for every
		// preset type, including when no branch matched and the list is empty.
		v.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View view, final int index, long id) {
				// The row is looked up at press time and captured together with index for the
				// confirm callback. item.number is the slot suffix passed to deletePresetSettings.
				final PresetAdapter.PresetItem item = adapter.getItem(index);
				// The prompt names the preset through the are_you_sure_to_delete string. Nothing
				// is removed unless UiUtils runs the Runnable passed as the seventh argument.
				UiUtils.showAlertDialog(
						getMainActivity(),
						null,
						getString(R.string.are_you_sure_to_delete, item.name), 
						getString(R.string.delete),
						null,
						getString(R.string.cancel),
						new Runnable() {
							@Override
							public void run() {
								// Store keys are removed first, then the row at the captured
								// index. The count key stays as it is, so the emptied slot remains
								// in the scan range and is skipped next time because its name is
								// missing. For example, deleting slot 3 of 4 leaves slots 1, 2 and
								// 4 listed.
								deletePresetSettings(item.number);
								adapter.remove(index);
							}
						},	
						null,
						null,
						true
				);
				// Returning true marks the long press as handled, so the list does not also
				// deliver a normal tap that would load the preset.
				return true;
			}
		});
		
		// The header shows a back control and the presets title in upper case.
		showBackHeader();
		setHeaderTitle(getString(R.string.presets).toUpperCase());
		showHeader();
		
		return v;
	}
	
	/**
	 * Removes the stored settings of preset number n for the current preset type.
	 */
	private void deletePresetSettings(int n) {
		// Each branch removes the numbered name key and the value keys of one preset type, using
		// the same prefixes that onCreateView reads. Screens that share a prefix share presets, so
		// deleting from one screen removes the preset for its partner too. A type with no branch
		// here removes nothing from the store, while its row still leaves the list.
		if (presetType == BasicTimelapseFragment.class) {
			// Removing the name key alone is enough to drop the slot from the list; the other
			// removals clear its values.
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_PAN_ANGLE" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_PAN_IS_CW" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_TILT_ANGLE" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_TILT_IS_UP" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_SLIDE_LENGTH" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_SLIDE_IS_RIGHT" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_FPS" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_MODE_INDEX" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_INTERVAL_MILLIS" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_PLAY_TIME_MILLIS" + n);
		} else if (presetType == BasicTimelapseSmartphoneFragment.class) {
			// This branch uses the same BASIC_TIMELAPSE_ prefix as the one above, since both
			// screens list the same presets.
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_PAN_ANGLE" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_PAN_IS_CW" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_TILT_ANGLE" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_TILT_IS_UP" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_SLIDE_LENGTH" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_SLIDE_IS_RIGHT" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_FPS" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_INTERVAL_MILLIS" + n);
			getApp().settingsStore.removeKey("BASIC_TIMELAPSE_PLAY_TIME_MILLIS" + n);
		} else if (presetType == LongExposureTimelapseFragment.class) {
			// The long-exposure keys include the single exposure and the _MILLIS timing keys.
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_PAN_ANGLE" + n);
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_PAN_IS_CW" + n);
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_TILT_ANGLE" + n);
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_TILT_IS_UP" + n);
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_SLIDE_LENGTH" + n);
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_SLIDE_IS_RIGHT" + n);
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_FPS" + n);
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_EXPOSURE" + n);
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_MODE_INDEX" + n);
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_INTERVAL_MILLIS" + n);
			getApp().settingsStore.removeKey("LONG_EXPOSURE_TIMELAPSE_PLAY_TIME_MILLIS" + n);
		} else if (presetType == BulbRampingTimelapseFragment.class) {
			// The bulb-ramping keys include both exposure ends and the timing keys without a
			// MILLIS suffix.
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_PAN_ANGLE" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_PAN_IS_CW" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_TILT_ANGLE" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_TILT_IS_UP" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_SLIDE_LENGTH" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_SLIDE_IS_RIGHT" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_FPS" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_INITIAL_EXPOSURE" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_FINAL_EXPOSURE" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_MODE_INDEX" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_INTERVAL" + n);
			getApp().settingsStore.removeKey("BULB_RAMPING_TIMELAPSE_PLAY_TIME" + n);

		} else if (presetType == IntervalRampingTimelapseFragment.class
				|| presetType == IntervalRampingTimelapseSmartphoneFragment.class) {
			// One branch covers both interval-ramping screens, because they share their keys.
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_PAN_ANGLE" + n);
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_PAN_IS_CW" + n);
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_TILT_ANGLE" + n);
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_TILT_IS_UP" + n);
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_SLIDE_LENGTH" + n);
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_SLIDE_IS_RIGHT" + n);
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_FPS" + n);
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_MODE_INDEX" + n);
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME" + n);
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL" + n);
			getApp().settingsStore.removeKey("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL" + n);

		} else if (presetType == FragmentHdrTimeLapse.class) {
			// The HDR keys include the center, EV and frame indices and the PLAYTIME spelling that
			// onCreateView reads.
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_PAN_ANGLE" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_PAN_IS_CW" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_TILT_ANGLE" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_TILT_IS_UP" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_SLIDE_LENGTH" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_SLIDE_IS_RIGHT" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_FPS" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_CENTER" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_EV" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_FRAME" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_MODE_INDEX" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_INTERVAL" + n);
			getApp().settingsStore.removeKey("HDR_TIMELAPSE_PLAYTIME" + n);

		} else if (presetType == FreeModeFragment.class) {
			// The free-mode keys are the six axis fields, the play time and the mode index.
			getApp().settingsStore.removeKey("FREE_MODE_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("FREE_MODE_PAN_ANGLE" + n);
			getApp().settingsStore.removeKey("FREE_MODE_PAN_IS_CW" + n);
			getApp().settingsStore.removeKey("FREE_MODE_TILT_ANGLE" + n);
			getApp().settingsStore.removeKey("FREE_MODE_TILT_IS_UP" + n);
			getApp().settingsStore.removeKey("FREE_MODE_SLIDE_LENGTH" + n);
			getApp().settingsStore.removeKey("FREE_MODE_SLIDE_IS_RIGHT" + n);
			getApp().settingsStore.removeKey("FREE_MODE_PLAY_TIME" + n);
			getApp().settingsStore.removeKey("FREE_MODE_MODE_INDEX" + n);
		} else if (presetType == BasicVideoFragment.class || presetType == BasicVideoSmartphoneFragment.class) {
			// One branch covers both video screens, matching the shared listing branch.
			getApp().settingsStore.removeKey("BASIC_VIDEO_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("BASIC_VIDEO_PAN_ANGLE" + n);
			getApp().settingsStore.removeKey("BASIC_VIDEO_PAN_IS_CW" + n);
			getApp().settingsStore.removeKey("BASIC_VIDEO_TILT_ANGLE" + n);
			getApp().settingsStore.removeKey("BASIC_VIDEO_TILT_IS_UP" + n);
			getApp().settingsStore.removeKey("BASIC_VIDEO_SLIDE_LENGTH" + n);
			getApp().settingsStore.removeKey("BASIC_VIDEO_SLIDE_IS_RIGHT" + n);
			getApp().settingsStore.removeKey("BASIC_VIDEO_SPEED" + n);
			getApp().settingsStore.removeKey("BASIC_VIDEO_EASE_IN_OUT_INDEX" + n);
			getApp().settingsStore.removeKey("BASIC_VIDEO_MODE_INDEX" + n);
		}else if (presetType == TurntableFragment.class) {
			// The turntable keys are frame, interval, mode index and direction.
			getApp().settingsStore.removeKey("TURNTABLE_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("TURNTABLE_FRAME" + n);
			getApp().settingsStore.removeKey("TURNTABLE_INTERVAL" + n);
			getApp().settingsStore.removeKey("TURNTABLE_MODE_INDEX" + n);
			getApp().settingsStore.removeKey("TURNTABLE_DIRECTION" + n);

		}else if (presetType == FocusStackingFragment.class) {
			// The focus-stacking keys include step, step distance and the _MILLIS timing keys.
			getApp().settingsStore.removeKey("FOCUS_STACKING_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("FOCUS_STACKING_PAN_ANGLE" + n);
			getApp().settingsStore.removeKey("FOCUS_STACKING_PAN_IS_CW" + n);
			getApp().settingsStore.removeKey("FOCUS_STACKING_TILT_ANGLE" + n);
			getApp().settingsStore.removeKey("FOCUS_STACKING_TILT_IS_UP" + n);
			getApp().settingsStore.removeKey("FOCUS_STACKING_SLIDE_LENGTH" + n);
			getApp().settingsStore.removeKey("FOCUS_STACKING_SLIDE_IS_RIGHT" + n);
			getApp().settingsStore.removeKey("FOCUS_STACKING_STEP" + n);
			getApp().settingsStore.removeKey("FOCUS_STACKING_STEP_DISTANCE" + n);
			getApp().settingsStore.removeKey("FOCUS_STACKING_INTERVAL_MILLIS" + n);
			getApp().settingsStore.removeKey("FOCUS_STACKING_PLAY_TIME_MILLIS" + n);
		}else if (presetType == MultiRowPanoramaFragment.class)
		{
			// This uses the same name-key spelling as the listing, so the slot leaves the list
			// once this runs.
			getApp().settingsStore.removeKey("MULTI_ROW_PANORAMA_TIMELAPSE_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL" + n);
			getApp().settingsStore.removeKey("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL" + n);
			getApp().settingsStore.removeKey("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS" + n);
			getApp().settingsStore.removeKey("MULTI_ROW_PANORAMA_FRAME_DELAY" + n);
			getApp().settingsStore.removeKey("MULTI_ROW_PANORAMA_OVERLAP" + n);
			getApp().settingsStore.removeKey("MULTI_ROW_PANORAMA_FOCAL_POİNT" + n);



		}else if (presetType == PanoramaFragment.class)
		{
			// The panorama keys are angle of view, exposure, overlap and direction.
			getApp().settingsStore.removeKey("PANORAMA_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("PANORAMA_ANGLE_OF_VIEW" + n);
			getApp().settingsStore.removeKey("PANORAMA_EXPOSURE" + n);
			getApp().settingsStore.removeKey("PANORAMA_OVERLAP" + n);
			getApp().settingsStore.removeKey("PANORAMA_DIRECTION" + n);


		} else if (presetType == StarTrackerFragment.class) {
			// The star-tracker keys are angle of view, exposure, tracking-mode index and
			// hemisphere flag.
			getApp().settingsStore.removeKey("STAR_TRACKER_PRESET_NAME" + n);
			getApp().settingsStore.removeKey("STAR_TRACKER_ANGLE_OF_VIEW" + n);
			getApp().settingsStore.removeKey("STAR_TRACKER_EXPOSURE_MILLIS" + n);
			getApp().settingsStore.removeKey("STAR_TRACKER_TRACKING_MODE_INDEX" + n);
			getApp().settingsStore.removeKey("STAR_TRACKER_IS_NORTHERN_HEMISPHERE" + n);
		}

	}
	
	/**
	 * Opens a fresh instance of the preset's screen, built by CapsuleCommands.newInstanceForClass
	 * from presetType. Every tap handler calls this right after its store writes, so the new
	 * instance is created only after the loaded values are in place.
	 */
	@Override
	public void onShown(){
		navigateTo(CapsuleCommands.newInstanceForClass(presetType));
	}
}
