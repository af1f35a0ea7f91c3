/*
 * Background service that runs timer 0 and rings when it ends. It listens on the controller's
 * EventBus for start, pause and reset. From those events it drives a TickHandler that posts
 * remaining-time updates and refreshes the foreground notification, and it also registers an
 * AlarmManager alarm for the end time. The end is handled by either the ticker's finish or the
 * alarm's intent in onStartCommand, and both call resetTimer, which acts only while the timer is
 * active. resetTimer starts RingPlayer, which plays sound, vibrates, wakes the screen, shows
 * ActTimer and pauses while a call rings. Binding cancels any pending auto-stop, while unbinding
 * when finished or paused schedules stopSelf.
 */
package com.fenredor.ktimer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenredor.ktimer.ui.ActTimer;

public final class KTimerSvc extends Service implements EventBus.TimerEventListener
{
	private TimerController repository;
	private EventBus eventBus;
	private AppSettings prefs;
	private TickHandler.TickListener tickListener;
	private TickHandler ticker;
	private ForegroundNotifier notifier;
	private RingPlayer ringPlayer;
	
	private int state = 1;
	private boolean bound = false;
	/**
	 * Pending delayed stop; null when none is scheduled.
	 */
	private AutoStopTimer autoStopTimer;
	
	/**
	 * The same array is used to register in onCreate and to unregister in onDestroy, so the two
	 * calls match.
	 */
	private static final EventBus.TimerEvent[] watchedEvents =
	{
		EventBus.TimerEvent.EVENT_START,
		EventBus.TimerEvent.EVENT_PAUSE,
		EventBus.TimerEvent.EVENT_RESET,
	};
	/**
	 * The value goes under the same extra key AlarmReceiver uses, so onStartCommand can decode it
	 * with AlarmReceiver.getId and getAction.
	 */
	public static Intent buildIntent(Context context, int id)
	{
		Intent in = new Intent(context, KTimerSvc.class);
		in.putExtra(AlarmReceiver.EXTRA_NAME, id);
		return in;
	}

	private void showTimerActivity(int id)
	{
		Intent in = new Intent(getApplicationContext(), ActTimer.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-Activity
		// context.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(in);
	}
	
	@SuppressLint("NewApi")
	private void scheduleAlarm(int id)
	{
		// Example: 60000 ms remaining at elapsed time 1000000 schedules the alarm for 1060000.
		long offset = repository.getState(0).getRemainingMillis();
		
		AlarmReceiver.scheduleAlarm(this, offset + SystemClock.elapsedRealtime(), id);
	}
	
	private void cancelAlarm(int id)
	{
		AlarmReceiver.cancelAlarm(this, id);
	}
	
	private void resetTimer()
	{
		TimerController repo = repository;
		// This acts only while timer 0 is active; it marks the timer finished, stops ticking and
		// rings.
		if (repo != null && repo.getState(0).isActive())
		{
			repo.onFinish(0);
			ticker.stop();
			if (ringPlayer != null)
			{
				// startRinging must come first: it sets state 1 or 2, the only states playAlarm
				// acts on.
				ringPlayer.startRinging();
				ringPlayer.playAlarm();
			}
		}
	}
	
	@Override
	public void onEvent(EventBus.TimerEvent event, Integer timer, Object cookie)
	{
		long remainingMillis; 
		switch (event)
		{
		case EVENT_START:
			remainingMillis = repository.getState(0).getRemainingMillis();
			ringPlayer = new RingPlayer();
			scheduleAlarm(0);
			ticker.start();
			// The notification shows the remaining time and the paused flag at the moment of
			// start.
			notifier.startForeground(remainingMillis, repository.getState(0).isPaused());
			break;
		case EVENT_PAUSE:
			cancelAlarm(0);
			if (ringPlayer != null)
			{
				ringPlayer.stopRinging();
				ringPlayer = null;
			}
			ticker.stop();
			// This refreshes the notification in its paused form without leaving the foreground.
			notifier.getNotification(repository.getState(0).getRemainingMillis(), true, false);
			break;
		case EVENT_RESET:
			cancelAlarm(0);
			if (ringPlayer != null)
			{
				ringPlayer.stopRinging();
				ringPlayer = null;
			}
			ticker.stop();
			notifier.stopForeground();
			break;
		}
	}
	
	/**
	 * Has no members; binding gives callers a connection that keeps the service alive, nothing
	 * more.
	 */
	public final class LocalBinder extends Binder
	{
	}
	private LocalBinder binder;
	
	@Override
	public IBinder onBind (Intent intent)
	{
		bound = true;
		LocalBinder binder = this.binder = new LocalBinder();
		// While a client is bound, no auto-stop runs.
		if (autoStopTimer != null)
		{
			autoStopTimer.cancel();
			autoStopTimer = null;
		}
		return binder;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		repository = ((KTimerApp)getApplication()).getRepository();
		eventBus = repository.getEventBus();
		prefs = ((KTimerApp)getApplication()).getPrefs();
		state = 1;
		
		eventBus.addListeners(this, watchedEvents, null);
		notifier = new ForegroundNotifier(this, this);
		tickListener = new TickHandler.TickListener()
		{
			@Override
			public void onFinished()
			{
				// Cancelling the alarm here stops it from reaching onStartCommand after the ticker
				// has already finished.
				cancelAlarm(0); // make sure
				resetTimer();
			}

			@Override
			public void onTick(long remainingMillis)
			{
				// Negative values are clamped to 0, so the UI and notification never show time
				// below zero.
				if (remainingMillis < 0)
					remainingMillis = 0;
				// The remaining millis travel as the event's cookie, and the timer argument is
				// null.
				repository.getEventBus().post(EventBus.TimerEvent.STATE_MILLIS, null, remainingMillis);
				notifier.getNotification(remainingMillis, repository.getState(0).isPaused(), false);
			}
	    };
		ticker = new TickHandler(tickListener, repository.getState(0), true);
	}
	
	@Override
	public void onDestroy()
	{
		// With the alarm cancelled, no alarm intent restarts the service after it stops.
		cancelAlarm(0); // make sure
		if (ringPlayer != null)
		{
			ringPlayer.stopRinging();
			ringPlayer = null;
		}
		eventBus.removeListeners(this, watchedEvents, null);
		eventBus = null;
		prefs = null;
		super.onDestroy();
	}
	
	/**
	 * Reached only because onUnbind returns true.
	 */
	@Override
	public void onRebind(Intent intent)
	{
		bound = true;
		if (autoStopTimer != null)
		{
			autoStopTimer.cancel();
			autoStopTimer = null;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent is null when the system restarts a sticky service.
		if (intent != null)
		{
			// An intent with this flag set is a plain start and needs no handling here.
			if (! intent.getBooleanExtra("com.fenredor.ktimer.startSvc", false))
			{
				if (intent.hasExtra(AlarmReceiver.EXTRA_NAME))
				{
					int code = intent.getIntExtra(AlarmReceiver.EXTRA_NAME, -1);
					
					// Example: code 2 gives id 0 and action 2, which rings timer 0.
					int id = AlarmReceiver.getId(code);
					
					if (id >= 0)
					{
						int action = AlarmReceiver.getAction(code);
						switch (action)
						{
			    		case 2: // timer alarm
			    			resetTimer();
			    			break;
			    		}
						// Releases the wake lock that AlarmReceiver.onReceive took before starting
						// this service.
						WakeLockHolder.INSTANCE.releaseWakeLock();
					}
				}
			}
		}
		// If the process is killed, the system recreates the service and calls this with a null
		// intent.
		return START_STICKY;
	}
	
	/**
	 * The tick interval equals the whole delay, so the only useful callback is onFinish, which
	 * clears the field and stops the service.
	 */
	private final class AutoStopTimer extends CountDownTimer
	{
		public AutoStopTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish()
		{
			autoStopTimer = null;
			
			KTimerSvc.this.stopSelf();
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		bound = false;
		
		// The service stops 7000 ms after unbinding when the timer is finished and 180000 ms after
		// when it is paused; in other states no stop is scheduled.
		long stopDelay = 0;
		if (repository.getState(0).isFinished())
		    stopDelay = 7000;
		else
		{
			if (repository.getState(0).isPaused())
			    stopDelay = 3 * 60 * 1000;
		}
		if (stopDelay != 0)
		{
			autoStopTimer = new AutoStopTimer(stopDelay, stopDelay);
			autoStopTimer.start();
		}
		
		return true;
	}
	
	// Ring states: 0 idle, 1 preparing, 2 prepared, 3 paused, 4 ringing,
	// 5 paused while preparing, 6 ringing while preparing
	private final class RingPlayer extends Handler implements MediaPlayer.OnPreparedListener
	{
		/**
		 * Set only when the vibrate preference is on; otherwise it stays null and every vibrate
		 * call skips.
		 */
		private Vibrator vibrator;
		private CallStateListener callListener;
		
		private int previousState;
		private int state = 0;
		private MediaPlayer player;
		private boolean soundEnabled;
		
		// Pattern is an array of longs of times to turn the vibrator on or off, 
		// in milliseconds. The first value indicates the number of milliseconds to wait 
		// before turning the vibrator on. The next value indicates the number of 
		// milliseconds for which to keep the vibrator on before turning it off. 
		// Subsequent values alternate between durations in milliseconds to turn the 
		// vibrator off or to turn the vibrator on.
		private final long vibratePattern[] = new long[] { 0, 100, 100, 100, 400 };
		private TelephonyManager telephony;
		
		/**
		 * Held while ringing, for at most 122000 ms.
		 */
		private PowerManager.WakeLock wakeLock;
		private final String wakeLockTag = "KT_RING";
		
		/**
		 * A ringing incoming call pauses the alarm (4 to 3, 6 to 5); idle or off-hook resumes it.
		 */
		private final class CallStateListener extends PhoneStateListener
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
		    {
				switch (state)
				{
				case TelephonyManager.CALL_STATE_RINGING:
					RingPlayer.this.setPaused(true);
					break;
				case TelephonyManager.CALL_STATE_IDLE:
				case TelephonyManager.CALL_STATE_OFFHOOK:
					RingPlayer.this.setPaused(false);
					break;
				}
		    };
		}
		
		RingPlayer()
		{
			// May be null, so every use checks it first.
			telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		}
		
		/**
		 * Posts message 133, which handleMessage turns into repository.onAlarmDismissed. Example:
		 * timeout 0 (no sound) dismisses after 1000 ms; during an off-hook call the delay is 5000
		 * ms whatever the timeout.
		 */
		private void scheduleRepeat()
		{
			long delayMillis = prefs.getTimeoutMillis();
			if (delayMillis == 0)
				delayMillis = 1000;
			else
			{
				// Check if we're in call
				if (telephony != null && telephony.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
				    delayMillis = 5000; // every 5 seconds
			}
			sendMessageDelayed(obtainMessage(133), delayMillis);
		}
			
		void startRinging()
		{
			// Sets state 1 when audio will be prepared and 2 when there is nothing to prepare. If
			// both data sources fail, state stays 1 with no player, so playAlarm moves to 6 and
			// only vibration runs.
			boolean playAudio = false;
			previousState = state;
			state = 1;
			
			if (prefs.isVibrate())
			{
				vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			}
			// A timeout of 0 turns sound off, ignoreRingerMode forces it on, and otherwise sound
			// plays only in the normal ringer mode.
			if (prefs.getTimeoutMillis() == 0)
			    playAudio = false;
			else if (prefs.isIgnoreRingerMode())
				playAudio = true;
			else
			{
				// Check ringer mode
				AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null)
				    playAudio = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
			}
			Uri uri = null;
			if (playAudio)
    		{
				uri = prefs.getAlarmUri();
				if (uri == null)
				{
					playAudio = false;
				}
    		}
			this.soundEnabled = playAudio;
			if (playAudio)
			{
				// set this before setDataSource
				MediaPlayer player = this.player = new MediaPlayer();
				player.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						// The player is released and the field cleared, so later start and pause
						// calls, which check for null, skip it.
						mp.stop();
						mp.release();
						RingPlayer.this.player = null;
						Log.e("", "MediaPlayer error " + 0 + ". what=" + what + ", extra=" + extra);
						return true;
					}});
				boolean playStarted = false;
				try
				{
			        player.setOnPreparedListener(this);
					player.setDataSource(KTimerSvc.this, uri);
					player.setLooping(true);
					player.setAudioStreamType(AudioManager.STREAM_ALARM);
					// prepareAsync returns at once; onPrepared advances the state when loading is
					// done.
					player.prepareAsync();
					playStarted = true;
				}
				catch (Exception ex)
				{
					Log.e("", "MediaPlayer error " + 1);
					try
					{
						// Try the default ringtone
						uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
						Ringtone ringTone = RingtoneManager.getRingtone(KTimerSvc.this, uri);
						if (ringTone == null)
						{
							uri = Settings.System.DEFAULT_RINGTONE_URI;
						}
						// reset returns the player to its idle state, which setDataSource needs
						// after the failed attempt.
						player.reset();
						player.setOnPreparedListener(this);
						player.setDataSource(KTimerSvc.this, uri);
						player.setLooping(true);
						player.setAudioStreamType(AudioManager.STREAM_ALARM);
						player.prepareAsync();
						playStarted = true;
					}
					catch (Exception alarmError)
					{
						Log.e("", "MediaPlayer error " + 2 + ".");
					}
				}
				// The player is released if neither source could start preparing.
				if (! playStarted)
				{
					player.reset();
					player.release();
					this.player = null;
				}
			}
			else
			{
				previousState = state;
				state = 2;
			}
		}
		
		void setPaused(boolean v)
		{
			// Pausing moves 6 to 5 and 4 to 3; resuming moves 5 to 6 and 3 to 4; other states stay
			// unchanged. Resuming 5 starts no media, because onPrepared starts it when it moves 6
			// to 4.
			previousState = state;
			if (v)
			{
				if (state == 6)
				{
					state = 5;
					if (vibrator != null)
					    vibrator.cancel();
				}
				else if (state == 4)
				{
					state = 3;
					if (soundEnabled)
					{
						MediaPlayer mediaPlayer = player;
						if (mediaPlayer != null)
					        mediaPlayer.pause();
					}
					if (vibrator != null)
					    vibrator.cancel();
				}
			}
			else
			{
				if (state == 5)
				{
					state = 6;
					showTimerActivity(0);
					if (prefs.isVibrate())
					{
						Vibrator vibrator = this.vibrator;
						if (vibrator != null)
							vibrator.vibrate(vibratePattern, 0);
					}
					eventBus.post(EventBus.TimerEvent.STATE_SHOW_RING_STOP_BTN, null, true);
				}
				else if (state == 3)
				{
					state = 4;
					
					if (soundEnabled)
					{
						MediaPlayer mediaPlayer = player;
						if (mediaPlayer != null)
					        mediaPlayer.start();
					}
					
					showTimerActivity(0);
					
					if (prefs.isVibrate())
					{
						Vibrator vibrator = this.vibrator;
						if (vibrator != null)
							vibrator.vibrate(vibratePattern, 0);
					}
					eventBus.post(EventBus.TimerEvent.STATE_SHOW_RING_STOP_BTN, null, true);
				}
			}
		}
		
		private void acquireWakeLock()
		{
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if (pm != null)
			{
				// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
				// ON_AFTER_RELEASE keeps it on briefly after release.
				PowerManager.WakeLock wakeLock = this.wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
					PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, wakeLockTag);
				if (wakeLock != null)
				{
					// The lock is not reference counted, so one release frees it; the timed
					// acquire drops it after 122000 ms if stopRinging is never called.
					wakeLock.setReferenceCounted(false);
					wakeLock.acquire(122000);
				}
			}
		}
		
		private void releaseWakeLock()
		{
			PowerManager.WakeLock wakeLock = this.wakeLock;
			if (wakeLock != null)
			{
				// The timed acquire may already have released the lock, hence the isHeld check and
				// the ignored exception.
				if (wakeLock.isHeld())
				{
					try
					{
						wakeLock.release();
					}
					catch (RuntimeException ignore)
					{
					}
				}
				this.wakeLock = null;
			}
		}
		
		void playAlarm()
		{
			// The call listener is registered before the state changes, so a call that starts
			// ringing later still pauses the alarm.
			if (telephony != null)
			{
				callListener = new CallStateListener();
				telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
			
			previousState = state;
			// From state 2, ringing goes to 4 with everything started; while an incoming call
			// rings it goes to paused state 3 instead. Both paths schedule the dismiss message.
			if (state == 2)
			{
				if (telephony != null && telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING)
				{
					state = 3;
					scheduleRepeat();
				}
				else
				{
					state = 4;
					
					acquireWakeLock();
					
					showTimerActivity(0);
					
					if (prefs.isVibrate())
					{
						Vibrator vibrator = this.vibrator;
						if (vibrator != null)
							vibrator.vibrate(vibratePattern, 0);
					}
					if (soundEnabled)
					{
						MediaPlayer mediaPlayer = player;
						if (mediaPlayer != null)
					        mediaPlayer.start();
					}
					scheduleRepeat();
					eventBus.post(EventBus.TimerEvent.STATE_SHOW_RING_STOP_BTN, null, true);
				}
			}
			else if (state == 1)
			{
				if (telephony != null && telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING)
				{
					state = 5;
					scheduleRepeat();
				}
				else
				{
					state = 6;
					
					acquireWakeLock();
    				
					showTimerActivity(0);
		
		            if (prefs.isVibrate())
				    {
					    Vibrator vibrator = this.vibrator;
					    if (vibrator != null)
						    vibrator.vibrate(vibratePattern, 0);
				    }
				    scheduleRepeat();
				    eventBus.post(EventBus.TimerEvent.STATE_SHOW_RING_STOP_BTN, null, true);
				}
			}
		}
		
		void stopRinging()
		{
			removeMessages(133);
			
			previousState = state;
			state = 0;
			
			// telephony is cleared here, so this RingPlayer stops using it; a new RingPlayer is
			// built on each timer start.
			if (telephony != null && callListener != null)
			{
				telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
				callListener = null;
				telephony = null;
			}
		    if (vibrator != null)
			{
			    vibrator.cancel();
				vibrator = null;
			}
			if (player != null)
			{
				player.release();
				player = null;
			}
			releaseWakeLock();
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			// Any message dismisses the alarm through the controller.
			removeMessages(133);
			repository.onAlarmDismissed();
		}

		@Override
		public void onPrepared(MediaPlayer mp)
		{
			previousState = state;
			// 1 goes to 2, 5 goes to 3 and stays silent, and 6 goes to 4 and starts playback.
			switch (state)
			{
			case 1:
				state = 2;
				break;
			case 5:
				state = 3;
				break;
			case 6:
				state = 4;
				if (soundEnabled)
				{
					MediaPlayer mediaPlayer = player;
					if (mediaPlayer != null)
				        mediaPlayer.start();
				}
				break;
			}
		}
	}
}
