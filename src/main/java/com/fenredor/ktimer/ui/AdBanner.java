package com.fenredor.ktimer.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fenredor.ktimer.AppSettings;

final class AdBanner {
	private static final String emptyTag = null;
	private static final String[] testDeviceIds = new String[] {
			AdRequest.DEVICE_ID_EMULATOR,
			"AD1609D455DF13962376CAA9AA7B5907",
			"F978782C947D39470619A2DB5A82A0AD",
			"DC1EF908208B52A91745F85D9F8D9CA9",

			"1D7AF2B7298D6D738A84118DF5A18328",
			"72DCF66A5633157FF3C23299782755A8",
			"DDF14C54946965D4C915DA6178DE3323"
	};

	private AdView adView;

	/**
	 * creates and initializes an admob add configured thru the given parameters.
	 * encapsulates the messy ads-sdk code and allows replacing later.
	 *
	 * @param adSize the size constants of the add
	 * @param container the adds container
	 * @param context a valid context to the app
	 * @param adUnitId the id of the ad to post
	 */
	AdBanner (String adSize, FrameLayout container, Context context, String adUnitId) {
		// The request is built before the argument checks, so it is created even when no ad view
		// follows.
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		// A missing size or container, or a size name not listed in toAdSize, leaves adView null;
		// resume, pause and destroy then do nothing.
		if (adSize == null || container == null) { return; }

		// determine the size type

		AdSize adSizeType = toAdSize(adSize);
		if (adSizeType == null) { return; }

		// create a new admob view

		adView = new AdView(context);
		adView.setAdUnitId(adUnitId);
		adView.setAdSize(adSizeType);

		// attach the view

		container.addView(adView);
		adView.loadAd(adRequest);
	}



	/**
	 * Only the four listed names are known; any other string returns null and no ad is shown.
	 */
	private static AdSize toAdSize (String adSize) {
		if ("BANNER".equals(adSize))
			return AdSize.BANNER;

		if ("SMART_BANNER".equals(adSize))
			return AdSize.SMART_BANNER;

		if ("IAB_BANNER".equals(adSize))
			return AdSize.IAB_BANNER;

		if ("IAB_LEADERBOARD".equals(adSize))
			return AdSize.IAB_LEADERBOARD;

		return null;
	}


	static boolean shouldShowAd (AppSettings settings) {
		if (settings == null) {
			return false;
		}

		// show ads only after enough launches and 91 days of use ..

		int minimumExecutions = 8;
		// 91 days in milliseconds: 91 * 24 * 60 * 60 * 1000 = 7,862,400,000.
		long minimumAge = 7862400000L;

		if (settings.getCounter() < minimumExecutions) {
			return false;
		}

		// Exactly 91 days still counts as too early; ads need a time strictly past the threshold.
		if (System.currentTimeMillis() - settings.getFirstUseTime() <= minimumAge) {
			return false;
		}

		return true;
	}

	void resume() {
		if (adView != null)
			adView.resume();
	}

	void pause() {
		if (adView != null)
			adView.pause();
	}

	void destroy() {
		if (adView != null) {
			adView.destroy();
			// Cleared after destroy so later lifecycle calls cannot reach the destroyed view.
			adView = null;
		}
	}
}
