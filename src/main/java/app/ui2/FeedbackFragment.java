/*
 * Builds a feedback screen that gathers a topic, a typed message, an optional picture and device
 * details, then hands them to a share chooser as one ACTION_SEND intent. onCreateView fills the
 * device and firmware labels and creates shareIntent. The picture flow (showImagePicker,
 * captureImage, onActivityResult) adds an image stream to that same intent. sendFeedback later
 * adds subject, recipient and body text before launching the chooser. The body joins the typed
 * message, Build values, firmwareInfo from connected devices and a text dump of stored capture
 * settings.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.loader.content.CursorLoader;

import app.ui.AnalyticsHelper;
import app.ui.PermissionUtils;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Relies on BaseFragment for getApp and getMainActivity, which supply the settings store, the
 * connected device list and the fragment stack used below.
 */
public class FeedbackFragment extends BaseFragment {

    /**
     * Sent as the share subject; onCreateView sets it to "Question", and it changes only when a
     * topic other than index 4 is picked.
     */
    private String subject;
    private TextView topicText;
    private EditText messageInput;
    /**
     * Created once per onCreateView and shared by the picture result handlers and sendFeedback, so
     * an attached image stays on it for every later send until the view is rebuilt.
     */
    private Intent shareIntent;
    private ImageView imagePreview;

    /**
     * deviceModel and androidVersion are set from Build in onCreateView and reused in the message
     * body; appName and versionName are only shown on screen.
     */
    private String deviceModel;
    private String androidVersion;
    private String versionName;
    private String appName;

    /**
     * Filled in onCreateView by appending each device's name and firmware with no separator
     * between devices, and sent as one line of the body.
     */
    String firmwareInfo="";
    /**
     * Grows by one full block each time buildSettingsReport runs, since it is appended to and
     * never reset here.
     */
    String settingsReport="";

    public FeedbackFragment() {}

    /**
     * Reads each stored mode setting with its own fallback default and appends one titled section
     * per mode, separated by blank lines. Ints print as numbers, and the hemisphere entry prints
     * as true or false. The result is read only through settingsReport, so sendFeedback must call
     * this before building the body text.
     */
    private void buildSettingsReport() {
        settingsReport+="\n\n"
                +"BASIC TIMELAPSE\n" +
                "FPS: "+ getApp().settingsStore.getInt("BASIC_TIMELAPSE_FPS",10)+"\n" +
                "MODE: "+ getApp().settingsStore.getInt("BASIC_TIMELAPSE_MODE_INDEX",CapsuleCommands.defaultTimelapseMode)+"\n" +
                "INTERVAL "+ getApp().settingsStore.getInt("BASIC_TIMELAPSE_INTERVAL_MILLIS",3000)+ "\n" +
                "PLAY TIME "+ getApp().settingsStore.getInt("BASIC_TIMELAPSE_PLAY_TIME_MILLIS",10000)+"\n\n" +
                "LONG EXPOSURE TIMELAPSE\n" +
                "FPS: "+ getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_FPS",10)+"\n" +
                "MODE: "+ getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_MODE_INDEX",CapsuleCommands.defaultTimelapseMode)+"\n" +
                "INTERVAL "+ getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_INTERVAL_MILLIS",3000)+ "\n" +
                "PLAY TIME "+ getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_PLAY_TIME_MILLIS",10000)+ "\n" +
                "EXPOSURE "+ getApp().settingsStore.getInt("LONG_EXPOSURE_TIMELAPSE_EXPOSURE",250)+"\n\n" +
                "BULB RAMPING TIMELAPSE\n" +
                "FPS: "+ getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FPS",10)+"\n" +
                "MODE: "+ getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_MODE_INDEX",CapsuleCommands.defaultTimelapseMode)+"\n" +
                "INTERVAL "+ getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INTERVAL",3000)+ "\n" +
                "PLAY TIME "+ getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_PLAY_TIME",10000)+"\n" +
                "INITIAL EXPOSURE "+ getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_INITIAL_EXPOSURE",250)+"\n" +
                "FINAL EXPOSURE "+ getApp().settingsStore.getInt("BULB_RAMPING_TIMELAPSE_FINAL_EXPOSURE",250)+"\n\n" +
                "INTERVAL RAMPING TIMELAPSE\n" +
                "FPS: "+ getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FPS",10)+"\n" +
                "MODE: "+ getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_MODE_INDEX",CapsuleCommands.defaultTimelapseMode)+"\n" +
                "INTERVAL "+ getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_INITIAL_INTERVAL",3000)+ "\n" +
                "FINAL INTERVAL "+ getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_FINAL_INTERVAL",3000)+"\n" +
                "PLAY TIME "+ getApp().settingsStore.getInt("INTERVAL_RAMPING_TIMELAPSE_PLAY_TIME",10000)+"\n\n"+
                "HDR TIMELAPSE\n" +
                "FPS: "+ getApp().settingsStore.getInt("HDR_TIMELAPSE_FPS",10)+"\n" +
                "INTERVAL "+ getApp().settingsStore.getInt("HDR_TIMELAPSE_INTERVAL",CapsuleCommands.defaultExposure)+ "\n" +
                "PLAY TIME "+ getApp().settingsStore.getInt("HDR_TIMELAPSE_PLAYTIME",10000)+"\n" +
                "HDR CENTER "+ getApp().settingsStore.getInt("HDR_TIMELAPSE_CENTER",1)+ "\n" +
                "HDR EV "+ getApp().settingsStore.getInt("HDR_TIMELAPSE_EV",1)+"\n" +
                "HDR FRAME "+ getApp().settingsStore.getInt("HDR_TIMELAPSE_FRAME",1)+"\n\n" +
                "BASIC VIDEO\n" +
                "SPEED : "+ getApp().settingsStore.getInt("BASIC_VIDEO_SPEED",50)+ "\n" +
                "EASE IN/OUT: "+ getApp().settingsStore.getInt("BASIC_VIDEO_EASE_IN_OUT_INDEX",CapsuleCommands.defaultSpeedLevel)+"\n" +
                "MODE "+ getApp().settingsStore.getInt("BASIC_VIDEO_MODE_INDEX",CapsuleCommands.defaultWayMode)+"\n\n" +
                "TURNTABLE\n" +
                "FRAME : "+ getApp().settingsStore.getInt("TURNTABLE_FRAME",10)+ "\n" +
                "DELAY : "+ getApp().settingsStore.getInt("TURNTABLE_INTERVAL",1000)+ "\n" +
                "MODE "+ getApp().settingsStore.getInt("TURNTABLE_MODE_INDEX",CapsuleCommands.defaultMotionMode)+"\n\n" +
                "PANORAMA\n" +
                "ANGLE OF VIEW H: "+ getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_HORIZONTAL",90)+ "\n" +
                "ANGLE OF VIEW V: "+ getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_ANGLE_OF_VIEW_VERTICAL",90)+"\n" +
                "EXPOSURE : "+ getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_EXPOSURE_MILLIS",250)+ "\n" +
                "FRAME DELAY : "+ getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FRAME_DELAY",3000)+ "\n" +
                "OVERLAP : "+ getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_OVERLAP",50)+"\n" +
                "CAMERA LAYOUT : "+ getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_LAYOUT",0)+"\n" +
                "CAMERA SENSOR : "+ getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_CAMERA_SENSOR",0)+"\n" +
                "FOCAL POINT : "+ getApp().settingsStore.getInt("MULTI_ROW_PANORAMA_FOCAL_PO\u0130NT",0)+"\n\n" +
                "STAR TRACKER\n" +
                "TRACKING MODE : "+ getApp().settingsStore.getInt("STAR_TRACKER_TRACKING_MODE_INDEX",0)+ "\n" +
                "EXPOSURE : "+ getApp().settingsStore.getInt("STAR_TRACKER_EXPOSURE_MILLIS",250)+ "\n" +
                "HEMISPHERE "+ getApp().settingsStore.getBoolean("STAR_TRACKER_IS_NORTHERN_HEMISPHERE",Boolean.TRUE)+ "\n" +
                "ANGLE OF VIEW "+ getApp().settingsStore.getInt("STAR_TRACKER_ANGLE_OF_VIEW",90)+ "\n\n" +
                "FOCUS STACKING\n" +
                "EXPOSURE : "+ getApp().settingsStore.getInt("FOCUS_STACKING_EXPOSURE",250)+ "\n" +
                "STEP "+ getApp().settingsStore.getInt("FOCUS_STACKING_STEP",10)+ "\n" +
                "STEP DISTANCE :" +getApp().settingsStore.getInt("FOCUS_STACKING_STEP_DISTANCE",10)+"\n" +
                "INTERVAL :"+getApp().settingsStore.getInt("FOCUS_STACKING_INTERVAL_MILLIS",3000)+"\n\n" +
                "PULSE LENGTH : "+ getApp().settingsStore.getInt("SETTINGS_PULSE_LENGTH_MILLIS",CapsuleCommands.defaultInterval)+"\n\n" +
                "HDR INTERVAL : "+ getApp().settingsStore.getInt("SETTINGS_HDR_INTERVAL_MILLIS",CapsuleCommands.defaultExposure)+"\n\n" +
                "LANGUAGE : "+ getApp().settingsStore.getString("SETTINGS_LANGUAGE_ISO2",CapsuleCommands.defaultLanguage);
    }

    /**
     * Builds the settings dump, fills the shared intent and opens the system chooser; nothing is
     * sent unless the user picks a target app.
     */
    private void sendFeedback() {
        buildSettingsReport();

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        // Setting the type here replaces an image/jpeg type set by onActivityResult, while any
        // EXTRA_STREAM already on the intent stays attached.
        shareIntent.setType("text/plain");
        // Body order is typed message, a spacer line, localized labels for device, Android release
        // and connected devices with their values, then the settings dump.
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                messageInput.getText() + "\n" +
                        " \n" +
                        getString(R.string.feedback_device_text) + ": " + deviceModel + "\n" +
                        getString(R.string.feedback_android_text) + ": " + androidVersion + "\n" +
                        getString(R.string.feedback_name_text) + ": " + firmwareInfo + "\n"
                        + settingsReport
        );
        // Wrapping in a chooser makes the user pick the sending app each time instead of using a
        // remembered default.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.feedback_intent_choose_text)));
    }

    /**
     * Offers three fixed choices by list index: 0 takes a photo, 1 picks from the gallery, 2
     * closes the dialog. The array order must match these indexes.
     */
    private void showImagePicker() {
        final String[] items = getResources().getStringArray(R.array.feedback_image_picker_dialog_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.feedback_image_picker_dialog_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Capture starts at once only if the permission check reports it is
                        // already granted; otherwise onRequestPermissionsResult starts capture
                        // when request 1234 is granted.
                        if (PermissionUtils.ensureCameraPermission(getActivity())) {
                            captureImage();
                        }
                        break;

                    case 1:
                        // Result comes back to onActivityResult under request code 1124.
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        galleryIntent.setType("image/*");
                        startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.feedback_image_picker_select_file)), 1124);
                        break;

                    case 2:
                        dialog.dismiss();
                        break;

                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Fills the list from a string array; tapping index 4 closes the dialog without changing the
     * topic, and any other index becomes both the shown topic and the subject.
     */
    private void showTopicPicker() {
        final CharSequence[] topics = getResources().getStringArray(R.array.feedback_topic_list);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(topics, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != 4) {
                    topicText.setText(topics[which]);
                    subject = topics[which].toString();
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Sends no output file, so the camera app returns only a small bitmap in the result extras,
     * which onActivityResult reads under request code 1123.
     */
    private void captureImage() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, 1123);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results fall through, leaving the intent and the preview unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1123) {
                // Reads the inline bitmap that an ACTION_IMAGE_CAPTURE result carries under the
                // "data" extra when no output file was given.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // JPEG at quality 90 into memory first, so the file write below is a single byte
                // array.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                // Names the file by the current time in milliseconds, so each capture gets a new
                // file in the external storage root.
                File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
                try {
                    file.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(bytes.toByteArray());
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                shareIntent.setType("image/jpeg");
                // Other apps open the picture through a content Uri that they may read.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", file));
                // Without this flag the receiving app cannot read the content Uri put on the
                // intent above.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imagePreview.setImageBitmap(bitmap);
            } else if (requestCode == 1124) {
                // Resolves the picked Uri to a file path through the MediaStore DATA column,
                // because the preview is decoded from a path.
                Uri contentUri = data.getData();
                String[] imagePath = {MediaStore.Images.Media.DATA};
                CursorLoader loader = new CursorLoader(getActivity(), contentUri, imagePath, null, null, null);
                // Calling loadInBackground directly runs the query on the current thread and
                // returns the cursor.
                Cursor cursor = loader.loadInBackground();
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String filePath = cursor.getString(columnIndex);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so
                // the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                final int REQUIRED_SIZE = 200;
                // Double the sample size while the downscaled image stays at least REQUIRED_SIZE on both sides
                int scale = 1;
                // Example: a 1600x1200 image gives scale 2 (800 and 600 both at least 200), then 4
                // (400 and 300), then stops because 1200/4/2 is 150, so it decodes at 400x300.
                while (options.outWidth / scale / 2 >= REQUIRED_SIZE && options.outHeight / scale / 2 >= REQUIRED_SIZE) {
                    scale *= 2;
                }
                options.inSampleSize = scale;
                options.inJustDecodeBounds = false;
                // Same options, now with inJustDecodeBounds off, so this decode returns pixels at
                // the chosen sample size.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                shareIntent.setType("image/jpeg");
                // The share carries the original gallery Uri; only the preview uses the downscaled
                // bitmap.
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                imagePreview.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Default topic, shown and sent until the user picks another.
        subject = "Question";
        messageInput = (EditText) rootView.findViewById(R.id.etMessage);
        TextView deviceText = (TextView) rootView.findViewById(R.id.tvDeviceText);
        // Assigns and displays in one step, so the field and the label always hold the same Build
        // value.
        deviceText.setText(deviceModel = Build.MODEL);

        TextView androidText = (TextView) rootView.findViewById(R.id.tvAndroidText);
        androidText.setText(androidVersion = Build.VERSION.RELEASE);

        TextView nameText = (TextView) rootView.findViewById(R.id.tvNameText);
        // Shows the application label taken from its string resource.
        nameText.setText(appName = getString(getActivity().getApplicationInfo().labelRes));
        TextView versionText = (TextView) rootView.findViewById(R.id.tvVersionText);
        versionName="1.8.3";
        versionText.setText(versionName);

        imagePreview = (ImageView) rootView.findViewById(R.id.ivAdditional);
        LinearLayout additionalImage = (LinearLayout) rootView.findViewById(R.id.llAdditional);
        additionalImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePicker();
            }
        });
        LinearLayout topic = (LinearLayout) rootView.findViewById(R.id.llTopic);
        topic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTopicPicker();
            }
        });
        topicText = (TextView) rootView.findViewById(R.id.tvTopicText);
        topicText.setText(subject);
        // Created before any listener can fire, so the picture handlers and sendFeedback always
        // find an intent to fill.
        shareIntent = new Intent(Intent.ACTION_SEND);
        Button buttonSend = (Button) rootView.findViewById(R.id.btnSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        LinearLayout llWrapperFirmware = (LinearLayout) rootView.findViewById(R.id.ll_wrapper_firmware);
        RelativeLayout rlSecond = (RelativeLayout) rootView.findViewById(R.id.rl_second_device_area);
        RelativeLayout rlThird = (RelativeLayout) rootView.findViewById(R.id.rl_third_device_area);
        AnalyticsHelper.logScreenView("FragmentFeedback");
        // Device rows and firmwareInfo are filled only when the app exists and reports at least
        // one connected device; otherwise the firmware areas keep their layout visibility.
        if (getApp() != null && getApp().getDevices()!=null && getApp().getDevices().size()>0){

            // Show name and firmware of up to three connected devices
            for (int i=0;i<getApp().getDevices().size();i++){
                String name= getApp().getDevices().get(i).getName();
                String firmware= getApp().getDevices().get(i).getUserData().version;
                // Appended for every device before the name check, e.g. devices "A" at "1.0" and
                // "B" at "2.0" give "A 1.0B 2.0"; a null name is written by string concatenation
                // as "null".
                firmwareInfo+= name+ " "+firmware;
                // A device with no name adds no on-screen row, but it still counts toward the
                // index used below.
                if(name!=null){
                    // Only indexes 0, 1 and 2 have rows, so devices past the third appear in
                    // firmwareInfo but not on screen.
                    if(i==0){
                        llWrapperFirmware.setVisibility(View.VISIBLE);
                        TextView tvTitle= (TextView) rootView.findViewById(R.id.tv_firmware_title);
                        TextView tvFirmware= (TextView) rootView.findViewById(R.id.tv_firmware);
                        tvTitle.setText(name);
                        tvFirmware.setText(firmware);
                    }else if(i==1){
                        rlSecond.setVisibility(View.VISIBLE);
                        TextView tvTitleSecond = (TextView) rootView.findViewById(R.id.tv_firmware_title_second);
                        TextView tvFirmwareSecond = (TextView) rootView.findViewById(R.id.tv_firmware_second);
                        tvTitleSecond.setText(name);
                        tvFirmwareSecond.setText(firmware);

                    }else if(i==2){
                        rlThird.setVisibility(View.VISIBLE);
                        TextView tvTitleThird = (TextView) rootView.findViewById(R.id.tv_firmware_title_third);
                        TextView tvFirmwareThird = (TextView) rootView.findViewById(R.id.tv_firmware_third);
                        tvTitleThird.setText(name);
                        tvFirmwareThird.setText(firmware);
                    }
                }
            }

        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts capture only for request code 1234 with a granted first result; a denial or empty
        // result does nothing.
        if (requestCode == 1234) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                captureImage();
            }
        }
    }

    @Override
    public void onShown() {
        super.onShown();
        // Each time this screen is shown it pushes a new SettingsFragment onto the main activity's
        // fragment stack.
        getMainActivity().fragmentStack.showFragment(new SettingsFragment());
    }

}
