/*
 * Holds one lazily built instance; getInstance is synchronized so racing first calls create only
 * one, and the context is never kept.
 */
package com.stack.booklib2;

import android.content.Context;

/**
 * The one consent manager of the app.
 */
public class GoogleMobileAdsConsentManager {

	private static GoogleMobileAdsConsentManager instance;

	private GoogleMobileAdsConsentManager(Context context) {
	}

	public static synchronized GoogleMobileAdsConsentManager getInstance(Context context) {
		if (instance == null)
			instance = new GoogleMobileAdsConsentManager(context);
		return instance;
	}
}
