/*
 * Sets up the focus stacking screen with the same header, layout and ModeViewBinder wiring as the
 * other capture modes, with the module texts filled by the binder. It differs by freeing the
 * orientation once in onCreate and by offering a learn-motion view: tapping it sets the static
 * learnMotionActive flag, then opens a LearnMotionFragment given focus stacking as its mode class.
 */
package app.capture;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.modes.ui.ModeViewBinder;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;
import app.ui2.BaseFragment;
import app.ui2.MenuFragment;

import com.telvotro.capsule360.R;

/**
 * Fragment that shows Focus Stacking capture preset.
 */

public class FocusStackingFragment extends BaseFragment {
    /**
     * Optional in the layout; it is only wired when findViewById finds it.
     */
    View learnMotionView;
    
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    
    /**
     * Static, so the flag is shared by all instances and outlives this fragment; this class sets
     * it to true but never resets it.
     */
    public static Boolean  learnMotionActive = false;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        showBackHeader();
        setHeaderTitle(getString(R.string.focus_stacking).toUpperCase());
        showHeaderSetting();
        showHeader();

        View root = inflater.inflate(R.layout.fragment_focus_stacking, container, false);

        ModeViewBinder.bindModuleTexts(FocusStackingFragment.class, root);
        ModeViewBinder.bindPresetPager(FocusStackingFragment.class, root);
        ModeViewBinder.bindSaveAndLearnButtons(FocusStackingFragment.class, root);
        ModeViewBinder.bindPresetsButton(FocusStackingFragment.class, root);
        ModeViewBinder.bindScheduleButton(FocusStackingFragment.class, root);
        ModeViewBinder.bindStartButton(FocusStackingFragment.class, root);
        ModeViewBinder.bindStartPositionButton(root);

        AnalyticsHelper.logScreenView("Focus Stacking");

        learnMotionView = root.findViewById(R.id.iv_learnmotion);

        if (AppUtils.isPortrait(getMainActivity())) getMainActivity().showDeviceStatus(root);
        else showConnectionStatus();


        if(learnMotionView != null) {
            learnMotionView.setOnClickListener(this::onLearnMotionClick);
        }

        return root;
    }
    
    @Override public void onHidden() { registerCallbacks(); }

    @Override public void onShown() {
        navigateTo(new MenuFragment());
    }


    /**
     * Sets the flag before navigating so it is already true when LearnMotionFragment starts.
     */
    private void onLearnMotionClick(View v) {
        learnMotionActive = true;
        LearnMotionFragment fragment = new LearnMotionFragment();
        fragment.setModeClass(FocusStackingFragment.class);
        navigateTo(fragment);
    }
}
