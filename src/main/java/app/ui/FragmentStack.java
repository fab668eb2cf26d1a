/*
 * Tracks the fragments shown in a host container and runs fragment transactions on the activity's
 * fragment manager. The subclass hook onBeforeChange is called before each change and
 * onStackChanged after it. replaceFragment places a fragment in one of the given container ids and
 * resets the list to that fragment alone. popFragment pops the back stack, then hides the
 * container once the system medium animation time has passed. The animating flag is set during
 * that delay and makes resumeCurrent do nothing until the hide runs.
 */
package app.ui;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public abstract class FragmentStack<T extends FragmentStack.StackedFragment> {
    private static final String TAG = "j";
    private final AppCompatActivity activity;
    private final View container;
    private final ArrayList<Integer> containerIds;
    private final Handler handler = new Handler();
    /**
     * Only replaceFragment adds to this list, right after clearing it, so it never holds more than
     * one fragment.
     */
    private final ArrayList<T> fragments = new ArrayList<>();
    private boolean animating;

    public FragmentStack(AppCompatActivity activity, View container, ArrayList<Integer> containerIds) {
        this.activity = activity;
        this.container = container;
        this.containerIds = containerIds;
    }

    private void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Runs on the handler after the medium animation time. onHidden goes to whatever fragment is
     * on top after the removal, if there is one.
     */
    private void hideContainerDelayed(final boolean notifyChange) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animating = false;
                container.setVisibility(View.GONE);
                if(notifyChange) {
                    final T current = getCurrentFragment();
                    if(current != null)
                        current.onHidden();
                }
                onStackChanged();
            }
        }, activity.getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    public abstract void onStackChanged();

    public abstract void onBeforeChange();

    public T getCurrentFragment() {
        if(fragments.size() == 0) {
            Log.w(TAG, "currentFragment is null");
            return null;
        }
        log("myFragments.size(): "+fragments.size());
        return fragments.get(fragments.size()-1);
    }

    public void resumeCurrent() {
        if(animating)
            return;
        final T current = getCurrentFragment();
        if(current != null)
            current.onShown();
    }

    public void popFragment() {
        if (fragments.size() > 0) {
            onBeforeChange();
            animating = true;
            container.setVisibility(View.VISIBLE);
            activity.getSupportFragmentManager().popBackStack();
            // The entry leaves the list at once, while the container stays visible until the
            // delayed hide runs.
            fragments.remove(fragments.size() - 1);
            hideContainerDelayed(true);
        }
        log("myFragments.size(): "+fragments.size());
    }

    public void showFragment(T fragment) {
        replaceFragment(fragment, 0);
    }

    public void replaceFragment(T fragment, int containerNum) {
        onBeforeChange();
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // containerNum indexes containerIds, and showFragment always uses the first id.
        transaction.replace(containerIds.get(containerNum), fragment);
        transaction.commitAllowingStateLoss();
        fragments.clear();
        fragments.add(fragment);
        onStackChanged();
        log("myFragments.size(): "+fragments.size());
    }

    public abstract static class StackedFragment extends Fragment {
        public abstract void onShown();
        public abstract void onHidden();
    }
}
