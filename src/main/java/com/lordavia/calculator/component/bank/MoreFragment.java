/*
 * Shows a screen with the app name and the version name from the package manager; initViews sets
 * the action bar to the More title with an up arrow, which BaseFragment turns into a back press.
 */
package com.lordavia.calculator.component.bank;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lordavia.calculator.R;

/**
 * The More screen: the app's name and version.
 */
public class MoreFragment extends BaseFragment {

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_more;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        getActionBar().setTitle(R.string.more);
        getActionBar().setSubtitle(null);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findView(R.id.app_name)).setText(R.string.app_name);
        // The lookup declares NameNotFoundException; if it is thrown, the trace is printed and the
        // version field keeps its layout text.
        try {
            String version = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
            ((TextView) findView(R.id.app_version)).setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
