/*
 * Keeps the app-wide shared objects and builds each one lazily on first request. EventBus,
 * TimerController and AppSettings are held only through SoftReferences, so each is rebuilt once
 * its reference has been cleared. Analytics is held strongly, and every controller is built with
 * that same Analytics. When memory runs low, the typeface cache is cleared.
 */
package com.fenredor.ktimer;

import android.annotation.SuppressLint;
import android.app.Application;

import com.fenredor.base.TypefaceCache;

import java.lang.ref.SoftReference;

public class KTimerApp extends Application
{
	/**
	 * decodeName passes these characters through TimerController.transformChars and builds a new
	 * String on each call.
	 */
	private static final char encodedName[] = { 0x0072, 0x00f2, 0x00e1, 0x00f2, 0x00b6, 0x00b6, 0x00e1, 0x00b6, 0x00f7, 0x0032,
		0x00e1, 0x00e4, 0x00e6, 0x00a6, 0x0026, 0x00e4, 0x00a7, 0x00a4, 0x0026, 0x00e6, 0x00a6, 0x00a6, 0x00e4, 0x0066, 0x00e4, 0x0026, 0x00e7, 0x0061 };
	
	private Analytics analytics;
	private SoftReference<TimerController> repository;
	private SoftReference<EventBus> eventBus;
	private SoftReference<AppSettings> prefs;
	
	/**
	 * Classes are loaded by name, and any Throwable is swallowed, so a failed load does not stop
	 * the Application from being created.
	 */
	public KTimerApp()
	{
		// Preload classes
		try { Class.forName("android.os.AsyncTask"); } catch (Throwable ignore) {}
		
		try { Class.forName("com.fenredor.ktimer.db.a$a"); } catch (Throwable ignore) {}
	}
	
	/**
	 * The same bus is returned while something holds it strongly; once the soft reference is
	 * cleared, a new empty bus is made, and listeners on the old bus do not receive posts to the
	 * new one.
	 */
	public EventBus getEventBus()
	{
		EventBus bus = null;
		if (eventBus != null)
			bus = eventBus.get();
		if (bus == null)
		{
			bus = new EventBus();
			eventBus = new SoftReference<EventBus>(bus);
		}
		return bus;
	}
	
	public Analytics getAnalytics()
	{
		if (analytics == null)
		    analytics = new Analytics(getApplicationContext());
		return analytics;
	}
	
	/**
	 * KTimerSvc keeps the result in a field, which keeps this soft reference alive while the
	 * service runs.
	 */
	public TimerController getRepository()
	{
		TimerController controller = null;
		if (repository != null)
			controller = repository.get();
		if (controller == null)
		{
			Analytics analytics = getAnalytics();
			controller = new TimerController(this, analytics);
			repository = new SoftReference<TimerController>(controller);
		}
		return controller;
	}
	
	public AppSettings getPrefs()
	{
		AppSettings settings = null;
		if (prefs != null)
			settings = prefs.get();
		if (settings == null)
		{
			settings = new AppSettings(this);
			prefs = new SoftReference<AppSettings>(settings);
		}
		return settings;
	}
	
	public String decodeName()
	{
		return new String(getRepository().transformChars(encodedName));
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		TypefaceCache.clearCache();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		
		// Levels from TRIM_MEMORY_BACKGROUND upward (background, moderate, complete) clear the
		// cache; lower levels leave it alone.
		if (level >= TRIM_MEMORY_BACKGROUND)
		{
			TypefaceCache.clearCache();
		}
	}
}
