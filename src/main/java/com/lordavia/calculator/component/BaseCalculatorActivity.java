/*
 * Sets each activity's content view from the layout id its subclass supplies, and provides a
 * shared helper for placing fragments in a container. addFragment looks up the tag first. If a
 * fragment with that tag exists, it is shown again; otherwise the new one is added, with an
 * optional back-stack entry named by the tag. Animated adds play a slide transition and first give
 * the ad manager a chance to show an interstitial.
 */
package com.lordavia.calculator.component;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.lordavia.ad.AdManager;
import com.lordavia.calculator.R;
import com.lordavia.core.base.BaseActivity;
import com.lordavia.core.helper.ActivityHelper;

public abstract class BaseCalculatorActivity extends BaseActivity implements ActivityHelper.Callback {
    private boolean destroyed = false;

    /**
     * Supplied by each subclass and read once in onCreate, before any fragment is added to the
     * layout's containers.
     */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    @Override
    public void onInitialized() {
        // subclass override this
    }

    /**
     * The tag is both the lookup key and the back-stack entry name, so callers must use one tag
     * per screen. If f and the tagged fragment are both null, nothing is committed.
     */
    protected void addFragment(int container, Fragment f, String tag, boolean backstack, boolean anim) {
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();

        // set custom slide animation
        if (anim) {
            ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }

        // An existing fragment wins over f. f is dropped and no back-stack entry is added, so the
        // back stack is not deepened.
        if (fragment != null) {
            // show the fragment that is already added
            ft.show(fragment)
                    .commit();
        } else if (f != null) {
            // Only animated adds trigger the interstitial check, so the first, unanimated screen
            // does not.
            if (anim) {
                // before toggle the fragment
                AdManager.getInstance().showInterstitialIfDue(this, null);
            }

            ft.add(container, f, tag);

            if (backstack) {
                ft.addToBackStack(tag);
            }

            ft.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
