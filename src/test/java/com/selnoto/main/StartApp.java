package com.selnoto.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README): not part of the test run. Launches MainActivity as the launcher
 * does (with -Dgame=<rom>, with the GAMEPATH extra as a home-screen shortcut does), grants the
 * permissions it asks for as a user would, opens the activity it starts, and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		String game = System.getProperty("game");
		if (game != null && !game.isEmpty())
			intent.putExtra("GAMEPATH", new File(game).getAbsolutePath());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		grantPermissions(main);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Activity front = main;
		Intent started;
		do
			started = shadowOf(main).getNextStartedActivity();
		while (started != null && started.getComponent() == null);
		if (started != null)
		{
			front = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
			System.out.println("Started: " + started.getComponent().getClassName() + " " + started.getExtras());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		System.out.println("Activity in front: " + front.getClass().getName());
		System.out.println("Screen shows: " + texts(front.getWindow().getDecorView(), new ArrayList<String>()));
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				System.out.println((d == ShadowDialog.getLatestDialog() ? "Dialog on top: " : "Dialog: ")
						+ texts(d.getWindow().getDecorView(), new ArrayList<String>()));
	}

	/** Answers each permission request of the activity with a grant, as a user tapping Allow. */
	static void grantPermissions(Activity activity)
	{
		ShadowActivity.PermissionsRequest handled = null, request;
		while ((request = shadowOf(activity).getLastRequestedPermission()) != null && request != handled)
		{
			handled = request;
			System.out.println("Granted: " + Arrays.toString(request.requestedPermissions));
			answerPermissions(activity, request, true);
		}
	}

	/** Delivers the answer to a permission request the way the system does. */
	static void answerPermissions(Activity activity, ShadowActivity.PermissionsRequest request, boolean grant)
	{
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant)
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
				ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
				ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
				ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
				ReflectionHelpers.ClassParameter.from(Intent.class, data),
				ReflectionHelpers.ClassParameter.from(String.class, "permission answer"));
	}

	static List<String> texts(View view, List<String> out)
	{
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
