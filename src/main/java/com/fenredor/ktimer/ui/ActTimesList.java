/*
 * Shows the Times List and returns the chosen time and name as a RESULT_OK result under the keys
 * that ActTimer reads for request 14. Choosing a record opens ActTimesDetail for it.
 */
package com.fenredor.ktimer.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenredor.ktimer.R;

/**
 * This Activity shows the Times List and returns the chosen time to its caller.
 */
public final class ActTimesList extends AppCompatActivity implements FragTimesList.TimesListListener {

    @Override
    public void onTimeSelected(final long millis, final String name) {
        // The extras carry the time in millis and the name back to the caller.
        final Intent intent = new Intent();
        intent.putExtra("kpearl_res_millis", millis);
        intent.putExtra("kpearl_res_name", name);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onListAttached(final FragTimesList frg) {

    }

    @Override
    public void onTimerChosen(final Bundle data) {
        // The record's bundle travels on to the detail screen under the list_record key.
        final Intent intent = new Intent(this, ActTimesDetail.class);
        intent.putExtra("com.fenredor.ktimer.list_record", data);
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_times_list);
    }

}
