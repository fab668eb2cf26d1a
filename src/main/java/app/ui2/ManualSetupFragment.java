/*
 * Lets the user assign connected devices to motion axes by swiping through a pager of setup
 * options sized to how many devices were found. One device offers pan, tilt or slide alone, two
 * devices offer the three axis pairs, and three devices offer the single pan+tilt+slide option. On
 * connect, the visible option's slots are checked to be filled and distinct, the devices are
 * registered with the app by axis, and the menu opens. Another button hands the same device list
 * to automatic setup, and onShown goes back to device search.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.telvotro.capsule360.CapsuleCommands.MotionAxis;
import com.telvotro.capsule360.R;
import com.rd.PageIndicatorView;

import java.util.ArrayList;

import app.ble.CapsuleBleDevice;
import app.devicelist.SetupPagerAdapter;
import app.devicelist.SetupPagerAdapter.SetupItem;

public class ManualSetupFragment extends BaseFragment {
	
	/**
	 * Set only by newInstance and not put into the argument Bundle. It is shared by reference with
	 * the pager adapter and the auto-setup screen.
	 */
	private ArrayList<CapsuleBleDevice> devices = new ArrayList<>();
	
	private void openAutoSetup(View view) {
		navigateTo(AutoSetupFragment.newInstance(devices));
	}
	
	/**
	 * The Bundle is left empty; the list is attached directly to the fragment field.
	 */
	public static ManualSetupFragment newInstance(ArrayList<CapsuleBleDevice> devices) {
		Bundle args = new Bundle();
		ManualSetupFragment fragment = new ManualSetupFragment();
		fragment.devices = devices;
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		initHeader();
		setHeaderTitle(getString(R.string.page_title_menual_setup).toUpperCase());
		
		updateHeader();
		
		View view = inflater.inflate(R.layout.fragment_manual_setup, container, false); 

        final ViewPager pager = (ViewPager) view.findViewById(R.id.vp);
        Button btnConnect = (Button) view.findViewById(R.id.btn_connect);
        Button btnAutoSetup = (Button) view.findViewById(R.id.btn_auto_setup);

        // Turning off padding clipping lets neighbouring pages show at the sides, with a 50 px gap
        // between pages.
        pager.setClipToPadding(false);
        pager.setPageMargin(50);
        
        final SetupPagerAdapter adapter = new SetupPagerAdapter(getMainActivity(), devices);
        // Device counts other than 1, 2 or 3 add no options.
        if (devices.size() == 1) {
        	adapter.addItem(new SetupItem(MotionAxis.PAN, "PAN", null, R.drawable.setup_pan));
        	adapter.addItem(new SetupItem(MotionAxis.TILT, "TILT", null, R.drawable.setup_tilt));
        	adapter.addItem(new SetupItem(MotionAxis.SLIDE, "SLIDE", null, R.drawable.setup_slide));
        }
        else if (devices.size() == 2) {
        	adapter.addItem(new SetupItem(MotionAxis.PAN_TILT, "PAN + TILT", null, R.drawable.setup_pan_tilt));
        	adapter.addItem(new SetupItem(MotionAxis.PAN_SLIDE, "PAN + SLIDE", null, R.drawable.setup_pan_slide));
        	adapter.addItem(new SetupItem(MotionAxis.TILT_SLIDE, "TILT + SLIDE", null, R.drawable.setup_tilt_slide));
        }
        else if (devices.size() == 3) {
        	adapter.addItem(new SetupItem(MotionAxis.PAN_TILT_SLIDE, "PAN + TILT + SLIDE", null, R.drawable.setup_pan_tilt_slide));
        }
        
        pager.setAdapter(adapter);

        final PageIndicatorView indicator = (PageIndicatorView) view.findViewById(R.id.piv);
        indicator.setViewPager(pager);
        // refresh the adapter whenever the visible page changes
        pager.addOnPageChangeListener(new PageIndicatorView(getMainActivity()){
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				adapter.updateCurrent();
			}
        });
        
        btnConnect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Uses whichever option is on screen when connect is pressed, together with the
				// devices picked into its slots.
				SetupItem item = adapter.getItemAt(pager.getCurrentItem());
				
				CapsuleBleDevice pan = null;
				CapsuleBleDevice tilt = null;
				CapsuleBleDevice slide = null;
				
				// Single-axis options need no choice; the only device takes that axis.
				if (item.axis == MotionAxis.PAN) {
					pan = devices.get(0);
				}
				else if (item.axis == MotionAxis.TILT) {
					tilt = devices.get(0);
				}
				else if (item.axis == MotionAxis.SLIDE) {
					slide = devices.get(0);
				}
				else if (item.axis == MotionAxis.PAN_TILT) {
					pan = item.firstSlot.device;
					tilt = item.secondSlot.device;
					// Both slots must be filled. The slots are then compared by reference, so the
					// same device object cannot serve two axes.
					if (pan == null || tilt == null) {
						showMessageRes(R.string.please_select_all_devices_colors);
						return;
					}
					else if (pan == tilt) {
						showMessageRes(R.string.you_can_not_select_same_device);
						return;
					}
				}
				else if (item.axis == MotionAxis.PAN_SLIDE) {
					pan = item.firstSlot.device;
					slide = item.secondSlot.device;
					if (pan == null || slide == null) {
						showMessageRes(R.string.please_select_all_devices_colors);
						return;
					}
					else if (pan == slide) {
						showMessageRes(R.string.you_can_not_select_same_device);
						return;
					}
				}
				else if (item.axis == MotionAxis.TILT_SLIDE) {
					tilt = item.firstSlot.device;
					slide = item.secondSlot.device;
					if (tilt == null || slide == null) {
						showMessageRes(R.string.please_select_all_devices_colors);
						return;
					}
					else if (tilt == slide) {
						showMessageRes(R.string.you_can_not_select_same_device);
						return;
					}
				}
				else if (item.axis == MotionAxis.PAN_TILT_SLIDE) {
					pan = item.firstSlot.device;
					tilt = item.secondSlot.device;
					slide = item.thirdSlot.device;
					if (pan == null || tilt == null || slide == null) {
						showMessageRes(R.string.please_select_all_devices_colors);
						return;
					}
					else if (pan == tilt || pan == slide || tilt == slide) {
						showMessageRes(R.string.you_can_not_select_same_device);
						return;
					}
				}
				
				// Axes not used by the chosen option are passed as null.
				getApp().setDevices(pan, tilt, slide, true);

				navigateTo(new MenuFragment());
			}
		});

        btnAutoSetup.setOnClickListener(ev -> openAutoSetup(ev));
        
		return view;
	}

	/**
	 * Goes back to device search instead of the previous screen.
	 */
	@Override
	public void onShown() {
		navigateTo(SearchDevicesFragment.newInstance());
	}
}
