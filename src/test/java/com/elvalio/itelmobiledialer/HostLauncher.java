/*
 * A Robolectric test that launches the app from system properties and then drives it. It writes
 * the given preferences, sets up RootActivity, opens the requested activity on top, then
 * alternates taps or typing with run, which idles the main looper and creates any services and
 * activities the app started. front always tracks the newest activity. The final window, or a
 * dialog showing over it, is printed as text and saved as a PNG.
 */
package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of running the app (README): with the "MobileDialer" preferences of
 * -Dprefs="key=value,...", it starts the launcher, RootActivity, and opens on it the activity that
 * -Dstart names (relative to this package) with -Dextras="key=value,..."; it taps the views whose
 * text, tag or id name -Dclick lists (comma-separated; "name=text" types the text into that view), creates the services and opens the activities
 * the app starts, waits -Dwait seconds, then prints the texts the front window shows and saves a
 * picture of it as target/<activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostLauncher {
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * The activity whose window is searched for taps and captured at the end. It is replaced by
	 * each activity the app starts.
	 */
	private Activity front;

	@Test
	public void start() throws Exception {
		// Every preference is stored as a string, whatever type the app reads it as.
		SharedPreferences.Editor prefs = application.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit();
		for (String[] pair : pairs("prefs")) {
			prefs.putString(pair[0], pair[1]);
		}
		// commit writes synchronously, so the values exist before RootActivity is set up.
		prefs.commit();
		front = Robolectric.setupActivity(RootActivity.class);
		String name = System.getProperty("start", "dialer.RootActivity");
		// The name is relative to this package. For example, "dialer.RootActivity" resolves to the
		// launcher class itself.
		Class<?> type = Class.forName(getClass().getPackage().getName() + "." + name);
		// RootActivity is already set up, so only a different class is built on top of it, with
		// the extras as string values.
		if (type != RootActivity.class) {
			Intent intent = new Intent();
			for (String[] pair : pairs("extras")) {
				intent.putExtra(pair[0], pair[1]);
			}
			front = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
		}
		// One second of running lets startup work settle before the first tap.
		run(1);
		for (String click : System.getProperty("click", "").split(",")) {
			if (click.length() > 0) {
				// The limit of 2 keeps any '=' after the first as part of the typed text.
				String[] typed = click.split("=", 2);
				View view = find(front.getWindow().getDecorView(), typed[0]);
				System.out.println("== " + (typed.length > 1 ? "type into " : "tap ") + click + (view == null ? ": not shown" : ""));
				// Typing sets the text directly on the matched view. No key events are sent.
				if (view != null && typed.length > 1) {
					((TextView) view).setText(typed[1]);
				} else if (view != null) {
					view.performClick();
				}
				// Each tap or entry gets a second for what it starts.
				run(1);
			}
		}
		run(Double.parseDouble(System.getProperty("wait", "0")));
		View window = front.getWindow().getDecorView();
		// A dialog that is still showing is captured instead of the activity window.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			window = dialog.getWindow().getDecorView();
		}
		System.out.println("== " + front.getClass().getSimpleName() + " shows:");
		print(window);
		// The window must already be laid out: a zero width or height makes createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The file goes into "target" relative to the working directory, which must exist.
		File file = new File("target", front.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== picture: " + file.getAbsolutePath());
	}

	private static String[][] pairs(String property) {
		String[] items = System.getProperty(property, "").split(",");
		String[][] pairs = new String[items.length][];
		for (int i = 0; i < items.length; i++) {
			// An item without '=' becomes a pair of empty strings. An unset property therefore
			// yields one such pair, which is written as an empty key.
			pairs[i] = items[i].contains("=") ? items[i].split("=", 2) : new String[] { "", "" };
		}
		return pairs;
	}

	/** Lets the app run for the given seconds, doing what Android does with what it starts. */
	@SuppressWarnings("unchecked")
	private void run(double seconds) throws Exception {
		// Because this is a do-while, a wait of 0 still runs one full pass.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			ShadowLooper.idleMainLooper();
			Intent started;
			while ((started = shadowOf(application).getNextStartedService()) != null) {
				// Only onCreate runs for each started service. Its start command is not delivered.
				Robolectric.buildService((Class<Service>) Class.forName(started.getComponent().getClassName()), started).create();
			}
			while ((started = shadowOf(application).getNextStartedActivity()) != null) {
				// Intents without a component are skipped.
				if (started.getComponent() != null) {
					front = Robolectric.buildActivity((Class<Activity>) Class.forName(started.getComponent().getClassName()), started)
							.setup().get();
				}
			}
			// The pause gives background threads time to post work for the next idle.
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	private View find(View view, String click) {
		// A resource name is looked up only for ids with a nonzero package byte. Ids from
		// View.generateViewId lie below that range and have no entry name.
		String id = view.getId() != View.NO_ID && (view.getId() >>> 24) != 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		// Search is depth-first and returns the first shown view whose id name, tag or text
		// matches. EditTexts are not matched by text, so typed values cannot be mistaken for
		// labels.
		if (view.isShown() && (click.equals(id) || click.equals(view.getTag())
				|| view instanceof TextView && !(view instanceof EditText) && click.contentEquals(((TextView) view).getText()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), click);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void print(View view) {
		// A view that is not VISIBLE hides its whole subtree, INVISIBLE as well as GONE.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
