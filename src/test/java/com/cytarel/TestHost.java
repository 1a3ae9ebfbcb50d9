/*
 * Gives every test the same host: Robolectric's Geocoder is shadowed so each point has an address
 * built from its own coordinates, and a GPS position can be reported through the location manager.
 * freshProcess clears static singletons and the file provider's cache of roots so one test's
 * leftovers cannot reach the next. await and running let a test poll for work the app does on
 * background threads.
 */
package com.cytarel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import tw.renrelin.gcmmodule.gcm.GcmTool;
import tw.renrelin.gcmmodule.msg.MessageManager;
import tw.renrelin.gcmmodule.service.ForegroundService;

/** What the jobs' tests share about the host: a fresh process for each test, the geocoder, a GPS fix and waiting for the app's calls. */
public final class TestHost {

	/** The geocoder's back end: every point has an address naming its coordinates (Robolectric's own finds none). */
	@Implements(Geocoder.class)
	public static class AddressLookup {
		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder present, so code that checks for one goes on to look addresses
			// up.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.TRADITIONAL_CHINESE);
			// A single address line made from the numbers, such as 台北市中正區(25.0478,121.517) for
			// 25.0478, 121.517; max is ignored.
			a.setAddressLine(0, "台北市中正區(" + lat + "," + lng + ")");
			return Collections.singletonList(a);
		}
	}

	/**
	 * The app's singletons and FileProvider's cache of roots outlive a test in Robolectric's sandbox, and a request
	 * another test left unanswered would hold the permission queue: each test starts as a fresh process would.
	 */
	public static void freshProcess() {
		ReflectionHelpers.setStaticField(GcmTool.class, "instance", null);
		ReflectionHelpers.setStaticField(MessageManager.class, "instance", null);
		// The permission queue class is loaded by name; clearing its instance drops any request
		// still waiting.
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TestHost.class.getClassLoader(), "app.permission.PermissionQueue"), "instance", null);
		// Reset to false as in a new process.
		ReflectionHelpers.setStaticField(ForegroundService.class, "registering", false);
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	/** Runs the main looper until the app's background calls have answered (ten seconds at most); tells whether they did. */
	public static boolean await(BooleanSupplier done) {
		// At most 500 rounds of 20 ms, the ten seconds; the loop stops as soon as done holds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs what arrived during the last sleep, so the result reflects it.
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** Whether a worker thread the screen started is still alive (one left in its message loop never ends). */
	public static boolean running(Class<?> screen) {
		// A frame whose class starts with the screen's name and "$" belongs to a nested or
		// anonymous class of that screen, which is how a worker it started is found.
		return Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith(screen.getName() + "$")));
	}

	/** A GPS fix reported by the location manager, as the device would report it. */
	public static void fix(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		// Accuracy in metres, with time and elapsed realtime set to now, as a device's GPS
		// position carries them.
		loc.setAccuracy(30);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the position to the listeners the screens registered, then idles so what they
		// post runs before the caller's asserts.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
