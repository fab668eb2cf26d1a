/*
 * Runs automatic setup on a list of capsule devices: it shows a setup GIF, sends the auto setup
 * command to each device, and stores each device's motion axis from its orientation response. When
 * the number of orientation responses reaches the list size, it opens AutoSetupFragment2 with
 * false. Separately, 8 seconds after the view is created, it opens AutoSetupFragment2 with true.
 * Cancel goes through onShown to SearchDevicesFragment.
 */
package app.ui2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.PacketBuilder;
import app.ble.CapsuleBleDevice;

import java.util.ArrayList;

public class AutoSetupFragment extends BaseFragment {

    /**
     * Counts orientation responses, not distinct devices, so a repeated response from one device
     * also advances it.
     */
    private int loadedCount = 0;

    private ArrayList<CapsuleBleDevice> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        showBackHeader();
        setHeaderTitle(getString(R.string.auto_setup).toUpperCase());
        showHeader();

        View view = inflater.inflate(R.layout.fragment_auto_setup, container, false);

        ImageView animation = view.findViewById(R.id.iv_animation);
        Button cancel = view.findViewById(R.id.btn_cancel);

        Glide.with(this).asGif().load(R.raw.autosetup).into(animation);
        cancel.setOnClickListener(v -> onCancelClick(v));

        // Fires after 8000 ms whether or not every response has arrived, and passes true where the
        // response path passes false.
        handler.postDelayed(() -> goToResultAfterTimeout(), 8000);

        // items is set only by newInstance; a fragment the system recreates has an empty list and
        // sends nothing.
        for(CapsuleBleDevice item : items){
            sendCommand(item, CapsuleCommands.buildAutoSetupCommand());
        }

        return view;
    }

    @Override
    public void onShown() {
        navigateTo(SearchDevicesFragment.newInstance());
    }

    @Override
    public void onResponseReceived(CapsuleBleDevice device) {
        if (!isAdded()) {
            return;
        }

        PacketBuilder.ResponseObject responseObject = device.getUserData().responseDecoder;
        if (responseObject.getCrn() == PacketBuilder.Command.RESPONSE_DEVICE_ORIENTATION) {
            // The axis is stored on the device's own user data, so it travels with the item that
            // is later handed to AutoSetupFragment2.
            CapsuleCommands.MotionAxis axis = CapsuleCommands.getMotionByOrientation(responseObject.getValue(PacketBuilder.Tag.ORIENTATION));
            device.getUserData().setAxis(axis);

            loadedCount++;
            // With three devices, the third orientation response makes loadedCount 3 and posts
            // goToResult; a fourth response would not match and posts nothing.
            if(items.size() == loadedCount){
                handler.post(this::goToResult);
            }
        }

        // Every response, orientation or not, still reaches the base class.
        super.onResponseReceived(device);
    }

    public static AutoSetupFragment newInstance(ArrayList<CapsuleBleDevice> items) {
        AutoSetupFragment fragment = new AutoSetupFragment();
        fragment.items = items;
        return fragment;
    }

    private void onCancelClick(View view) {
        onShown();
    }

    private void goToResult(){
        // Both result paths return without navigating once the fragment is no longer added, since
        // either can run from a posted callback after the screen has been left.
        if (!isAdded()) {
            return;
        }
        navigateTo(AutoSetupFragment2.newInstance(items, false));
    }

    private void goToResultAfterTimeout(){
        if (!isAdded()) {
            return;
        }
        navigateTo(AutoSetupFragment2.newInstance(items, true));
    }
}
