/*
 * Tests the poll extension end to end under Robolectric against StubServer on StubServer.PORT:
 * through the AIR functions, the test screen's buttons, alarms fired from the shadow alarm
 * manager, notification taps and the boot broadcast. Tests set a device's DSO with PUT
 * /dso?d=<fudi>, queue a notification for a channel with POST /notification?p=<channel>, and read
 * the tracked events, one JSON line each, with GET /event. Services started by any step run on the
 * test thread through Host.runStartedServices. Events are read through events(), which waits until
 * the single event thread has sent everything tracked before it.
 */
package com.torlabex.dgnotifyservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.HttpServer;
import com.sysafen.dsoNotify.DeviceSharedObject;
import com.sysafen.fudiDGPoll.utils.Fudi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The poll service, through AIR, the test screen, the alarm, the tap and the boot, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PollServiceTest {

	/**
	 * Two channel names; a device opts a channel in with the DSO key "notify" plus the name.
	 */
	private static final String A = "com.torlabex.somegame3.channelA";
	private static final String B = "com.torlabex.somegame3.channelB";

	private HttpServer server;
	private Application app;
	private ShadowAlarmManager alarms;
	/**
	 * The id Fudi derives for Robolectric's device, passed as d when the tests set a DSO.
	 */
	private String fudi;

	@Before
	public void setUp() throws Exception {
		// A new server for each test, stopped in tearDown.
		server = StubServer.start(StubServer.PORT);
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		fudi = Fudi.get(app);
	}

	@After
	public void tearDown() throws Exception {
		// Waiting for the events first lets posts still queued on the shared event thread reach
		// this test's server instead of arriving after it stops.
		events();
		server.stop(0);
	}

	/**
	 * Sends a body only when one is given and returns the response body as UTF-8;
	 * HttpURLConnection throws on an error status, which fails the test.
	 */
	private static String http(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The events the server got. Events go out one after another: once a last one of the test's own is in,
	 * every earlier one is too.
	 */
	private static List<String> events() throws Exception {
		// nanoTime makes the marker unique per call, so a marker left by an earlier call can't end
		// this wait.
		String mark = "flush" + System.nanoTime();
		// The marker is queued behind every event tracked so far, with type -1 and the marker as
		// its fudi.
		DeviceSharedObject.trackEvent(-1, mark, "");
		// Checks at once, then every 50 ms up to 100 times, about five seconds, before failing.
		for (int i = 0; i < 100; i++, Thread.sleep(50)) {
			String all = http("GET", "/event", null);
			if (all.contains("\"fudi\":\"" + mark + "\"")) {
				List<String> lines = new ArrayList<String>(Arrays.asList(all.split("\n")));
				// All markers are dropped, this call's and earlier ones', so indices count only
				// the events sent by the code under test.
				lines.removeIf(line -> line.contains("\"fudi\":\"flush"));
				return lines;
			}
		}
		throw new AssertionError("events not flushed");
	}

	private void optIn(String channel, boolean on) throws Exception {
		// Sets notify<channel> to the string "true" or "false", e.g.
		// {"notifycom.torlabex.somegame3.channelA":"true"}.
		http("PUT", "/dso?d=" + fudi, "{\"notify" + channel + "\":\"" + on + "\"}");
	}

	private FREObject call(String function, FREObject... args) throws Exception {
		// A new context on a new activity for each call, with no status listener.
		FREContext context = new DGNotifyANE().createContext("");
		context.attach(Robolectric.buildActivity(Activity.class).setup().get(), null);
		return context.getFunctions().get(function).call(context, args);
	}

	private void fireAlarm() {
		// Fires the next scheduled alarm and runs the services it started, so the poll is done
		// before the test checks its results.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Host.runStartedServices(app);
	}

	private List<Notification> shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void initExtensionLogsAndReturnsNull() throws Exception {
		assertNull(call("initExtension"));
		assertTrue(Host.logged(initExtension.TAG).contains("Extension Init"));
	}

	@Test
	public void checkPollServiceStoresTheAlarmAndSetsItOnce() throws Exception {
		// Channel and store name are passed as strings; the call returns null and sends a type 0
		// event, then a type 3 event whose params are ["new"].
		assertNull(call("checkPollService", FREObject.newObject("chanX"), FREObject.newObject("googleplay")));
		List<String> events = events();
		assertTrue(events.get(0).startsWith("{\"type\":0,"));
		assertTrue(events.get(1).startsWith("{\"type\":3,") && events.get(1).endsWith("[\"new\"]}"));
		// The service started by the call carries the channel as its "channel" extra.
		Intent create = Host.runStartedServices(app).get(0);
		assertEquals("chanX", create.getStringExtra("channel"));
		assertEquals(1, new DGPollServiceDatabaseHelper(app).queryAlarms().getCount());
		// The alarm's saved intent holds the resource ids the function passed, in resourceArray;
		// three positions are checked against the packaged resources.
		int[] resources = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntArrayExtra("resourceArray");
		assertEquals(R.layout.custom_notification, resources[0]);
		assertEquals(R.drawable.dragon_large, resources[6]);
		assertEquals(R.id.notification_image, resources[9]);

		// A second call for the same channel: its events follow the first two, the one at index 3
		// ends with ["already set"], and the alarm count stays 1.
		call("checkPollService", FREObject.newObject("chanX"), FREObject.newObject("googleplay"));
		assertTrue(events().get(3).endsWith("[\"already set\"]}"));
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void checkPollServiceWithoutItsArgumentsDoesNothing() throws Exception {
		// Too few arguments, an int channel or a boolean store each make the function return null:
		// no event, no service and no alarm follow.
		assertNull(call("checkPollService"));
		assertNull(call("checkPollService", FREObject.newObject("chanX")));
		assertNull(call("checkPollService", FREObject.newObject(3), FREObject.newObject("googleplay")));
		assertNull(call("checkPollService", FREObject.newObject("chanX"), FREObject.newObject(true)));
		assertTrue(events().isEmpty());
		assertTrue(Host.runStartedServices(app).isEmpty());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void testScreenStartsBothChannelsAndDeleteClearsThem() {
		// The screen's first button starts channel A and the second starts channel B, each
		// confirmed by a toast.
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		screen.findViewById(R.color.common_signin_btn_dark_text_default).performClick();
		assertEquals("toggle service", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.color.common_signin_btn_dark_text_pressed).performClick();
		assertEquals("toggle service2", ShadowToast.getTextOfLatestToast());
		List<Intent> run = Host.runStartedServices(app);
		assertEquals(A, run.get(0).getStringExtra("channel"));
		assertEquals(B, run.get(1).getStringExtra("channel"));
		// Each channel gets its own stored row, while only one alarm is scheduled for both.
		assertEquals(2, new DGPollServiceDatabaseHelper(app).queryAlarms().getCount());
		assertEquals(1, alarms.getScheduledAlarms().size());

		// The third button deletes the alarms: once its service runs, the rows and the scheduled
		// alarm are gone.
		screen.findViewById(R.color.common_signin_btn_dark_text_disabled).performClick();
		assertEquals("delete alarms", ShadowToast.getTextOfLatestToast());
		Host.runStartedServices(app);
		assertEquals(0, new DGPollServiceDatabaseHelper(app).queryAlarms().getCount());
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// After the delete, starting channel A schedules an alarm again.
		screen.findViewById(R.color.common_signin_btn_dark_text_default).performClick();
		Host.runStartedServices(app);
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void alarmPollsTheOptedInChannelsAndTheTapOpensTheUri() throws Exception {
		// Only the small icon position is set; the other positions stay 0.
		int[] resources = new int[10];
		resources[DGPollService.RESOURCE_SMALL_ICON_DG] = R.drawable.dg_small;
		DGPollService.checkPollService(app, A, "googleplay", resources);
		DGPollService.checkPollService(app, B, "googleplay", resources);
		Host.runStartedServices(app);
		// A is opted in with the string "true" and B with the JSON boolean true; the poll event
		// shows that both count as opted in.
		http("PUT", "/dso?d=" + fudi, "{\"notify" + A + "\":\"true\",\"notify" + B + "\":true}");
		// One notification, id n1, queued for B only.
		http("POST", "/notification?p=" + B, "{\"_id\":\"n1\",\"title\":\"Hi\",\"message\":\"Go\",\"uri\":\"https://example.com/x\"}");
		fireAlarm();
		Notification n = shown().get(0);
		assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Go", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		List<String> events = events();
		// The poll's params list the opted-in channels joined by commas, then the opted-out ones,
		// then the verdict: here ["B,A","","optin"], while alarmBranches, with only A opted out,
		// gets ["","A,","optout"].
		assertTrue(events.get(2).endsWith("[\"" + B + "," + A + "\",\"\",\"optin\"]}"));
		// The poll's event is followed by a type 7 event and then a type 8 event.
		assertTrue(events.get(3).startsWith("{\"type\":7,") && events.get(4).startsWith("{\"type\":8,"));
		// a payload that names no icon gets the small dg icon
		assertEquals(R.drawable.dg_small, n.icon);

		// a later notification leaves the tap of this one as it was
		http("POST", "/notification?p=" + A, "{\"_id\":\"n2\",\"title\":\"Yo\",\"message\":\"Come\",\"uri\":\"https://example.com/y\"}");
		fireAlarm();
		assertEquals(2, shown().size());
		// Taps the first notification; idling the main looper delivers the pending intent's start.
		n.contentIntent.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent handler = shadowOf(app).getNextStartedActivity();
		// Robolectric only records started activities, so the handler is built from the recorded
		// intent; the activity it starts next is the browser view of n1's uri.
		Robolectric.buildActivity(DGNotificationHandler.class, handler).create();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/x", view.getDataString());
		assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
		String tapped = last();
		// The tap sends a type 6 event naming n1.
		assertTrue(tapped.startsWith("{\"type\":6,") && tapped.contains("\"n1\""));
	}

	@Test
	public void alarmBranches() throws Exception {
		DGPollService.checkPollServiceNative(app, A, "googleplay", new int[10]);
		Host.runStartedServices(app);
		// Setting the alarm up sends an event ending with ["new"].
		assertTrue(last().endsWith("[\"new\"]}"));

		// nothing queued: the server answers false and nothing is shown
		optIn(A, true);
		// With nothing queued for A, the poll still sends its optin event.
		fireAlarm();
		assertTrue(last().endsWith("\"optin\"]}"));
		assertTrue(shown().isEmpty());

		// the channel opted out: no poll, the queued notification stays
		optIn(A, false);
		// A payload with intent 1 and no ean, queued while A is opted out; it stays queued through
		// this alarm and is the one received at the next alarm.
		http("POST", "/notification?p=" + A, "{\"title\":\"T\",\"message\":\"M\",\"intent\":1}");
		fireAlarm();
		assertTrue(last().endsWith("[\"\",\"" + A + ",\",\"optout\"]}"));

		// a Nook intent without an ean: received, not shown
		optIn(A, true);
		// After A opts back in, the payload queued above is received, giving a type 7 event, but
		// since it has no ean nothing is shown.
		fireAlarm();
		assertTrue(last().startsWith("{\"type\":7,"));
		assertTrue(shown().isEmpty());

		// an answer that is no JSON
		http("POST", "/notification?p=" + A, "not json");
		// An answer that doesn't parse gives a type 4 event naming DGNotificationBuilder.
		fireAlarm();
		assertTrue(last().startsWith("{\"type\":4,") && last().contains("DGNotificationBuilder"));

		// a DSO that can't be read
		http("PUT", "/dso?d=" + fudi, "garbage");
		// A DSO body that doesn't parse gives a type 4 event with "Failed to obtain DSO from
		// server".
		fireAlarm();
		assertTrue(last().startsWith("{\"type\":4,") && last().contains("Failed to obtain DSO from server"));

		// the servers down
		server.stop(0);
		fireAlarm();
		// The server is restarted before checking, because last() and tearDown need it; the
		// failure is read from the log, since no event could reach the server while it was down.
		server = StubServer.start(StubServer.PORT);
		assertTrue(Host.logged(DGPollService.TAG).endsWith("Failed to obtain DSO from server\n"));
		assertTrue(shown().isEmpty());
	}

	private static String last() throws Exception {
		List<String> events = events();
		// The newest event after flushing; fails if there is none.
		return events.get(events.size() - 1);
	}

	@Test
	public void tapBranches() throws Exception {
		// One intent is shared by every case: putExtra changes it in place, so the second create
		// still carries the ean payload, and the third create replaces that payload.
		Intent tap = new Intent(app, DGNotificationHandler.class).putExtra("fudi", fudi).putExtra("channel", A);
		Robolectric.buildActivity(DGNotificationHandler.class,
				tap.putExtra("jsonPayload", "{\"_id\":\"n2\",\"intent\":1,\"ean\":\"9781\"}")).create();
		Intent shop = shadowOf(app).getNextStartedActivity();
		// Intent 1 with an ean opens the store's details action with that ean.
		assertEquals("com.bn.sdk.shop.details", shop.getAction());
		assertEquals("9781", shop.getStringExtra("product_details_ean"));

		// no store app on the device: the handler still finishes
		shadowOf(app).checkActivities(true);
		// checkActivities(true) makes starting an activity that nothing resolves throw, as on a
		// device without the store app; the handler still finishes.
		assertTrue(Robolectric.buildActivity(DGNotificationHandler.class, tap).create().get().isFinishing());

		Robolectric.buildActivity(DGNotificationHandler.class, tap.putExtra("jsonPayload", "{\"uri\":\"market://x\"}")).create();
		// A market uri is refused: no activity starts, and the uri is logged as invalid.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(Host.logged(DGNotificationHandler.TAG).contains("Invalid notification uri: market://x"));
		// Three events reach the server over the three taps.
		assertEquals(3, events().size());
	}

	@Test
	public void bootSetsTheAlarmAgainWithTheStoredResources() throws Exception {
		// Ten distinct values, so the array restored after boot can be compared element by
		// element.
		int[] resources = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		DGPollService.checkPollServiceNative(app, A, "googleplay", resources);
		Host.runStartedServices(app);
		PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
		// Both the alarm and its pending intent are cancelled, so any alarm found after boot must
		// have been set again.
		alarm.cancel();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(alarms.peekNextScheduledAlarm());
		Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		// The restored alarm carries the same resources and the alarm intent type.
		assertTrue(Arrays.equals(resources, fired.getIntArrayExtra("resourceArray")));
		assertEquals(DGPollService.SERVICE_INTENT_TYPE_ALARM, fired.getStringExtra("serviceIntentType"));
		List<String> events = events();
		// Index 1 is boot's type 1 event, and index 2 ends with ["new"].
		assertTrue(events.get(1).startsWith("{\"type\":1,"));
		assertTrue(events.get(2).endsWith("[\"new\"]}"));
	}

	@Test
	public void fudiIsTheDevicesIdWithItsTypeFirst() {
		// Robolectric's device has no android id, serial or phone id: its MAC 02:00:00:00:00:00 gives the id
		assertEquals("y", Fudi.getType(app));
		// The id is the type "y" followed by the name-based UUID of the MAC string's bytes.
		assertEquals("y" + java.util.UUID.nameUUIDFromBytes("02:00:00:00:00:00".getBytes()), Fudi.get(app));
	}
}
