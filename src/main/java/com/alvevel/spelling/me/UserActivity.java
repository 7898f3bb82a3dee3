/*
 * Hosts a single MineFragment in a fragment container. It either reuses a restored instance found
 * under a fixed tag or adds a new one. The kept reference lets onResume and refresh events ask the
 * fragment to ensure its dialog.
 */
package com.alvevel.spelling.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.me.view.MineFragment;
import com.alvevel.spelling.recite.HomeActivity;
import com.obvalia.utils.EnumHolder;

public class UserActivity extends BaseActivity {

    private MineFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_my;
    }

    @Override
    protected boolean isAvailable() {
        // Always reports the activity as available.
        return true;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        // The fragment is kept so onResume and refresh events can reach it. An instance already
        // restored under this tag is reused; otherwise a new one is added.
        Fragment existing = getSupportFragmentManager().findFragmentByTag("usreactivity_fragment");
        fragment = existing instanceof MineFragment ? (MineFragment) existing
                : addFragment(R.id.vgFragment, "usreactivity_fragment");
    }

    @Override
    protected void initListeners() {

    }

    /**
     * The fragment is returned right after commit, which only schedules the transaction, so the
     * instance exists before it is attached.
     */
    protected MineFragment addFragment(int resId, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        MineFragment fragment = MineFragment.newInstance();
        transaction.add(resId, fragment, tag);
        transaction.commit();
        return fragment;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reference stays null until initData assigns it, so this guard avoids a call on a
        // missing fragment.
        if (null != fragment) {
            fragment.ensureDialog();
        }
    }

    @Override
    public void onEventMainThread(EnumHolder eventHolder) {
        super.onEventMainThread(eventHolder);
        // Only refresh events reach the fragment; every event still goes to the base handler
        // first.
        if (eventHolder.getType() == HomeActivity.EventType.kRefresh) {
            if (null != fragment) {
                fragment.ensureDialog();
            }
        }
    }
}
