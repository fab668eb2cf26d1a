/*
 * Guides the user to set the device angle for star tracking. It shows the stored target angle
 * (default 90°) beside the device's live reading, which starts at 0°. On creation it locks the
 * activity to portrait and sends the target angle to the first connected device. Notifications of
 * the current latitude then update the reading and switch between the active and inactive done
 * buttons. Pressing done only continues to the star tracker once the device has reported
 * completion, and leaving the view sends a stop-all-jobs command.
 */
package app.ui2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.PacketBuilder;

import java.util.ArrayList;

import app.ble.CapsuleBleDevice;
import app.capture.StarTrackerFragment;

public class DevicePositionFragment extends BaseFragment {
	
	/**
	 * Written from notifications in onResponseReceived and read by the done button, which ignores
	 * clicks until this is true.
	 */
	private boolean angleDone;
	private TextView angleValue;
	private Button doneActive;
	private Button doneInactive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		initHeader();
		setHeaderTitle(getString(R.string.device_position).toUpperCase());
		
		updateHeader();
		
		View view = inflater.inflate(R.layout.fragment_device_position, container, false);
		
        View position1 = view.findViewById(R.id.module_special1);
        View position2 = view.findViewById(R.id.module_special2);

        ((TextView)position1.findViewById(R.id.tv_title)).setText(getString(R.string.desired_view).toUpperCase());
        ((TextView)position2.findViewById(R.id.tv_title)).setText(getString(R.string.current_view).toUpperCase());
        
        TextView desiredValue = (TextView)position1.findViewById(R.id.tv_description);
        angleValue = (TextView)position2.findViewById(R.id.tv_description);
        
        desiredValue.setText("" + getString(R.string.x_degree, getApp().settingsStore.getInt("STAR_TRACKER_ANGLE_OF_VIEW", 90)));
        angleValue.setText("" + getString(R.string.x_degree, 0));
        
        ((ImageView)position1.findViewById(R.id.iv_icon)).setImageResource(R.drawable.angle_of_view);
        ((ImageView)position2.findViewById(R.id.iv_icon)).setImageResource(R.drawable.angle_of_view);
        
        doneActive = (Button)view.findViewById(R.id.btn_done_active);
        doneInactive = (Button)view.findViewById(R.id.btn_done_inactive);
        
        doneActive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!angleDone)
					return;
				onShown();
			}
		});
        
        // Sends the stored angle to the device. The current reading then arrives through
        // onResponseReceived notifications.
        sendToFirstDevice(CapsuleCommands.buildDeviceLatitudeSetupCommand(getApp().settingsStore.getInt("STAR_TRACKER_ANGLE_OF_VIEW", 90)));
        
		return view;		
	}
	
	/**
	 * Sent before super.onDestroyView so the device stops whatever job the setup command started,
	 * whether the user finished or backed out.
	 */
	@Override
	public void onDestroyView() {
		sendToFirstDevice(CapsuleCommands.buildStopAllJobsCommand());
		super.onDestroyView();
	}
	
	/**
	 * Uses index 0 of the app's device list, so at least one device must be present; on an empty
	 * list get(0) throws IndexOutOfBoundsException.
	 */
	private void sendToFirstDevice(byte[] command) {
		ArrayList<CapsuleBleDevice> devices = getApp().getDevices();
		sendCommand(devices.get(0), command);
	}
	
	@Override
	public void onResponseReceived(final CapsuleBleDevice device) {
		// Now we should process command here if possible
		PacketBuilder.ResponseObject response = device.getUserData().responseDecoder;
		// Only the current-latitude notification is handled here. Every response, including this
		// one, is still passed to super.onResponseReceived.
		if (response.getCrn() == PacketBuilder.Command.NOTIFICATION_DEVICE_CURRENT_LATITUDE) {
			final long angle = (long)response.getValue(PacketBuilder.Tag.ANGLE);
			angleDone = response.getValue(PacketBuilder.Tag.IS_DONE) == 1;
			// The view changes are posted through handler instead of being made inside this
			// callback. angle is captured in a final local so the posted task shows the value from
			// this notification.
			handler.post(new Runnable() {
				@Override
				public void run() {
					angleValue.setText("" + getString(R.string.x_degree, angle));
					if (angleDone) {
						doneActive.setVisibility(View.VISIBLE);
						doneInactive.setVisibility(View.GONE);
					}
					else {
						doneActive.setVisibility(View.GONE);
						doneInactive.setVisibility(View.VISIBLE);
					}
						
				}
			});
		}
		super.onResponseReceived(device);
	}

	/**
	 * Reached from the done button once angleDone is true.
	 */
	@Override
	public void onShown() {
		navigateTo(new StarTrackerFragment());
	}
}
