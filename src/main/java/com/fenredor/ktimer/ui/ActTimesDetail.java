/*
 * Shows one Times List record full screen, built from the bundle in the intent's list_record
 * extra. Done and delete both finish the activity, delete only after deleteItem.
 */
package com.fenredor.ktimer.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.fenredor.ktimer.R;

/**
 * This Activity shows the details of a Times List record on its own screen.
 */
public final class ActTimesDetail extends AppCompatActivity implements TimesDetailFragment.DetailListener {
    @Override
    public void onDone(final TimesDetailFragment detailFragment) {
        finish();
    }

    @Override
    public void onDelete(final TimesDetailFragment detailFragment) {
        detailFragment.deleteItem();
        onDone(detailFragment);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_times_detail);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }

        // On recreation the fragment manager restores the existing fragment, so it is only added
        // on a fresh start.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();

            // ActTimesList puts this bundle into the intent when a record is chosen.
            final Bundle bundle = intent.getBundleExtra("com.fenredor.ktimer.list_record");

            final TimesDetailFragment fragment = new TimesDetailFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.secondary_fragment_container, fragment).commit();
        }
    }
}
