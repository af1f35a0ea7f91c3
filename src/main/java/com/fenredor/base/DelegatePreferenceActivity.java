package com.fenredor.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatePreferenceActivity extends PreferenceActivity{

	private AppCompatDelegate delegate;

	/**
	 * Created lazily on first use, so every lifecycle and content-view call below goes to the same
	 * delegate instance.
	 */
	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	public android.support.v7.app.ActionBar getSupportActionBar() {
		return getDelegate().a();
	}

	@Override
	public void addContentView(View v, ViewGroup.LayoutParams params) {
		getDelegate().b(v, params);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().b();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().f();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes go to both the activity and the delegate, so the two stay in step.
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(final Bundle savedInstanceState) {
		getDelegate().h();
		getDelegate().a(savedInstanceState);
		// The delegate is set up before super.onCreate so that it is already in place when the
		// framework builds the activity.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().g();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().b(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().e();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().d();
	}

	@Override
	protected void onTitleChanged(final CharSequence title, final int color) {
		super.onTitleChanged(title, color);
		// Title changes are sent to the delegate so its action bar shows the new title.
		getDelegate().setTitle(title);
	}

	@Override
	public void setContentView(final int layoutResID) {
		// Content-view calls go only to the delegate and never to the PreferenceActivity
		// implementation, so the delegate owns the view hierarchy.
		getDelegate().b(layoutResID);
	}

	@Override
	public void setContentView(final View view) {
		getDelegate().a(view);
	}

	@Override
	public void setContentView(final View view, final ViewGroup.LayoutParams params) {
		getDelegate().a(view, params);
	}

}
