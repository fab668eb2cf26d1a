/*
 * Shows the free mode control screen: it inflates the layout, lets ModeViewBinder wire the shared
 * mode controls with this class as the mode, and reports connection state differently in portrait
 * and landscape. A smartphone switch mirrors the static freeModeEnabled flag, which outlives any
 * single instance, so the switch is restored each time the view is built. onCreate unlocks
 * orientation so both layouts can appear.
 */
package app.ui2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.modes.ui.ModeViewBinder;
import app.ui.AnalyticsHelper;
import app.ui.AppUtils;

import com.telvotro.capsule360.R;

public class FreeModeFragment extends BaseFragment {

  public FreeModeFragment() {
  }

  /**
   * Static, so its value carries over to later instances of this screen for as long as the process
   * lives.
   */
  public static boolean freeModeEnabled = false;

  SwitchCompat smartphoneSwitch;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    showBackHeader();
    setHeaderTitle(getResources().getString(R.string.free_mode).toUpperCase());
    showHeaderSetting();
    showHeader();
    final View layout = inflater.inflate(R.layout.fragment_free_mode, container, false);

    ModeViewBinder.bindModuleTexts(FreeModeFragment.class, layout);
    ModeViewBinder.bindPresetPager(FreeModeFragment.class, layout);
    ModeViewBinder.bindSaveAndLearnButtons(FreeModeFragment.class, layout);
    ModeViewBinder.bindPresetsButton(FreeModeFragment.class, layout);
    ModeViewBinder.bindScheduleButton(FreeModeFragment.class, layout);
    ModeViewBinder.bindStartButton(FreeModeFragment.class, layout);
    ModeViewBinder.bindStartPositionButton(layout);
    AnalyticsHelper.logScreenView("Free Mpde");

    smartphoneSwitch = layout.findViewById(R.id.switch_smartphone_mode);
    if (smartphoneSwitch != null) {
      smartphoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // When the permission check fails, the flag keeps its old value even though the switch
          // has already toggled.
          if (!checkCameraPermission()) return;
          if (smartphoneSwitch.isChecked()) {
            freeModeEnabled = true;
          }else {
            freeModeEnabled = false;
          }
        }
      });
    }

    // setChecked(true) fires the listener above when the switch was off, so the permission check
    // runs again.
    if (freeModeEnabled){
      smartphoneSwitch.setChecked(true);
    }

    if (AppUtils.isPortrait(getMainActivity())) {
      getMainActivity().showDeviceStatus(layout);
    } else {
      showConnectionStatus();
    }

    return layout;
  }

  @Override
  public void onShown() {
    navigateTo(new MenuFragment());
  }

  @Override
  public void onHidden() {
    registerCallbacks();
  }

  /**
   * Adds one table entry for each value from step down to 0, which is step + 1 entries, and every
   * entry after the third is 10000. Step 0 gives 1718, step 2 gives 1718 + 4668 + 9584 = 15970,
   * step 3 gives 25970, and a negative step gives 0.
   */
  public static long sumStepTable(long step) {
    int stepTableIndex = 0;
    long totalSum = 0;
    while (step >= 0) {
      if (stepTableIndex == 0){
        totalSum += 1718L;
      } else if (stepTableIndex ==1){
        totalSum += 4668L;
      } else if (stepTableIndex ==2){
        totalSum += 9584L;
      } else{
        totalSum += 10000L;
      }
      stepTableIndex++;
      step--;
    }
    return totalSum;
  }
}
