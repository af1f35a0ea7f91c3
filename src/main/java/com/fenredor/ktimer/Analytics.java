/*
 * Sends timer lifecycle and UI events to Google Analytics as event, screen-view and timing hits.
 * Each hit goes through getTracker, which builds the Tracker from R.xml.analytics on first use.
 * Because the class implements TimerCallbacks, KTimerApp can create one instance and hand it to
 * TimerController, which reports starts, pauses, resumes and rings through it.
 */
package com.fenredor.ktimer;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class Analytics implements TimerCallbacks
{
	private final GoogleAnalytics googleAnalytics;
	/**
	 * Null until the first hit needs it.
	 */
	private Tracker tracker;
	
	Analytics(Context context)
	{
		googleAnalytics = GoogleAnalytics.getInstance(context);
	}
	
	/**
	 * A null label or value leaves that field unset on the hit.
	 */
	private void sendEvent(String category, String action, String label, Long value)
	{
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder(category, action);
		if (label != null)
		    event.setLabel(label);
		if (value != null)
		    event.setValue(value);
		getTracker().send(event.build());
	}
	
	private Tracker getTracker()
	{
		if (tracker == null)
		    tracker = googleAnalytics.newTracker(R.xml.analytics);
		return tracker;
	}
	
	@Override
	public void trackScreenView(String viewName)
	{
		// The screen name stays on the tracker, so later hits from this tracker carry it as well.
		getTracker().setScreenName(viewName);
		getTracker().send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	public void trackPopup(String action, String value)
	{
		sendEvent("pop_up", action, null, null);
	}

	@Override
	public void trackError(String action, String label)
	{
		sendEvent("error", action, label, null);
	}
	
	@Override
	public void setScreenOn(boolean screenOn)
	{
		googleAnalytics.b(screenOn);
	}
	
	@Override
	public void trackEvent(String action)
	{
		// No hit is sent here; the name is stored on the tracker and goes out with the next hit.
		getTracker().setScreenName(action);
	}
	
	@Override
	public void trackEventWithValue(String action, String label)
	{
		sendEvent("option_click", action, label, null);
	}

	@Override
	public void onStarted(long millis)
	{
		// Milliseconds become whole seconds by integer division: 90500 ms gives the label "90" and
		// the value 90.
		sendEvent("timer", "start-duration", Long.toString(millis / 1000), millis / 1000);
	}

	@Override
	public void onPaused()
	{
		sendEvent("timer", "pause", null, null);
	}

	@Override
	public void onResumed()
	{
		sendEvent("timer", "resume", null, null);
	}

	@Override
	public void onFinished()
	{
		sendEvent("timer", "ring", null, null);
	}
	
	@Override
	public void trackTimer(String category, String intervalName, String name, long millis, String label)
	{
		// The timing category is always "app_start"; the category argument goes to custom
		// dimension 4 and intervalName to dimension 5.
		HitBuilders.TimingBuilder timer = new HitBuilders.TimingBuilder("app_start", name, millis);
		if (label != null)
		    timer.setLabel(label);
		timer.setCustomDimension(4, category);
		timer.setCustomDimension(5, intervalName);
		getTracker().send(timer.build());
	}

	@Override
	public void trackSettings(int[] dimensions, String[] values)
	{
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder("load", "prefs");
		// Only pairs present in both arrays are sent; each value goes to the custom dimension at the
		// same position.
		int count = Math.min(dimensions.length, values.length);
		// Pairs are set from last to first, so if a dimension index repeats, the value at the
		// lowest position is set last and is the one kept.
		for (int i = count - 1; i >= 0; i--)
		{
			event.setCustomDimension(dimensions[i], values[i]);
		}
		getTracker().send(event.build());
	}
}
