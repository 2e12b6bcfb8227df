/*
 * Android application class that records the application context at process start and initializes
 * the app-wide services in a fixed order. It then serves as a static holder for UI state shared
 * across screens. Activities push their state in through setCurrentActivity and setDisplay, and
 * UiUtils reads the current activity back. onCreate must run before any static getter is used:
 * until then getAppContext returns null and the getters that dereference the context throw. The
 * two identity getters supply the package name and a hex digest of the signing certificate.
 */
package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.security.MessageDigest;

import unnamed.ActivationUtils;
import unnamed.AppIdentityProvider;
import unnamed.AppBiometricManager;
import unnamed.DpPlusProfileSource;
import unnamed.FileDataStore;
import unnamed.HttpTransport;
import unnamed.GeolocationManager;
import unnamed.KeyModulusProvider;
import unnamed.OsVersionProvider;
import unnamed.RootDetector;
import unnamed.SecureStore;

/**
 * The application: creates the app's singletons at start and holds the process-wide UI state
 * (context, current activity, display).
 */
public class DPMobileApplication extends Application {
	private static Context appContext;
	private static Activity currentActivity;
	private static Display display;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because FileDataStore, GeolocationManager and SecureStore receive it, and
		// every static getter below depends on it.
		appContext = getApplicationContext();
		OsVersionProvider.initialize();
		HttpTransport.initialize();
		FileDataStore.initialize(appContext);
		DpPlusProfileSource.initialize();
		GeolocationManager.initialize(appContext);
		AppIdentityProvider.initialize();
		RootDetector.initialize();
		AppBiometricManager.initialize();
		SecureStore.initialize(appContext);
		KeyModulusProvider.initialize();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static AssetManager getAssetManager() {
		return appContext.getAssets();
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public static void setDisplay(Display value) {
		display = value;
	}

	/**
	 * @return the density of the display set by the activity, else of the app's resources
	 */
	@SuppressWarnings("deprecation")
	public static int getDensityDpi() {
		// A display set by the activity is read on each call; before any setDisplay the metrics of
		// the app's resources are used instead.
		DisplayMetrics metrics = new DisplayMetrics();
		if (display != null) {
			display.getMetrics(metrics);
		} else {
			metrics = appContext.getResources().getDisplayMetrics();
		}
		return metrics.densityDpi;
	}

	/**
	 * @return the package name: the first part of the app's identity
	 */
	public static String getIdentityPrefix() {
		return appContext.getPackageName();
	}

	/**
	 * @return the SHA-256 (hex) of the app's signing certificate, "" when the package reports none
	 */
	@SuppressWarnings("deprecation")
	public static String getIdentitySuffix() {
		try {
			// Only the first signature is hashed. A package-manager or digest failure surfaces as
			// IllegalStateException, not as an empty suffix.
			Signature[] signatures = appContext.getPackageManager()
					.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) {
				return "";
			}
			return ActivationUtils.bytesToHex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read the app signature.", e);
		}
	}
}
