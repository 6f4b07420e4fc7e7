package com.selnenia.documenthub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import standin.cloud.CloudServer;
import standin.device.StandInDevice;

/**
 * Starts the app the way Android does: Robolectric builds the Application the manifest names, and
 * the launcher activity is the one the manifest's MAIN/LAUNCHER filter names. The stand-in device
 * and the cloud stand-in run on 127.0.0.1 while it runs. A first start walks the licence (Agree)
 * and the login (the cloud stand-in's user), then the home screen is drawn to target/app-start.png
 * and its visible texts are printed.
 *
 * Run with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * (its name keeps it out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInDevice device = StandInDevice.start(null);
		CloudServer cloud = CloudServer.start(new Properties());
		// points the app's cloud settings at it
		cloud.install();
		try {
			Context app = RuntimeEnvironment.getApplication();
			System.out.println("application: " + app.getClass().getName());
			System.out.println("stand-in device parts: " + device.parts());
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class
					.forName(launch.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
			Activity home = controller.get();
			followFirstStart(home);
			show(home, new File("target/app-start.png"));
		} finally {
			cloud.close();
			device.close();
		}
	}

	/** The screens the launcher opens for a result on a first start, answered as a person would. */
	private static void followFirstStart(Activity home) throws Exception {
		ShadowActivity shadow = shadowOf(home);
		for (int step = 0; step < 5 && !home.isFinishing(); step++) {
			ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
			if (next == null) {
				return;
			}
			Intent intent = next.intent;
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			Activity screen = controller.get();
			System.out.println("screen: " + type.getSimpleName());
			answer(screen);
			long end = System.currentTimeMillis() + 20000;
			while (!screen.isFinishing() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			if (!screen.isFinishing()) {
				throw new AssertionError(type.getSimpleName() + " did not finish; it shows " + texts(screen));
			}
			ShadowActivity result = shadowOf(screen);
			System.out.println("  answered, result code " + result.getResultCode());
			shadow.receiveResult(intent, result.getResultCode(), result.getResultIntent());
			controller.pause().stop().destroy();
			ShadowLooper.idleMainLooper();
		}
	}

	private static void answer(Activity screen) {
		Button agree = button(screen, screen.getString(R.string.act_license_btn_accept));
		if (agree != null) {
			agree.performClick();
			return;
		}
		View email = screen.findViewById(R.id.act_login_edt_email);
		if (email != null) {
			((EditText) email).setText(System.getProperty("cloud.user", "user@example.com"));
			((EditText) screen.findViewById(R.id.act_login_edt_password))
					.setText(System.getProperty("cloud.password", "secret"));
			screen.findViewById(R.id.act_login_btn_signin).performClick();
		}
	}

	private static Button button(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
				return (Button) view;
			}
		}
		return null;
	}

	/** Draws the activity's window into a PNG and prints the texts a person sees on it. */
	static void show(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen " + activity.getClass().getSimpleName() + " drawn to " + png.getPath());
		for (String text : texts(activity)) {
			System.out.println("  | " + text);
		}
	}

	static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
