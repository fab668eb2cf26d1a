/*
 * Feeds an expandable list with two fixed groups: index 0 holds units built from devices reported
 * as running, gathered by their groupId, and index 1 holds in-range devices, one checkable row
 * each. addDevice routes each device into one of the groups. For running devices it also picks a
 * LED color and sends it, so every axis of one unit shows the same color. getChildView picks one
 * of two row layouts by the child's type, 0 for a single device and 1 for a unit. Clicking a
 * complete unit switches off its LEDs, hands its pan, tilt and slide devices to MyApp and shows a
 * fragment.
 */
package app.devicelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.CapsuleCommands.LedColor;
import com.telvotro.capsule360.CapsuleCommands.MotionAxis;
import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.ble.CapsuleBleDevice;
import app.ui2.DelayedRunEvent;
import app.ui2.SearchDevicesFragment;

public class DeviceListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Holds exactly two groups, created in the constructor; position 0 is running units and
	 * position 1 is available devices, and most methods index them by those numbers.
	 */
	private final ArrayList<DeviceGroup> groups;

	private final Context context;

	private final SearchDevicesFragment controller;

	/**
	 * Header title plus the child list that the adapter edits in place.
	 */
	public static class DeviceGroup {
		final String title;
		final ArrayList<DeviceChild> children;

		DeviceGroup(String title, ArrayList<DeviceChild> children) {
			this.title = title;
			this.children = children;
		}

		private static class GroupViewHolder {
			TextView title;
		}
	}

	/**
	 * One list row: type 0 wraps a single device in device, while type 1 collects at most one
	 * device per axis for a shared groupId.
	 */
	public static class DeviceChild {

		/**
		 * Also used as the view type, so it must stay within the 0..1 range that getChildTypeCount
		 * allows.
		 */
		final int type;
		CapsuleBleDevice device = null; // non running devices

		/**
		 * Null for type 0 rows; a type 1 row gets it from the controller once, and every later
		 * axis of that unit reuses it.
		 */
		final LedColor color; // color and icon
		/**
		 * The groupId for type 1 rows; type 0 rows leave it at 0.
		 */
		byte deviceId;
		/**
		 * Written by the checkbox listener and read by getCheckedDevices.
		 */
		boolean checked;
		/**
		 * The full axis set the unit is expected to have, taken from the first device's
		 * getGroupAxis.
		 */
		MotionAxis capabilities; // cached
		CapsuleBleDevice panDevice = null;
		CapsuleBleDevice tiltDevice = null;
		CapsuleBleDevice slideDevice = null;

		/**
		 * For type 1 the given device is also registered as the first axis; a type other than 0 or
		 * 1 stores only type and color.
		 */
		DeviceChild(int type, CapsuleBleDevice device, LedColor color) {
			this.type = type;
			this.color = color;

			if (type == 0)
				this.device = device;
			else if (type == 1) {
				deviceId = device.getUserData().groupId;
				capabilities = device.getUserData().getGroupAxis();
				registerAxis(device);
			}

		}

		/**
		 * Fills the slot matching the device's axis; a later device on the same axis replaces the
		 * earlier one, and any other axis value is ignored.
		 */
		void registerAxis(CapsuleBleDevice device) {
			if (device.getUserData().getAxis() == MotionAxis.PAN)
				panDevice = device;
			if (device.getUserData().getAxis() == MotionAxis.TILT)
				tiltDevice = device;
			if (device.getUserData().getAxis() == MotionAxis.SLIDE)
				slideDevice = device;
		}

		/**
		 * Each expected axis adds its name if a device has filled it, or "?" if not; for example,
		 * pan and tilt expected with only pan present gives " PAN  ? ", trimmed to "PAN  ?". A
		 * null capabilities gives an empty string.
		 */
		String getCapabilityLabel() {
			String label = "";

			if (capabilities != null && capabilities.hasPan())
				label += (panDevice != null) ? " PAN " : " ? ";

			if (capabilities != null && capabilities.hasTilt())
				label += (tiltDevice != null) ? " TILT " : " ? ";

			if (capabilities != null && capabilities.hasSlide())
				label += (slideDevice != null) ? " SLIDE " : " ? ";

			return label.trim();
		}

		/**
		 * True only when the axis value built from the filled slots equals the expected
		 * capabilities, so both a missing axis and an unexpected extra one make it false.
		 */
		boolean isComplete() {
			return capabilities == MotionAxis.fromFlags(panDevice != null,
				tiltDevice != null, slideDevice != null);
		}
		
		/**
		 * Sends an RGB command of (0, 0, 0) to each registered axis device and skips empty slots.
		 */
		void switchOffLeds() {
			if(panDevice != null)
				MyApp.getInstance().sendData(panDevice, CapsuleCommands.buildRgbModeCommand(0, 0, 0));
			if(tiltDevice != null)
				MyApp.getInstance().sendData(tiltDevice, CapsuleCommands.buildRgbModeCommand(0, 0, 0));
			if(slideDevice != null)
				MyApp.getInstance().sendData(slideDevice, CapsuleCommands.buildRgbModeCommand(0, 0, 0));
		}

		/**
		 * Caches the type 0 row's views so a recycled row skips the findViewById lookups.
		 */
		private static class DeviceViewHolder {
			TextView title;
			TextView description;
			ImageView icon;
			CheckBox checkBox;
		}

		/**
		 * icon1, icon2 and icon3 stand for pan, tilt and slide in that order.
		 */
		private static class CapsuleViewHolder {
			TextView title;
			TextView description;
			ImageView icon1, icon2, icon3;
		}

	}

	/**
	 * The order of the two groups fixes positions 0 and 1 used throughout; both start empty.
	 */
	public DeviceListAdapter(Context context, SearchDevicesFragment controller) {
		this.context = context;
		this.controller = controller;

		// groups
		groups = new ArrayList<DeviceListAdapter.DeviceGroup>(
			Arrays.asList(new DeviceGroup(
				context.getString(R.string.running_devices),
				new ArrayList<DeviceChild>()), new DeviceGroup(
				context.getString(R.string.available_devices),
				new ArrayList<DeviceChild>())));

	}

	/**
	 * Returns a new list with every filled axis slot of the running units, followed by the single
	 * device of each available row.
	 */
	private synchronized ArrayList<CapsuleBleDevice> getActiveDevices() {
		ArrayList<CapsuleBleDevice> devices = new ArrayList<CapsuleBleDevice>();

		for (DeviceChild child : groups.get(0).children) {
			if (child.panDevice != null)
				devices.add(child.panDevice);
			if (child.tiltDevice != null)
				devices.add(child.tiltDevice);
			if (child.slideDevice != null)
				devices.add(child.slideDevice);
		}

		for (DeviceChild child : groups.get(1).children) {
			devices.add(child.device);
		}

		return devices;
	}

	// whether a device with the same address is already listed
	public synchronized boolean containsDevice(CapsuleBleDevice dev) {
		// Matches on address rather than object identity, so a different object with the same
		// address counts as already listed.
		for (CapsuleBleDevice device : getActiveDevices()) {
			if (dev.getAddress().equals(device.getAddress()))
				return true;
		}
		return false;
	}

	// searches the running group
	private DeviceChild findByDeviceId(byte id) {

		// Returns the first unit with that id, or null when no running unit has it yet.
		for (DeviceChild child : groups.get(0).children) {
			if (child.deviceId == id) {
				return child;
			}
		}
		return null;
	}

	/**
	 * A running device joins the unit with its groupId, or starts a new type 1 row with the
	 * controller's next color. Either way its user data takes that color and a LED color command
	 * is sent to it. Any other device becomes a new type 0 row in the available group.
	 */
	public void addDevice(CapsuleBleDevice device, boolean running) {

		if (running) { // put another axis of an existing capsule
			LedColor color = null;
			DeviceChild vh = findByDeviceId(device.getUserData().groupId);
			if (vh != null) {
				color = vh.color;
				vh.registerAxis(device);
			} else // DEVICE ID = CAPSULE
			{
				// create CAPSULE CHILD
				color = controller.nextLedColor();
				vh = new DeviceChild(1, device, color);

				groups.get(0).children.add(vh);
			}

			device.getUserData().ledColor = color;
			MyApp.getInstance().sendData(
				device,
				CapsuleCommands
					.buildLedColorCommand(color));

		} else // in range
		{
			DeviceChild vh = new DeviceChild(0, device, null);
			groups.get(1).children.add(vh);
		}

		// Makes the list redraw after either branch.
		notifyDataSetChanged();
	}

	/**
	 * Empties both groups but keeps the two group objects, so positions 0 and 1 stay valid.
	 */
	public void clear() {
		for (DeviceGroup g : groups) {
			g.children.clear();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public DeviceChild getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).children.get(childPosition);
	}

	@Override
	public DeviceGroup getGroup(int groupPosition) {
		return groups.get(groupPosition);

	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which fits hasStableIds returning false.
		return childPosition;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return groups.get(groupPosition).children.get(childPosition).type;
	}

	@Override
	public int getChildTypeCount() {
		// Two row layouts, matching the type values 0 and 1 that getChildType returns.
		return 2;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
		boolean isLastChild, View convertView, ViewGroup parent) {

		View view = null;
		int type = getChildType(groupPosition, childPosition);
		final DeviceChild child = getChild(groupPosition, childPosition);

		switch (type) {
		case 0:
			DeviceChild.DeviceViewHolder vh = null;

			// The checkbox listener is attached once per inflated view and reads its row from the
			// checkbox tag, so a recycled view updates whichever child it shows now.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.listitem_search, parent,
					false);

				vh = new DeviceChild.DeviceViewHolder();
				vh.title = (TextView) view.findViewById(R.id.tv_title);
				vh.description = (TextView) view
					.findViewById(R.id.tv_description);
				vh.icon = (ImageView) view.findViewById(R.id.iv_device);
				vh.checkBox = (CheckBox) view.findViewById(R.id.cb);

				vh.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton button,
							boolean checked) {
							((DeviceChild) button.getTag()).checked = checked;
						}
					});

				view.setTag(vh);
			} else {
				view = convertView;
				vh = (DeviceChild.DeviceViewHolder) view.getTag();
			}

			// The title comes from substrings of the device name; a name containing neither
			// checked substring falls through to the last label.
			String label = "";
			String name = child.device.getName();

			// update the view
			if (name.contains("CAPSULE360"))
				label = "CAPSULE360 ("
					+ child.device.getUserData().getAxis()
					.getDisplayName(context) + ")";
			else if (name.contains("CAPSULESLIDERV2"))
				label = "CAPSULESLIDERV2";
			else
				label = "CAPSULESLIDER";

			vh.title.setText(label);
			vh.description.setText(child.device.getAddress() + " ("
				+ child.device.getUserData().version + ")");
			vh.icon.setImageResource(child.device.getUserData().ledColor.iconResId);
			// The tag must be set before setChecked, because setChecked can fire the listener,
			// which writes into the tagged child; with the old tag it would change the previous
			// row's child.
			vh.checkBox.setTag(child);
			vh.checkBox.setChecked(child.checked);

			final DeviceChild.DeviceViewHolder finalvh = vh;
			// A tap anywhere on the row toggles the checkbox, which in turn updates checked
			// through the listener.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finalvh.checkBox.toggle();
				}
			});

			break;
		case 1: // capsule
			DeviceChild.CapsuleViewHolder cvh = null;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.expandlist_child, parent,
					false);

				cvh = new DeviceChild.CapsuleViewHolder();
				cvh.title = (TextView) view.findViewById(R.id.tv_title);
				cvh.description = (TextView) view
					.findViewById(R.id.tv_description);
				cvh.icon1 = (ImageView) view.findViewById(R.id.iv_device1);
				cvh.icon2 = (ImageView) view.findViewById(R.id.iv_device2);
				cvh.icon3 = (ImageView) view.findViewById(R.id.iv_device3);

				view.setTag(cvh);
			} else {
				view = convertView;
				cvh = (DeviceChild.CapsuleViewHolder) view.getTag();
			}

			cvh.title.setText("CAPSULE360");
			cvh.description.setText(child.getCapabilityLabel());
			cvh.icon1.setImageResource(child.color.iconResId);
			cvh.icon2.setImageResource(child.color.iconResId);
			cvh.icon3.setImageResource(child.color.iconResId);

			// An icon is hidden only when capabilities is known and lacks that axis; a null
			// capabilities leaves all three visible.
			if (child.capabilities != null && !child.capabilities.hasPan())
				cvh.icon1.setVisibility(View.GONE);
			else
				cvh.icon1.setVisibility(View.VISIBLE);
			if (child.capabilities != null && !child.capabilities.hasTilt())
				cvh.icon2.setVisibility(View.GONE);
			else
				cvh.icon2.setVisibility(View.VISIBLE);
			if (child.capabilities != null && !child.capabilities.hasSlide())
				cvh.icon3.setVisibility(View.GONE);
			else
				cvh.icon3.setVisibility(View.VISIBLE);

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// An incomplete unit shows a waiting message and does nothing else.
					if (!child.isComplete()) {
						MyApp.getInstance().showResourceMessage(
							R.string.waiting_other_devices);
						return;
					}

					// LEDs go off first; then the unit's filled slots go to the controller, MyApp
					// receives pan, tilt and slide with a false flag, and a DelayedRunEvent for
					// SearchDevicesFragment is shown.
					child.switchOffLeds();
					ArrayList<CapsuleBleDevice> removeList = new ArrayList<CapsuleBleDevice>();
					if (child.panDevice != null)
						removeList.add(child.panDevice);
					if (child.tiltDevice != null)
						removeList.add(child.tiltDevice);
					if (child.slideDevice != null)
						removeList.add(child.slideDevice);
					controller.removeDevicesNotIn(removeList);

					MyApp.getInstance().setDevices(
						child.panDevice, child.tiltDevice,
						child.slideDevice, false);
					MyApp.getInstance().mainActivity.fragmentStack
						.showFragment(DelayedRunEvent
							.newInstance(
								SearchDevicesFragment.class, null));
				}
			});

			break;
		default:
			// A type outside 0..1 returns the recycled view unchanged.
			return convertView;
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).children.size();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupTypeCount() {
		return 1;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
		View convertView, ViewGroup parent) {

		DeviceGroup.GroupViewHolder vh = null;
		View view = null;

		if (convertView == null) {
			LayoutInflater infalInflater = LayoutInflater.from(context);
			view = infalInflater.inflate(R.layout.expandlist_group, parent,
				false);

			vh = new DeviceGroup.GroupViewHolder();
			vh.title = (TextView) view.findViewById(R.id.tv_title);
			view.setTag(vh);
			// Group headers are set not clickable.
			view.setClickable(false);

		} else {
			view = convertView;
			vh = (DeviceGroup.GroupViewHolder) view.getTag();
		}

		DeviceGroup dg = getGroup(groupPosition);
		vh.title.setText(dg.title);
		// hide empty groups
		view.setVisibility(groups.get(groupPosition).children.isEmpty() ? View.GONE
			: View.VISIBLE);
		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Positions move whenever rows are added or cleared, so ids are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// from available
	public synchronized ArrayList<CapsuleBleDevice> getCheckedDevices() {
		// Only available rows have checkboxes; the result is a new list in row order.
		ArrayList<CapsuleBleDevice> devices = new ArrayList<CapsuleBleDevice>();

		// only available devices
		for (DeviceChild child : groups.get(1).children) {
			if (child.checked)
				devices.add(child.device);
		}

		return devices;
	}

}
