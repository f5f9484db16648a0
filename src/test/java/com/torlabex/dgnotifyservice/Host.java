/*
 * Drives the poll extension by hand under Robolectric. run() builds MainActivity, or with -Dext a
 * plain activity plus the named FREExtension's context, then performs each step of -Dsteps,
 * calling report() before the first step and after every step. report() plays Android's part by
 * running started services and creating started activities until nothing more starts. It then
 * prints only what changed, using the toasts and alarms counts and the notifications list.
 * runStartedServices and logged are static, so PollServiceTest and DolbyExtensionTest use them
 * too.
 */
package com.torlabex.dgnotifyservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the hosts' part under Robolectric, Android's and, with -Dext=<FREExtension class>,
 * AIR's. Run alone: mvn -q test -Dtest=Host -Dsteps="step; step" [-Dext=...]
 * Steps: <function> <args...>, click <button text>, pause, resume, destroy, alarm, tap, boot.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	private Application app;
	private ActivityController<? extends Activity> controller;
	/**
	 * Both stay null unless -Dext names an extension; step() then treats any unknown word as a
	 * function of this context.
	 */
	private FREExtension extension;
	private FREContext context;
	/**
	 * Counts printed by the last report, so a report prints only changes.
	 */
	private int toasts, alarms;
	/**
	 * Notifications already printed, in the order they appeared; the tap step uses the last one.
	 */
	private final List<Notification> notifications = new ArrayList<Notification>();

	@Test
	public void run() throws Exception {
		// Sends Android log lines to standard output, mixed in with the [Host] lines.
		ShadowLog.stream = System.out;
		app = RuntimeEnvironment.getApplication();
		String ext = System.getProperty("ext", "");
		if (ext.isEmpty()) {
			controller = Robolectric.buildActivity(MainActivity.class).setup();
		} else {
			controller = Robolectric.buildActivity(Activity.class).setup();
			extension = (FREExtension) Class.forName(ext).getDeclaredConstructor().newInstance();
			extension.initialize();
			context = extension.createContext("");
			// Status events the context dispatches are printed as they come, code first and then
			// level.
			context.attach(controller.get(), (code, level) -> say("status event: " + code + " " + level));
		}
		// This first report shows what creating the activity already started.
		report();
		// Steps are split on ';' and trimmed, and blank ones are skipped: "-Dsteps=pause; alarm"
		// runs pause and then alarm, while an unset property gives one empty step that does
		// nothing.
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.isBlank()) {
				say("> " + step.trim());
				step(step.trim().split("\\s+"));
				report();
			}
		}
		if (context != null) {
			context.dispose();
			extension.dispose();
		}
	}

	private void step(String[] words) throws Exception {
		ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		switch (words[0]) {
			case "click":
				// Button text may hold spaces, so "click toggle service" joins the words after
				// click back into "toggle service"; the first view with that text is clicked.
				String text = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
				ArrayList<View> found = new ArrayList<View>();
				controller.get().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
				found.get(0).performClick();
				break;
			case "pause":
				controller.pause();
				break;
			case "resume":
				controller.resume();
				break;
			case "destroy":
				controller.destroy();
				break;
			case "alarm":
				// Fires only alarms that are due by the current wall-clock time; later ones stay
				// scheduled.
				for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
					if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
						alarmManager.fireAlarm(alarm);
					}
				}
				break;
			case "tap":
				// "Newest" follows report order; this fails if no notification has been printed
				// yet.
				Notification newest = notifications.get(notifications.size() - 1);
				newest.contentIntent.send();
				break;
			case "boot":
				app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
				break;
			default:
				// Any other word names a function of the context; without an extension, every such
				// word prints "no such step".
				FREFunction function = context == null ? null : context.getFunctions().get(words[0]);
				if (function == null) {
					say("no such step: " + words[0]);
					return;
				}
				FREObject[] args = new FREObject[words.length - 1];
				for (int i = 1; i < words.length; i++) {
					args[i - 1] = value(words[i]);
				}
				say("result: " + function.call(context, args));
		}
	}

	/**
	 * Turns a step word into an AIR value: "-3" becomes an int, "2.5" or ".5" a double, "true" or
	 * "false" a boolean, and anything else, such as "1." or "chanX", a string.
	 */
	private static FREObject value(String word) throws Exception {
		if (word.matches("-?\\d+")) return FREObject.newObject(Integer.parseInt(word));
		if (word.matches("-?\\d*\\.\\d+")) return FREObject.newObject(Double.parseDouble(word));
		if (word.equals("true") || word.equals("false")) return FREObject.newObject(Boolean.parseBoolean(word));
		return FREObject.newObject(word);
	}

	/** Runs what was started, as Android would, and prints what came back. */
	private void report() throws Exception {
		// Repeats while a pass ran a service or created an activity, since either may start the
		// other; activities with no component, such as a view intent, are printed but not created.
		boolean more = true;
		while (more) {
			more = false;
			for (Intent service : runStartedServices(app)) {
				say("service run: " + extras(service));
				more = true;
			}
			Intent started;
			while ((started = shadowOf(app).getNextStartedActivity()) != null) {
				say("activity started: " + (started.getAction() == null ? "" : started.getAction() + " ") + started.toUri(0));
				if (started.getComponent() != null) {
					Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).create();
					more = true;
				}
			}
		}
		// Only the latest toast's text is printed, even if several were shown since the last
		// report.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			say("toast: " + ShadowToast.getTextOfLatestToast());
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (!notifications.contains(n)) {
				notifications.add(n);
				say("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		int scheduled = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
		if (scheduled != alarms) {
			say("alarms set: " + (alarms = scheduled));
		}
	}

	/** Runs the services that were started, as Android would: the poll service's worker handles each intent. */
	static List<Intent> runStartedServices(Application app) {
		// Idles the main looper first, so that work posted there can start its services before the
		// queue is drained.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> run = new ArrayList<Intent>();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			// Every started intent goes to a new DGPollService, run on this thread through create,
			// onHandleIntent and onDestroy, so its work is finished when this returns; intents it
			// starts join the same loop.
			DGPollService dgPollService = Robolectric.buildService(DGPollService.class, service).create().get();
			dgPollService.onHandleIntent(service);
			dgPollService.onDestroy();
			run.add(service);
		}
		return run;
	}

	/** What Android logged under the tag, a line each. */
	public static String logged(String tag) {
		// Each message ends with a newline, so callers check the last one with endsWith("...\n").
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			all.append(item.msg).append('\n');
		}
		return all.toString();
	}

	private static String extras(Intent intent) {
		Bundle extras = intent.getExtras();
		List<String> out = new ArrayList<String>();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				// Int arrays, such as resourceArray, are printed by their content rather than by
				// array identity.
				out.add(key + "=" + (value instanceof int[] ? Arrays.toString((int[]) value) : value));
			}
		}
		return out.toString();
	}

	private static void say(String line) {
		System.out.println("[Host] " + line);
	}
}
