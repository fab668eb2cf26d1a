/*
 * Shows the result of automatic setup for a list of connected devices, and lets the user either
 * accept it or switch to manual setup. Unless the caller already reports a failure,
 * assignDeviceRoles checks that every device has an axis and that pan, tilt and slide are each
 * held at most once; a failure turns the screen into a single error page. On success, the pager
 * gets a page for the combination the devices' axes form. The connect button then hands the pan,
 * tilt and slide devices to the app and opens the menu. newInstance sets the devices and the
 * failure flag directly on the fields, and the arguments bundle stays empty.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import app.devicelist.SetupPagerAdapter;
import app.ble.CapsuleBleDevice;
import app.ui.ErrorDetailException;

import com.telvotro.capsule360.R;
import com.rd.PageIndicatorView;

import java.util.ArrayList;

import static com.telvotro.capsule360.CapsuleCommands.MotionAxis.PAN;
import static com.telvotro.capsule360.CapsuleCommands.MotionAxis.PAN_SLIDE;
import static com.telvotro.capsule360.CapsuleCommands.MotionAxis.PAN_TILT;
import static com.telvotro.capsule360.CapsuleCommands.MotionAxis.PAN_TILT_SLIDE;
import static com.telvotro.capsule360.CapsuleCommands.MotionAxis.SLIDE;
import static com.telvotro.capsule360.CapsuleCommands.MotionAxis.TILT;
import static com.telvotro.capsule360.CapsuleCommands.MotionAxis.TILT_SLIDE;

public class AutoSetupFragment2 extends BaseFragment {

    /**
     * Shared by the pager adapter, both button handlers and the role check. newInstance replaces
     * this empty list with the caller's.
     */
    private ArrayList<CapsuleBleDevice> devices = new ArrayList<>();
    /**
     * When true, the screen shows only the error page and hides connect. onCreateView also sets it
     * when the role check throws.
     */
    private boolean setupFailed = false;

    public static AutoSetupFragment2 newInstance(ArrayList<CapsuleBleDevice> devices, boolean setupFailed) {
        Bundle args = new Bundle();
        AutoSetupFragment2 fragment = new AutoSetupFragment2();
        // The caller's list object is kept, not copied, so the adapter and handlers work on the
        // same devices the caller holds.
        fragment.devices = devices;
        fragment.setupFailed = setupFailed;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.showBackHeader();
        this.setHeaderTitle(this.getString(R.string.auto_setup).toUpperCase());
        this.showHeader();
        final View view = inflater.inflate(R.layout.fragment_auto_setup_result, container, false);

        // Keeps this initial value when the caller has already reported a failure, because the
        // role check is then skipped.
        String wrong_setup_error_message = "";

        if (!setupFailed) {
            //find the devices roles
            try {
                // Throws on the first device without an axis or on the first repeated axis. The
                // exception's detail becomes the error page's text.
                assignDeviceRoles(devices);
            } catch (ErrorDetailException e) {
                wrong_setup_error_message = e.getDetail();
                // Setting the field sends both the page choice below and the connect button's
                // visibility down the failure path.
                setupFailed = true;
            }
        }

        //UI
        final ViewPager vp = (ViewPager) view.findViewById(R.id.vp);
        final Button connect = (Button) view.findViewById(R.id.btn_connect);
        final Button btncustom = (Button) view.findViewById(R.id.btn_manual_setup);

        // Padding is not clipped and there is a 50 px page margin, so pages next to the current
        // one can appear inside the pager's padding.
        vp.setClipToPadding(false);
        vp.setPageMargin(50);

        // Final copy of the field, for use by the connect click handler below.
        final ArrayList<CapsuleBleDevice> deviceList = devices;


        final SetupPagerAdapter adapter = new SetupPagerAdapter(getMainActivity(), devices);


        if (!setupFailed) {

            // With one device, a page is added only if its axis is PAN, TILT or SLIDE. Any other
            // axis leaves the pager without pages.
            if (deviceList.size() == 1) {
                if (deviceList.get(0).getUserData().getAxis() == PAN) {
                    adapter.addItem(new SetupPagerAdapter.SetupItem(PAN, "PAN", null, R.drawable.setup_pan));
                } else if (deviceList.get(0).getUserData().getAxis() == TILT) {
                    adapter.addItem(new SetupPagerAdapter.SetupItem(TILT, "TILT", null, R.drawable.setup_tilt));
                } else if (deviceList.get(0).getUserData().getAxis() == SLIDE) {
                    adapter.addItem(new SetupPagerAdapter.SetupItem(SLIDE, "SLIDE", null, R.drawable.setup_slide));
                }
            } else if (deviceList.size() == 2) {
                CapsuleBleDevice myBLEDevice1 = deviceList.get(0);
                CapsuleBleDevice myBLEDevice2 = deviceList.get(1);

                // Each pairing is checked in both orders; for example, [TILT, PAN] matches this
                // first test and adds the pan-and-tilt page. Two devices form only one pair, so at
                // most one of the three tests matches.
                if ((myBLEDevice1.getUserData().getAxis() == PAN && myBLEDevice2.getUserData().getAxis() == TILT) ||
                        (myBLEDevice1.getUserData().getAxis() == TILT && myBLEDevice2.getUserData().getAxis() == PAN)) {

                    adapter.addItem(new SetupPagerAdapter.SetupItem(PAN_TILT, "PAN + TILT", null, R.drawable.setup_pan_tilt));
                }

                if ((myBLEDevice1.getUserData().getAxis() == PAN && myBLEDevice2.getUserData().getAxis() == SLIDE) ||
                        (myBLEDevice1.getUserData().getAxis() == SLIDE && myBLEDevice2.getUserData().getAxis() == PAN)) {

                    adapter.addItem(new SetupPagerAdapter.SetupItem(PAN_SLIDE, "PAN + SLIDE", null, R.drawable.setup_pan_slide));
                }

                if ((myBLEDevice1.getUserData().getAxis() == TILT && myBLEDevice2.getUserData().getAxis() == SLIDE) ||
                        (myBLEDevice1.getUserData().getAxis() == SLIDE && myBLEDevice2.getUserData().getAxis() == TILT)) {

                    adapter.addItem(new SetupPagerAdapter.SetupItem(TILT_SLIDE, "TILT + SLIDE", null, R.drawable.setup_tilt_slide));
                }
            } else if (deviceList.size() == 3) {
                // Three devices get the combined page on their count alone; their axes are not
                // compared here.
                adapter.addItem(new SetupPagerAdapter.SetupItem(PAN_TILT_SLIDE, "PAN + TILT + SLIDE", null, R.drawable.setup_pan_tilt_slide));
            }

        } else {

            // The error page reuses PAN as its axis and carries the failure detail as its second
            // text.
            adapter.addItem(new SetupPagerAdapter.SetupItem(PAN, "Something went wrong", wrong_setup_error_message, R.drawable.wrong_setup));

        }


        vp.setAdapter(adapter);
        adapter.setActive(true);

        PageIndicatorView pageIndicatorView = (PageIndicatorView) view.findViewById(R.id.piv);
        pageIndicatorView.setViewPager(vp);


        if (setupFailed) {
            // No roles were settled, so the connect action is removed and only manual setup
            // remains among the two buttons.
            connect.setVisibility(View.GONE);
        }

        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CapsuleBleDevice myBLEDevicePan = null, myBLEDeviceTilt = null, myBLEDeviceSlide = null;

                // A role that no device holds stays null and is passed to setDevices as null.
                // Each role is held by at most one device, so no match overwrites another.
                for (CapsuleBleDevice device : deviceList) {
                    if (device.getUserData().getAxis() == PAN)
                        myBLEDevicePan = device;
                    if (device.getUserData().getAxis() == TILT)
                        myBLEDeviceTilt = device;
                    if (device.getUserData().getAxis() == SLIDE)
                        myBLEDeviceSlide = device;
                }

                // Reached only when connect is visible, that is, when setup did not fail.
                getApp().setDevices(myBLEDevicePan, myBLEDeviceTilt, myBLEDeviceSlide, true);

                navigateTo(new MenuFragment());
            }
        });

        btncustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual setup receives the same device list, including after a failed check.
                navigateTo(ManualSetupFragment.newInstance(devices));
            }
        });

        return view;
    }

    @Override
    public void onShown() {
        // Overrides the base hook to return to the device search screen.
        this.navigateTo(SearchDevicesFragment.newInstance());
    }

    /**
     * Validates roles in two passes: first every axis must be set, then PAN, TILT and SLIDE may
     * each appear once. An empty list passes. Example: [PAN, TILT, PAN] throws the two-Pan error
     * at the third device. A list with a null axis throws the generic error even if it also holds
     * a duplicate, because the null pass covers the whole list before any duplicate check.
     */
    private static void assignDeviceRoles(ArrayList<CapsuleBleDevice> devices) throws ErrorDetailException {

        for (CapsuleBleDevice device : devices) {
            if (device.getUserData().getAxis() == null) {
                throw new ErrorDetailException("myBLEDevice deviceSetup is null", "Unknown error");
            }
        }

        CapsuleBleDevice myBLEDevicePan = null, myBLEDeviceTilt = null, myBLEDeviceSlide = null;
        // A device whose axis is none of the three single axes passes through without being
        // recorded or checked.
        for (CapsuleBleDevice myBLEDevice : devices) {

            if (myBLEDevice.getUserData().getAxis() == PAN) {
                if (myBLEDevicePan != null) {
                    throw new ErrorDetailException("myBLEDevicePan twice",
                            "You can't connect two Pan devices at once. Please use a single Pan device or rotate one of your devices to Tilt.");
                } else
                    myBLEDevicePan = myBLEDevice;
            } else if (myBLEDevice.getUserData().getAxis() == TILT) {
                if (myBLEDeviceTilt != null) {
                    throw new ErrorDetailException("myBLEDeviceTilt twice",
                            "You can't connect two Tilt devices at once. Please use a single Tilt device or rotate one of your devices to Pan.");
                } else
                    myBLEDeviceTilt = myBLEDevice;
            } else if (myBLEDevice.getUserData().getAxis() == SLIDE) {
                if (myBLEDeviceSlide != null) {
                    throw new ErrorDetailException("findSetup: slide is twice",
                            "You can't connect two Slider devices at once. Please use a single Slider device or remove your Sliders from setup.");
                } else
                    myBLEDeviceSlide = myBLEDevice;
            }

        }


        if (myBLEDevicePan != null)
            myBLEDevicePan.getUserData().setAxis(PAN);
        if (myBLEDeviceTilt != null)
            myBLEDeviceTilt.getUserData().setAxis(TILT);
        if (myBLEDeviceSlide != null)
            myBLEDeviceSlide.getUserData().setAxis(SLIDE);

    }
}
