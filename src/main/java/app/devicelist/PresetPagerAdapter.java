/*
 * Supplies a ViewPager with one card per PresetPagerItem, in the order the items were added. Each
 * card shows the title, the value and the icon. A pan or tilt value is shown as given; any other
 * value is put through a length string resource.
 */
package app.devicelist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.telvotro.capsule360.MainActivity;
import com.telvotro.capsule360.R;

import java.util.ArrayList;

import app.ble.CapsuleBleDevice;

/**
 * One card per axis on a mode screen: the axis name, its stored travel and a direction icon.
 */
public class PresetPagerAdapter extends PagerAdapter {

    private final ArrayList<PresetPagerItem> items = new ArrayList<>();

    private final Class modeClass;

    private final MainActivity activity;

    public static class PresetPagerItem {
        /** 1 = pan or tilt (value is an angle text), 2 = slide, 3 = focus stacking slide (value is a length in cm). */
        final int type;
        final CapsuleBleDevice device;
        final String title;
        final String value;
        final int iconRes;

        public PresetPagerItem(int type, CapsuleBleDevice device, String title, String value, int iconRes) {
            this.type = type;
            this.device = device;
            this.title = title;
            this.value = value;
            this.iconRes = iconRes;
        }
    }

    public PresetPagerAdapter(Class modeClass, MainActivity activity) {
        this.modeClass = modeClass;
        this.activity = activity;
    }

    public void addItem(PresetPagerItem item) {
        items.add(item);
        // Lets the pager pick up the new count; items are only ever appended.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The card view itself is the key that instantiateItem returns.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PresetPagerItem item = items.get(position);
        // attachToRoot is false; the card's views are filled first, and the card is then added to
        // the container. Any type other than 1, not only 2 and 3, has its value formatted through
        // R.string.xcm; for example, "45" becomes that string with 45 filled in.
        View card = LayoutInflater.from(activity).inflate(R.layout.item_preset_card, container, false);
        ((TextView) card.findViewById(R.id.tv_card_title)).setText(item.title);
        ((TextView) card.findViewById(R.id.tv_card_value)).setText(item.type == 1 ? item.value : activity.getString(R.string.xcm, item.value));
        ((ImageView) card.findViewById(R.id.iv_card_icon)).setImageResource(item.iconRes);
        container.addView(card);
        return card;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Nothing is cached, so revisiting a position inflates its card again.
        container.removeView((View) object);
    }
}
