/*
 * Schedules, cancels and receives wake-up alarms for timers, and hands each fired alarm to
 * KTimerSvc. A timer id and a type are packed into one int, with the id shifted left three bits
 * and the type in the lowest three bits. That int serves as both the PendingIntent request code
 * and an extra, and getId and getAction unpack it. scheduleAlarm uses the most exact AlarmManager
 * call the platform level offers, on the elapsed-realtime clock. onReceive takes a wake lock
 * before starting the service, and KTimerSvc.onStartCommand releases it.
 */
package com.fenredor.ktimer;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class AlarmReceiver extends BroadcastReceiver
{
	public static final String INTENT_ACTION = "com.fenredor.ktimer.e1";
	public static final String EXTRA_NAME = "com.fenredor.ktimer1";
	
	/**
	 * With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists, so
	 * cancelAlarm does nothing if nothing was scheduled.
	 */
	private static final int FLAGS_LOW = PendingIntent.FLAG_NO_CREATE;
	/**
	 * FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same code, so rescheduling a
	 * timer replaces its earlier alarm.
	 */
	private static final int FLAGS_HIGH = PendingIntent.FLAG_CANCEL_CURRENT;

	/**
	 * Example: id 5 and type 2 pack to 42; 42 & 7 gives action 2, and 42 >> 3 gives id 5.
	 */
	static int getAction(int id)
	{
		return (id & 7);
	}
	
	// Request code: id in the upper bits, type in the lowest three bits
	static int packCode(int id, int type)
	{
		return (id << 3) | type;
	}
	
	private static PendingIntent buildPendingIntent(Context context, int id, int type, int flags)
	{
		Context app = context.getApplicationContext();
		
		Intent in = new Intent(app, AlarmReceiver.class);
		in.setAction(INTENT_ACTION);
		int code = packCode(id, type);
		in.putExtra(EXTRA_NAME, code);
		
		// The request code is the packed code, so each id and type pair gets its own
		// PendingIntent.
		return PendingIntent.getBroadcast(app, code, in, flags);
	}
	
	/**
	 * Available from API 23; the alarm fires exactly and still runs while the device is idle.
	 */
	@TargetApi(23)
	private static void scheduleExactWhileIdle(AlarmManager alarmManager, PendingIntent pi, long millis)
	{
		alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, millis, pi);
	}
	@TargetApi(19)
	private static void scheduleExact(AlarmManager alarmManager, PendingIntent pi, long millis)
	{
		alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, millis, pi);
	}
	/**
	 * Only reached below API 19, where set fires at the given time.
	 */
	private static void scheduleInexact(AlarmManager alarmManager, PendingIntent pi, long millis)
	{
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, millis, pi);
	}

	public static void cancelAlarm(Context context, int id)
	{
		// type 2: timer alarm
		PendingIntent pi = AlarmReceiver.buildPendingIntent(context, id, 2, FLAGS_LOW);
		if (pi != null)
		{
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// Both the AlarmManager entry and the PendingIntent are cancelled, so a later
			// FLAG_NO_CREATE lookup returns null.
			alarmManager.cancel(pi);
			pi.cancel();
		}
	}
	
	/**
	 * alarmTime is on the elapsed-realtime clock (ELAPSED_REALTIME_WAKEUP), not wall-clock time.
	 */
	public static void scheduleAlarm(Context context, long alarmTime, int id)
	{
		// type 2: timer alarm
		PendingIntent pi =  AlarmReceiver.buildPendingIntent(context, id, 2, FLAGS_HIGH);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		    AlarmReceiver.scheduleExactWhileIdle(alarmManager, pi, alarmTime);
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			    AlarmReceiver.scheduleExact(alarmManager, pi, alarmTime);
			else
			    AlarmReceiver.scheduleInexact(alarmManager, pi, alarmTime);
		}
	}

	@Override
	public void onReceive(Context context, Intent in)
	{
		// The wake lock keeps the device awake until the service handles the code; the service
		// releases it only when the decoded id is 0 or more.
		WakeLockHolder.INSTANCE.acquireWakeLock(context);

		long nowMillis = SystemClock.elapsedRealtime();
		
		// If the extra is missing, -1 is returned and no service is started.
		int code = in.getIntExtra(EXTRA_NAME, -1);
		if (code != -1)
		    context.startService(KTimerSvc.buildIntent(context, code));
	}

	/**
	 * The arithmetic shift keeps the sign, so a negative code gives a negative id, and
	 * onStartCommand ignores it.
	 */
	static int getId(int code)
	{
		return code >> 3;
	}
}
