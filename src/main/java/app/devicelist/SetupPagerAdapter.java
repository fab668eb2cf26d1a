/*
 * Supplies a ViewPager with one page per SetupItem and keeps each item's live page view, so that
 * updateCurrent and setActive can rebind the pages that exist. bind fills a page from its item.
 * Multi-axis items show one slot per axis. While the adapter is inactive, tapping a slot cycles
 * its device through the shared device list. While it is active, every slot is refilled with the
 * device whose detected axis matches. Slot choices are stored on the SetupItem, so they survive
 * the pager destroying and rebuilding the page.
 */
package app.devicelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.telvotro.capsule360.CapsuleCommands.LedColor;
import com.telvotro.capsule360.CapsuleCommands.MotionAxis;
import com.telvotro.capsule360.R;

import java.util.ArrayList;

import app.ble.CapsuleBleDevice;

/**
 * One page per setup: its title, an optional detail text and the setup image. Pages covering two
 * or three axes also show one slot per axis (pan, tilt, slide in that order); a tap on a slot
 * picks the next device, shown by its LED colour. Once active, the slots show the devices whose
 * detected axis matches and can no longer be changed.
 */
public class SetupPagerAdapter extends PagerAdapter {

    private final ArrayList<SetupItem> items = new ArrayList<>();

    private final Context context;

    /**
     * The caller's list, not a copy; slots take devices from it, so its order sets the tap cycle
     * and which device wins a shared axis.
     */
    private final ArrayList<CapsuleBleDevice> devices;

    private boolean active = false;

    public static class Slot {
        /**
         * null means no device has been chosen.
         */
        public CapsuleBleDevice device = null;
    }

    public static class SetupItem {
        public final MotionAxis axis;
        final String title;
        final String detail;
        final int image;
        public final Slot firstSlot = new Slot();
        public final Slot secondSlot = new Slot();
        public final Slot thirdSlot = new Slot();
        /**
         * The page view while the pager holds it and null otherwise; bind needs it to be set.
         */
        View page = null;

        public SetupItem(MotionAxis axis, String title, String detail, @DrawableRes int image) {
            this.axis = axis;
            this.title = title;
            this.detail = detail;
            this.image = image;
        }

        /**
         * The single axes this page chooses devices for; empty for a single-axis page.
         */
        ArrayList<MotionAxis> getSlotAxes() {
            ArrayList<MotionAxis> out = new ArrayList<>();
            if (axis.hasPan()) out.add(MotionAxis.PAN);
            if (axis.hasTilt()) out.add(MotionAxis.TILT);
            if (axis.hasSlide()) out.add(MotionAxis.SLIDE);
            // Example: a pan-tilt item gives [PAN, TILT]; a pan-only item gives one axis, which is
            // cleared to none, so all of its slots stay hidden.
            if (out.size() < 2) out.clear();
            return out;
        }

        Slot getSlot(int index) {
            // Any index other than 0 or 1 maps to the third slot.
            return index == 0 ? firstSlot : index == 1 ? secondSlot : thirdSlot;
        }
    }

    public SetupPagerAdapter(Context context, ArrayList<CapsuleBleDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void addItem(SetupItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public SetupItem getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Binds every page that is currently instantiated again.
     */
    public void updateCurrent() {
        for (SetupItem item : items) {
            if (item.page != null) bind(item);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        // Rebinding fills the slots from detected axes and removes the tap handlers.
        updateCurrent();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final SetupItem item = items.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.page_setup, container, false);
        // Set before bind, which reads the view from the item.
        item.page = page;
        bind(item);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        for (SetupItem item : items) {
            // Matched by identity, so a later updateCurrent skips the destroyed page.
            if (item.page == object) item.page = null;
        }
        container.removeView((View) object);
    }

    private void bind(final SetupItem item) {
        View page = item.page;
        ((TextView) page.findViewById(R.id.tv_setup_title)).setText(item.title);
        TextView detail = page.findViewById(R.id.tv_setup_detail);
        detail.setText(item.detail);
        // A null detail hides the text view.
        detail.setVisibility(item.detail != null ? View.VISIBLE : View.GONE);
        ((ImageView) page.findViewById(R.id.iv_setup_image)).setImageResource(item.image);

        ArrayList<MotionAxis> slotAxes = item.getSlotAxes();
        // Slot views pair with slotAxes by index, so slot1 shows the first axis.
        int[] slotIds = {R.id.slot1, R.id.slot2, R.id.slot3};
        for (int i = 0; i < slotIds.length; i++) {
            View slotView = page.findViewById(slotIds[i]);
            if (i >= slotAxes.size()) {
                // Slots past the item's axis count stay hidden; with no slot axes, all three do.
                slotView.setVisibility(View.GONE);
                continue;
            }
            final Slot slot = item.getSlot(i);
            final MotionAxis slotAxis = slotAxes.get(i);
            if (active) {
                // Replaces any tapped choice on every bind; the result is null when no device has
                // this axis.
                slot.device = findDeviceWithAxis(slotAxis);
            }
            slotView.setVisibility(View.VISIBLE);
            ((TextView) slotView.findViewById(R.id.tv_slot_axis)).setText(slotAxis.getDisplayName(context).toUpperCase());
            ImageView icon = slotView.findViewById(R.id.iv_slot_device);
            LedColor color = slot.device != null ? slot.device.getUserData().ledColor : null;
            // No device, or a device without an LED colour, clears the icon.
            if (color != null) icon.setImageResource(color.iconResId);
            else icon.setImageDrawable(null);

            slotView.setOnClickListener(active ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseNextDevice(slot);
                    // Rebinds only this item's page.
                    bind(item);
                }
            });
            // setOnClickListener makes a view clickable even when given null, so clickability is
            // set afterwards to match active.
            slotView.setClickable(!active);
        }
    }

    private CapsuleBleDevice findDeviceWithAxis(MotionAxis axis) {
        for (CapsuleBleDevice device : devices) {
            // The first device in list order with that axis wins.
            if (device.getUserData().getAxis() == axis) return device;
        }
        return null;
    }

    /**
     * An empty slot takes the first device; a filled one the device after it, wrapping around.
     */
    private void chooseNextDevice(Slot slot) {
        // Avoids a modulo by zero.
        if (devices.isEmpty()) return;
        int index = devices.indexOf(slot.device);
        // A null or missing device gives index -1, and so device 0. With three devices, index 2
        // wraps to (2 + 1) % 3 = 0. Nothing stops two slots from holding the same device.
        slot.device = devices.get((index + 1) % devices.size());
    }
}
