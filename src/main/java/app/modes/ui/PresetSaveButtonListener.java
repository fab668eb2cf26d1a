/*
 * Saves the current settings of a mode as a new numbered preset when the dialog's Save button is
 * pressed. It takes the trimmed name from the dialog's input and rejects an empty name or one
 * already used by that mode's presets. It then chooses the mode's key names, reads each current
 * value from app.settingsStore, and writes it back under the same key with the new preset number
 * appended. The axis keys come from PresetKeys and the mode's other keys from the branch chain. On
 * success it shows a confirmation and dismisses the dialog held by the PresetDialogShowListener.
 */
package app.modes.ui;

import android.view.View;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

import app.capture.BasicTimelapseFragment;
import app.capture.BasicVideoFragment;
import app.capture.BasicVideoSmartphoneFragment;
import app.capture.BasicTimelapseSmartphoneFragment;
import app.capture.BulbRampingTimelapseFragment;
import app.capture.FocusStackingFragment;
import app.capture.FragmentHdrTimeLapse;
import app.capture.IntervalRampingTimelapseFragment;
import app.capture.LongExposureTimelapseFragment;
import app.capture.MultiRowPanoramaFragment;
import app.capture.PanoramaFragment;
import app.capture.StarTrackerFragment;
import app.capture.TurntableFragment;
import app.ui2.FreeModeFragment;

/**
 * Holds only the show listener, which gives it the app, the mode class, the name input and the
 * dialog.
 */
class PresetSaveButtonListener implements View.OnClickListener {
    final PresetDialogShowListener showListener;
    PresetSaveButtonListener( PresetDialogShowListener showListener){
        this.showListener =  showListener;
    }
    @Override
    public void onClick(View v) {
        MyApp app = showListener.clickListener.app;
        // The name is trimmed before both the empty check and the duplicate check, so "  A " and
        // "A" count as the same name. The dialog stays open on either rejection, because dismiss
        // is reached only after saving.
        String name = showListener.nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            app.showResourceMessage(R.string.name_cannot_be_empty);
            return;
        }
        // PresetKeys supplies the per-axis value and direction keys, and the branches below choose
        // the mode's other keys. A key left null means that value is skipped on both read and
        // write.
        PresetKeys keys = new PresetKeys(showListener.clickListener.modeClass);
        Class modeClass= showListener.clickListener.modeClass;
        String name_key = null;
        String lastpreset_key = null;
        String setup_key = null;
        String speed_key = null;
        String easin_outkey = null;
        String mode_key_turntable = null;
        String videoMode_key = null;
        String interval_initial_key = null;
        String interval_final_key = null;

        String exposure_initial_key = null;
        String exposure_final_key = null;
        String frame_key = null;
        String direction_key = null;
        String angle_of_view_key = null;
        String overlap_key = null;
        String center_key = null;
        String ev_key = null;
        String frames_key = null;
        String tracking_mode_key = null;
        String hemisphere_key = null;
        String vertical_angle_key = null;
        String horizontal_angle_key= null;
        String frame_delay_key= null;
        String overlap_multi_row = null;
        String focal_point_key = null;
        String fps_key1 = null, mode_index1 = null, interval1 = null, exposure = null, play_time1 = null;
        if (modeClass == BasicTimelapseFragment.class) {
            name_key = "BASIC_TIMELAPSE_PRESET_NAME";
            lastpreset_key = "BASIC_TIMELAPSE_LAST_PRESET_NUM";
            setup_key = "BASIC_TIMELAPSE_DEVICE_SETUP";
            fps_key1 = "BASIC_TIMELAPSE_FPS";
            mode_index1 = "BASIC_TIMELAPSE_MODE_INDEX";
            interval1 = "BASIC_TIMELAPSE_INTERVAL_MILLIS";
            play_time1 = "BASIC_TIMELAPSE_PLAY_TIME_MILLIS";
        } else if (modeClass == BasicTimelapseSmartphoneFragment.class) {
            name_key = "BASIC_TIMELAPSE_PRESET_NAME";
            lastpreset_key = "BASIC_TIMELAPSE_LAST_PRESET_NUM";
            setup_key = "BASIC_TIMELAPSE_DEVICE_SETUP";
            fps_key1 = "BASIC_TIMELAPSE_FPS";
            interval1 = "BASIC_TIMELAPSE_INTERVAL_MILLIS";
            play_time1 = "BASIC_TIMELAPSE_PLAY_TIME_MILLIS";
        } else if (modeClass == LongExposureTimelapseFragment.class) {
            name_key = "LONG_EXPOSURE_TIMELAPSE_PRESET_NAME";
            lastpreset_key = "LONG_EXPOSURE_TIMELAPSE_LAST_PRESET_NUM";
            setup_key = "LONG_EXPOSURE_TIMELAPSE_DEVICE_SETUP";
            fps_key1 = "LONG_EXPOSURE_TIMELAPSE_FPS";
            mode_index1 = "LONG_EXPOSURE_TIMELAPSE_MODE_INDEX";
            exposure = "LONG_EXPOSURE_TIMELAPSE_EXPOSURE";
            interval1 = "LONG_EXPOSURE_TIMELAPSE_INTERVAL_MILLIS";
            play_time1 = "LONG_EXPOSURE_TIMELAPSE_PLAY_TIME_MILLIS";
        } else if (modeClass == FocusStackingFragment.class) {
            name_key = "FOCUS_STACKING_PRESET_NAME";
            lastpreset_key = "FOCUS_STACKING_LAST_PRESET_NUM";
            setup_key = "FOCUS_STACKING_DEVICE_SETUP";
            exposure = "FOCUS_STACKING_EXPOSURE";
            // Step count and step distance are stored through the fps and mode slots.
            fps_key1 = "FOCUS_STACKING_STEP";
            mode_index1 = "FOCUS_STACKING_STEP_DISTANCE";
            interval1 = "FOCUS_STACKING_INTERVAL_MILLIS";
            play_time1 = "FOCUS_STACKING_PLAY_TIME_MILLIS";
        } else if (modeClass == BulbRampingTimelapseFragment.class) {
            name_key = "BULB_RAMPING_TIMELAPSE_PRESET_NAME";
            lastpreset_key = "BULB_RAMPING_TIMELAPSE_LAST_PRESET_NUM";
            setup_key = "BULB_RAMPING_TIMELAPSE_DEVICE_SETUP";
            fps_key1 = "BULB_RAMPING_TIMELAPSE_FPS";
            mode_index1 = "BULB_RAMPING_TIMELAPSE_MODE_INDEX";
            exposure_initial_key = "BULB_RAMPING_TIMELAPSE_INITIAL_EXPOSURE";
            exposure_final_key = "BULB_RAMPING_TIMELAPSE_FINAL_EXPOSURE";
            interval1 = "BULB_RAMPING_TIMELAPSE_INTERVAL";
            play_time1 = "BULB_RAMPING_TIMELAPSE_PLAY_TIME";
        } else if (modeClass == IntervalRampingTimelapseFragment.class) {
            name_key = "INTERVAL_RAMPING_TIMELAPSE_PRESET_NAME";
            lastpreset_key = "INTERVAL_RAMPING_TIMELAPSE_LAST_PRESET_NUM";
            setup_key = "INTERVAL_RAMPING_TIMELAPSE_DEVICE_SETUP";
            fps_key1 = "INTERVAL_RAMPING_TIMELAPSE_FPS";
            mode_index1 = "INTERVAL_RAMPING_TIMELAPSE_MODE_INDEX";
            interval_initial_key = "INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL";
            interval_final_key = "INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL";
            play_time1 = "INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME";
        }else if (modeClass == FragmentHdrTimeLapse.class) {
            name_key = "HDR_TIMELAPSE_PRESET_NAME";
            lastpreset_key = "HDR_TIMELAPSE_LAST_PRESET_NUM";
            setup_key = "HDR_TIMELAPSE_DEVICE_SETUP";
            fps_key1 = "HDR_TIMELAPSE_FPS";
            mode_index1 = "HDR_TIMELAPSE_MODE_INDEX";
            ev_key = "HDR_TIMELAPSE_EV";
            frames_key = "HDR_TIMELAPSE_FRAME";
            interval1 = "HDR_TIMELAPSE_INTERVAL";
            play_time1 = "HDR_TIMELAPSE_PLAYTIME";
            center_key = "HDR_TIMELAPSE_CENTER";
        } else if (modeClass == BasicVideoFragment.class || modeClass == BasicVideoSmartphoneFragment.class) {
            name_key = "BASIC_VIDEO_PRESET_NAME";
            lastpreset_key = "BASIC_VIDEO_LAST_PRESET_NUM";
            setup_key = "BASIC_VIDEO_DEVICE_SETUP";
            speed_key = "BASIC_VIDEO_SPEED";
            easin_outkey = "BASIC_VIDEO_EASE_IN_OUT_INDEX";
            videoMode_key = "BASIC_VIDEO_MODE_INDEX";
        } else if (modeClass == FreeModeFragment.class) {
            name_key = "FREE_MODE_PRESET_NAME";
            lastpreset_key = "FREE_MODE_LAST_PRESET_NUM";
            setup_key = "FREE_MODE_DEVICE_SETUP";
            videoMode_key = "FREE_MODE_MODE_INDEX";
            play_time1 = "FREE_MODE_PLAY_TIME";
        } else if (modeClass == TurntableFragment.class) {
            name_key = "TURNTABLE_PRESET_NAME";
            lastpreset_key = "TURNTABLE_LAST_PRESET_NUM";
            mode_key_turntable = "TURNTABLE_MODE_INDEX";
            direction_key = "TURNTABLE_DIRECTION";
            interval1 = "TURNTABLE_INTERVAL";
            frame_key = "TURNTABLE_FRAME";

        } else if (modeClass == PanoramaFragment.class) {
            name_key = "PANORAMA_PRESET_NAME";
            lastpreset_key = "PANORAMA_LAST_PRESET_NUM";
            angle_of_view_key = "PANORAMA_ANGLE_OF_VIEW";
            overlap_key = "PANORAMA_OVERLAP";
            direction_key = "PANORAMA_DIRECTION";
            exposure = "PANORAMA_EXPOSURE";
        } else if (modeClass == StarTrackerFragment.class) {
            name_key = "STAR_TRACKER_PRESET_NAME";
            lastpreset_key = "STAR_TRACKER_LAST_PRESET_NUM";
            tracking_mode_key = "STAR_TRACKER_TRACKING_MODE_INDEX";
            angle_of_view_key = "STAR_TRACKER_ANGLE_OF_VIEW";
            exposure = "STAR_TRACKER_EXPOSURE_MILLIS";
            hemisphere_key = "STAR_TRACKER_IS_NORTHERN_HEMISPHERE";
        } else if (modeClass == MultiRowPanoramaFragment.class) {
            name_key = "MULTI_ROW_PANORAMA_TIMELAPSE_PRESET_NAME";
            lastpreset_key = "MULTI_ROW_PANORAMA__LAST_PRESET_NUM";
            setup_key = "MULTI_ROW_PANORAMA__DEVICE_SETUP";
            horizontal_angle_key = "MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL";
            vertical_angle_key = "MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL";
            exposure = "MULTI_ROW_PANORAMA_EXPOSURE_MILLIS";
            focal_point_key = "MULTI_ROW_PANORAMA_FOCAL_POİNT";
            overlap_multi_row = "MULTI_ROW_PANORAMA_OVERLAP";
            frame_delay_key= "MULTI_ROW_PANORAMA_FRAME_DELAY";
        }
        Integer pan_value;
        Boolean pan_direction_value;
        Integer tilt_value;
        Boolean tilt_direction_value;
        Integer slide_value;
        Boolean slide_direction_value;
        Integer fps_value;
        Integer mode_value;
        Integer interval_value;
        Integer play_time_value;
        Integer exposure_value;
        Integer speed_value;
        Integer easin_out_value;
        Integer mode_value_turntable;
        Integer videoMode_value;
        Integer interval_initial_value;
        Integer interval_final_value;

        Integer exposure_initial_value;
        Integer exposure_final_value;
        Integer frame_value;
        Boolean direction_value;
        Integer angle_of_view_value;
        Integer overlap_value;
        Integer center_value;
        Integer ev_value;
        Integer frames_value;
        Integer tracking_mode_value;
        Boolean hemisphere_value;
        Integer vertical_angle_value, horizontal_angle_value, frame_delay_value, overlap_multi_value,
                focal_point_value;
        // The counter holds the highest preset number used, 0 when none, and the new preset takes
        // the next one. With presets 1–3 saved, the duplicate scan checks names 1 to 3, and the
        // values go under keys ending in 4, such as BASIC_TIMELAPSE_FPS4.
        int last_preset = app.settingsStore.getInt(lastpreset_key, 0);
        int preset_num = last_preset + 1;
        // Each stored name is compared exactly and case-sensitively, and an empty name slot is
        // skipped. A match stops the save before anything is written.
        for (int i = 1; i <= last_preset; i++) {
            String preset_name = app.settingsStore.getString(name_key + i, null);
            if (preset_name != null && preset_name.equals(name)) {
                app.showResourceMessage(R.string.this_name_is_already_exist);
                return;
            }
        }
        // Every value is read from the live setting before any write. Pan and tilt default to 90
        // and slide to 5, the same values bindPresetPager falls back to.
        pan_value = keys.panKey != null ? app.settingsStore.getInt(keys.panKey, 90) : null;
        pan_direction_value = keys.panDirectionKey != null ? app.settingsStore.getBoolean(keys.panDirectionKey, true) : null;
        tilt_value = keys.tiltKey != null ? app.settingsStore.getInt(keys.tiltKey, 90) : null;
        tilt_direction_value = keys.tiltDirectionKey != null ? app.settingsStore.getBoolean(keys.tiltDirectionKey, true) : null;
        slide_value = keys.slideKey != null ? app.settingsStore.getInt(keys.slideKey, 5) : null;
        slide_direction_value = keys.slideDirectionKey != null ? app.settingsStore.getBoolean(keys.slideDirectionKey, true) : null;
        // The fps, interval and play time defaults (10, 3000 ms and 10000 ms) match the ones
        // bindModuleTexts and sendCaptureCommand use.
        fps_value = fps_key1 != null ? app.settingsStore.getInt(fps_key1, 10) : null;
        mode_value = mode_index1 != null ? app.settingsStore.getInt(mode_index1, CapsuleCommands.defaultTimelapseMode) : null;
        exposure_value = exposure != null ? app.settingsStore.getInt(exposure, 250) : null;
        interval_value = interval1 != null ? app.settingsStore.getInt(interval1, 3000) : null;
        play_time_value = play_time1 != null ? app.settingsStore.getInt(play_time1, 10000) : null;
        speed_value = speed_key != null ? app.settingsStore.getInt(speed_key, 50) : null;
        easin_out_value = easin_outkey != null ? app.settingsStore.getInt(easin_outkey, CapsuleCommands.defaultSpeedLevel) : null;
        mode_value_turntable = mode_key_turntable != null ? app.settingsStore.getInt(mode_key_turntable, CapsuleCommands.defaultMotionMode) : null;
        videoMode_value = videoMode_key != null ? app.settingsStore.getInt(videoMode_key, CapsuleCommands.defaultWayMode) : null;
        interval_initial_value = interval_initial_key != null ? app.settingsStore.getInt(interval_initial_key, 3000) : null;
        interval_final_value = interval_final_key != null ? app.settingsStore.getInt(interval_final_key, 3000) : null;

        exposure_initial_value = exposure_initial_key != null ? app.settingsStore.getInt(exposure_initial_key, 250) : null;
        exposure_final_value = exposure_final_key != null ? app.settingsStore.getInt(exposure_final_key, 250) : null;

        frame_value = frame_key != null ? app.settingsStore.getInt(frame_key, 10) : null;
        direction_value = direction_key != null ? app.settingsStore.getBoolean(direction_key, true) : null;
        angle_of_view_value = angle_of_view_key != null ? app.settingsStore.getInt(angle_of_view_key, 100) : null;
        overlap_value = overlap_key != null ? app.settingsStore.getInt(overlap_key, 50) : null;
        center_value = center_key != null ? app.settingsStore.getInt(center_key, 1) : null;
        ev_value = ev_key != null ? app.settingsStore.getInt(ev_key, 1) : null;
        frames_value = frames_key != null ? app.settingsStore.getInt(frames_key, 1) : null;
        tracking_mode_value = tracking_mode_key != null ? app.settingsStore.getInt(tracking_mode_key, 0) : null;
        hemisphere_value = hemisphere_key != null ? app.settingsStore.getBoolean(hemisphere_key, true) : null;

        vertical_angle_value = vertical_angle_key != null ? app.settingsStore.getInt(vertical_angle_key, 90) : null;
        horizontal_angle_value = horizontal_angle_key != null ? app.settingsStore.getInt(horizontal_angle_key, 90) : null;
        exposure_value = exposure != null ? app.settingsStore.getInt(exposure, 250) : null;
        frame_delay_value = frame_delay_key != null ? app.settingsStore.getInt(frame_delay_key, 3000) : null;
        overlap_multi_value = overlap_multi_row != null ? app.settingsStore.getInt(overlap_multi_row, 50) : null;
        focal_point_value = focal_point_key != null ? app.settingsStore.getInt(focal_point_key, 100) : null;
        // The name and counter are written before the values; the name goes under name_key plus
        // the number, such as BASIC_TIMELAPSE_PRESET_NAME4.
        app.settingsStore.setString(name_key + preset_num, name);

        app.settingsStore.setInt(lastpreset_key, preset_num);
        // Stores the current setup type's mask under the numbered setup key.
        if (setup_key != null)
            app.settingsStore.setInt(setup_key + preset_num, MyApp.getInstance().getSetupType().getMask());

        // Each value is written under its source key with the preset number appended, so a
        // preset's fields sit beside the live settings under names such as
        // BASIC_TIMELAPSE_INTERVAL_MILLIS4.
        if (pan_value != null)
            app.settingsStore.setInt(keys.panKey + preset_num, pan_value);
        if (pan_direction_value != null)
            app.settingsStore.setBoolean(keys.panDirectionKey + preset_num, pan_direction_value);
        if (tilt_value != null)
            app.settingsStore.setInt(keys.tiltKey + preset_num, tilt_value);
        if (tilt_direction_value != null)
            app.settingsStore.setBoolean(keys.tiltDirectionKey + preset_num, tilt_direction_value);
        if (slide_value != null)
            app.settingsStore.setInt(keys.slideKey + preset_num, slide_value);
        if (slide_direction_value != null)
            app.settingsStore.setBoolean(keys.slideDirectionKey + preset_num, slide_direction_value);
        if (fps_value != null)
            app.settingsStore.setInt(fps_key1 + preset_num, fps_value);
        if (mode_value != null)
            app.settingsStore.setInt(mode_index1 + preset_num, mode_value);
        if (exposure_value != null)
            app.settingsStore.setInt(exposure + preset_num, exposure_value);
        if (interval_value != null)
            app.settingsStore.setInt(interval1 + preset_num, interval_value);
        if (play_time_value != null)
            app.settingsStore.setInt(play_time1 + preset_num, play_time_value);
        if (speed_value != null)
            app.settingsStore.setInt(speed_key + preset_num, speed_value);
        if (easin_out_value != null)
            app.settingsStore.setInt(easin_outkey + preset_num, easin_out_value);
        if (mode_value_turntable != null)
            app.settingsStore.setInt(mode_key_turntable + preset_num, mode_value_turntable);
        if (videoMode_value != null)
            app.settingsStore.setInt(videoMode_key + preset_num, videoMode_value);
        if (interval_initial_value != null)
            app.settingsStore.setInt(interval_initial_key + preset_num, interval_initial_value);
        if (interval_final_value != null)
            app.settingsStore.setInt(interval_final_key + preset_num, interval_final_value);
        if (exposure_initial_value != null)
            app.settingsStore.setInt(exposure_initial_key + preset_num, exposure_initial_value);
        if (exposure_final_value != null)
            app.settingsStore.setInt(exposure_final_key + preset_num, exposure_final_value);
        if (frame_value != null)
            app.settingsStore.setInt(frame_key + preset_num, frame_value);
        if (direction_value != null)
            app.settingsStore.setBoolean(direction_key + preset_num, direction_value);
        if (angle_of_view_value != null)
            app.settingsStore.setInt(angle_of_view_key + preset_num, angle_of_view_value);
        if (overlap_value != null)
            app.settingsStore.setInt(overlap_key + preset_num, overlap_value);
        if (center_value != null)
            app.settingsStore.setInt(center_key + preset_num, center_value);
        if (ev_value != null)
            app.settingsStore.setInt(ev_key + preset_num, ev_value);
        if (frames_value != null)
            app.settingsStore.setInt(frames_key + preset_num, frames_value);
        if (hemisphere_value != null)
            app.settingsStore.setBoolean(hemisphere_key + preset_num, hemisphere_value);
        if (tracking_mode_value != null)
            app.settingsStore.setInt(tracking_mode_key + preset_num, tracking_mode_value);

        if (vertical_angle_value != null)
            app.settingsStore.setInt(vertical_angle_key + preset_num, vertical_angle_value);
        if (horizontal_angle_value != null)
            app.settingsStore.setInt(horizontal_angle_key + preset_num, horizontal_angle_value);
        if (exposure_value != null)
            app.settingsStore.setInt(exposure + preset_num, exposure_value);
        if (frame_delay_value != null)
            app.settingsStore.setInt(frame_delay_key + preset_num, frame_delay_value);
        if (overlap_multi_value != null)
            app.settingsStore.setInt(overlap_multi_row + preset_num, overlap_multi_value);
        if (focal_point_value != null)
            app.settingsStore.setInt(focal_point_key + preset_num, focal_point_value);
        // Only a completed save shows the confirmation and closes the dialog.
        app.showFormattedMessage(R.string.preset_saved_x, name);
        showListener.dialog.dismiss();
    }
}
