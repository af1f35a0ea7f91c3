package com.fenredor.ktimer.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.fenredor.base.DelegatePreferenceActivity;
import com.fenredor.ktimer.AppSettings;
import com.fenredor.ktimer.R;

/**
 * Application preferences activity.
 */
public final class ActPrefs
	extends DelegatePreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference	alarmTimePref;
	private RingtonePreference	alarmTonePref;
	private ListPreference	backgroundPref;
	private ListPreference	colorSchemePref;
	private CheckBoxPreference vibratePref;
	
	private String[]	alarmTimeEntries;
	private String[]	colorSchemeNames;
	private String[]	backgroundNames;
	
	/**
	 * Refresh alarm time summary.
	 * @param sharedPreferences Shared application preferences.
	 */
	private void refreshAlarmTime(SharedPreferences sharedPreferences)
	{
		String strValue = AppSettings.prefKeys[5];
		final String strDefValue = "2";
		// The upper bound follows the resource array, so adding an entry to
		// pref_alarm_time_listEntries widens the accepted range without touching this code. With 5
		// entries the range is 0..4.
		final int nMinValue = 0, nMaxValue = alarmTimeEntries.length - 1;
		int nValue = AppSettings.readIntOrString(sharedPreferences, strValue, strDefValue, nMinValue, nMaxValue); 

		// The index is clamped by readIntOrString to nMinValue..nMaxValue, which keeps this array
		// access in bounds.
		alarmTimePref.setSummary(alarmTimeEntries[nValue]);

		//Disable the alarm tone and vibration prefs when the first alarm time entry is selected.
		final boolean isNull = (0 == nValue);
		// Only the enabled state changes here; the stored tone and vibration values are left as
		// they are, so picking a non-zero alarm time again restores them.
		this.alarmTonePref.setEnabled(!isNull);
		this.vibratePref.setEnabled(!isNull);
	}
	
	/**
	 * Refresh background summary.
	 * @param sharedPreferences Shared application preferences.
	 */
	private void refreshBackground(SharedPreferences sharedPreferences)
	{
		String strValue = AppSettings.prefKeys[1];
		final String strDefValue = Integer.toString(0);
		// The bound is fixed at 1, so pref_design_ma_backgrounds needs at least 2 entries or the
		// summary lookup below goes out of range.
		final int nMinValue = 0, nMaxValue = 1;
		int nValue = AppSettings.readIntOrString(sharedPreferences, strValue, strDefValue, nMinValue, nMaxValue);
		backgroundPref.setSummary(backgroundNames[nValue]);
	}
	
	/**
	 * Refresh color scheme summary.
	 * @param sharedPreferences Shared application preferences.
	 */
	private void refreshColorScheme(SharedPreferences sharedPreferences)
	{
		String strValue = AppSettings.prefKeys[2];
		final String strDefValue = Integer.toString(0);
		// The bound is fixed at 3, so pref_design_ma_colorschemes needs at least 4 entries.
		final int nMinValue = 0, nMaxValue = 3;
		int nValue = AppSettings.readIntOrString(sharedPreferences, strValue, strDefValue, nMinValue, nMaxValue); 
		colorSchemePref.setSummary(colorSchemeNames[nValue]);
	}
	
	/**
	 * Refresh alarm tone summary.
	 * @param sharedPreferences Shared application preferences.
	 */
	private void refreshAlarmTone(SharedPreferences sharedPreferences)
	{
		String strSummary = getResources().getString(R.string.pref_alarm_tone_not_available);
		String strRingtoneUri = sharedPreferences.getString(AppSettings.prefKeys[6],
				"alarm_alert");
		
		// An empty URI is how RingtonePreference stores the "Silent" choice, so it is checked
		// before any ringtone lookup.
		if(strRingtoneUri.equals(""))
			strSummary = getResources().getString(R.string.pref_alarm_tone_silent);
		else
		{
			// When the URI cannot be resolved, getRingtone returns null and the "not available"
			// summary set above is kept.
			// The default "alarm_alert" is the system default alarm, as AppSettings reads it.
			Ringtone ringtone = RingtoneManager.getRingtone(this, "alarm_alert".equals(strRingtoneUri)
					? Settings.System.DEFAULT_ALARM_ALERT_URI : Uri.parse(strRingtoneUri));
			if(null != ringtone)
			{
				strSummary = ringtone.getTitle(this);
				
				if(null == strSummary)
					strSummary = getResources().getString(R.string.pref_alarm_tone_not_available);
			}
		}
		
		alarmTonePref.setSummary(strSummary);
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		//Disable vibration alarm settings if there is no vibrator present.
		boolean isVibratorPresent = false;
		// Vibrator.hasVibrator exists only from Honeycomb on; older releases fall back to checking
		// that the service object exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			isVibratorPresent = (null != vibrator) && vibrator.hasVibrator();
		}
		else
		{
			Object vibrator = getSystemService(Context.VIBRATOR_SERVICE);
			isVibratorPresent = null != vibrator;
		}
		if(!isVibratorPresent)
		{
			CheckBoxPreference vibratePref = (CheckBoxPreference)getPreferenceScreen()
					.findPreference(AppSettings.prefKeys[25]);
			// Unchecking and disabling means a device without a vibrator never keeps a stale
			// enabled setting.
			vibratePref.setChecked(false);
			vibratePref.setEnabled(false);
		}
		
		//Retrieve references to the preferences to be updated.
		alarmTimePref = (ListPreference)getPreferenceScreen()
				.findPreference(AppSettings.prefKeys[5]);
		alarmTonePref = (RingtonePreference)getPreferenceScreen()
				.findPreference(AppSettings.prefKeys[6]);
		backgroundPref = (ListPreference)getPreferenceScreen()
				.findPreference(AppSettings.prefKeys[1]);
		colorSchemePref = (ListPreference)getPreferenceScreen()
				.findPreference(AppSettings.prefKeys[2]);
		// This is the sound-in-silent-mode box (key 14); the vibrate box (key 25) follows the
		// alarm tone through its dependency, so the vibrator check above is not undone here.
		vibratePref = (CheckBoxPreference)getPreferenceScreen()
				.findPreference(AppSettings.prefKeys[14]);
		
		//Retrieve the preferences' entry names.
		alarmTimeEntries = getResources().getStringArray(R.array.pref_alarm_time_listEntries);
		backgroundNames = getResources().getStringArray(R.array.pref_design_ma_backgrounds);
		colorSchemeNames = getResources().getStringArray(R.array.pref_design_ma_colorschemes);
		
		ActionBar actionBar = getSupportActionBar();
		
		if(null != actionBar)
			actionBar.setDisplayHomeAsUpEnabled(true);
		// Hardware volume keys adjust the alarm stream, so tone previews play at the volume the
		// alarm will use.
		setVolumeControlStream(AudioManager.STREAM_ALARM);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		
		switch(item.getItemId())
		{
		case android.R.id.home:
			Intent intent = new Intent(this, ActTimer.class);
			// CLEAR_TOP returns to an existing ActTimer instead of stacking a new one on top of
			// this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The listener is registered only while the activity is resumed, so it is removed here to
		// match onResume.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		//Initialize current states of the preferences.
		final SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(this);
		
		// The summaries are refreshed on every resume because the values may have changed while
		// the listener was unregistered.
		this.refreshAlarmTime(sharedPreferences);
		this.refreshAlarmTone(sharedPreferences);
		this.refreshBackground(sharedPreferences);
		this.refreshColorScheme(sharedPreferences);
		
		//Set this as the change listener.
		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences,
			String strPreferenceKey)
	{
		//Update pref summaries.
		if(strPreferenceKey.equals(AppSettings.prefKeys[5]))
			this.refreshAlarmTime(sharedPreferences);
		else if(strPreferenceKey.equals(AppSettings.prefKeys[6]))
			this.refreshAlarmTone(sharedPreferences);
		else if(strPreferenceKey.equals(AppSettings.prefKeys[1]))
			this.refreshBackground(sharedPreferences);
		else if(strPreferenceKey.equals(AppSettings.prefKeys[2]))
			this.refreshColorScheme(sharedPreferences);
	}
}
