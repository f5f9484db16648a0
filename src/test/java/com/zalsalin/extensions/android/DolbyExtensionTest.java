/*
 * Drives the Dolby and OpenAL extension through its AIR functions on a Robolectric activity,
 * checking the status events it dispatches and what it logs under "OpenAL" and
 * "DolbyAudioProcessing". Each test gets a new context attached to a set-up activity, with a
 * listener that records each event as code, a space and level; the context is disposed afterwards.
 * The activity controller lets tests drive pause, resume, stop and destroy.
 */
package com.zalsalin.extensions.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.dalvara.plugins.android.dolby.AIRPluginAdapter;
import com.dalvara.plugins.android.dolby.MMGPlugin;
import com.torlabex.dgnotifyservice.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Dolby and OpenAL extension as AIR calls it, and the plugin's events. */
@RunWith(RobolectricTestRunner.class)
public class DolbyExtensionTest {

	private ActivityController<Activity> activity;
	private FREContext context;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup();
		context = new DolbyExtension().createContext("");
		context.attach(activity.get(), (code, level) -> events.add(code + " " + level));
	}

	@After
	public void tearDown() {
		context.dispose();
	}

	/**
	 * Converts each argument to an AIR value by its Java type, and anything that is not a String,
	 * Integer or Double is cast to Boolean: ("beep", 1, 2.5, -3, false) passes a string, an int, a
	 * double, an int and a boolean.
	 */
	private Object call(String function, Object... args) throws Exception {
		FREObject[] values = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			values[i] = a instanceof String ? FREObject.newObject((String) a)
					: a instanceof Integer ? FREObject.newObject((Integer) a)
					: a instanceof Double ? FREObject.newObject((Double) a) : FREObject.newObject((Boolean) a);
		}
		FREObject result = context.getFunctions().get(function).call(context, values);
		// A null result stays null; any other result is read as a string, such as an error
		// message.
		return result == null ? null : result.getAsString();
	}

	@Test
	public void initDolbyConnects() throws Exception {
		call("ffiInitDolby");
		// An event with an empty level is recorded with a trailing space, hence
		// "DOLBY_CLIENT_CONNECTED ".
		assertEquals("[DOLBY_CLIENT_CONNECTED ]", events.toString());
	}

	@Test
	public void setEnabledReportsAndDisablingStopsTheSound() throws Exception {
		call("ffiInitDolby");
		call("ffiInitAL");
		call("ffiSetEnabled", true);
		call("ffiPlaySound", "beep", 0, 0, 0, true);
		call("ffiSetEnabled", false);
		assertEquals("[DOLBY_CLIENT_CONNECTED , DOLBY_AUDIO_ENABLED , DOLBY_AUDIO_DISABLED ]", events.toString());
		// Disabling stops the looping sound, which is logged as "stop 'beep'".
		assertTrue(Host.logged("OpenAL").endsWith("stop 'beep'\n"));
	}

	@Test
	public void setProfileReportsItAndLogsAnInvalidOne() throws Exception {
		call("ffiInitDolby");
		call("ffiSetProfile", 2);
		call("ffiSetProfile", 9);
		// Profile 2 is reported with its number; profile 9 gives no event, only the
		// invalid-argument log.
		assertEquals("[DOLBY_CLIENT_CONNECTED , DOLBY_PROFILE_SELECTED 2]", events.toString());
		assertTrue(Host.logged(DolbyExtensionContext.TAG).contains("One of the passed arguments is invalid"));
	}

	@Test
	public void playSoundPlaysThePackagedSoundThere() throws Exception {
		call("ffiInitDolby");
		call("ffiSetEnabled", true);
		call("ffiInitAL");
		assertNull(call("ffiPlaySound", "beep", 1, 2.5, -3, false));
		// The log line gives the sound's size in bytes, the position as floats (so -3 shows as
		// -3.0), the gain, and "once" because loop is false.
		assertTrue(Host.logged("OpenAL").contains("play 'beep' (8864 bytes) at 1.0,2.5,-3.0 gain 9.6 once"));
	}

	@Test
	public void playSoundErrorsAndBadArguments() throws Exception {
		// The errors come in this order: no Dolby client, Dolby not enabled, OpenAL not set up,
		// and then a name with no packaged sound.
		assertEquals("Dolby not available.", call("ffiPlaySound", "beep", 0, 0, 0, false));
		call("ffiInitDolby");
		assertEquals("Dolby not enabled.", call("ffiPlaySound", "beep", 0, 0, 0, false));
		call("ffiSetEnabled", true);
		assertEquals("Call initAL() before playSound3D.", call("ffiPlaySound", "beep", 0, 0, 0, false));
		call("ffiInitAL");
		assertEquals("Sound not found in package.", call("ffiPlaySound", "nosuch", 0, 0, 0, false));
		// One argument, four arguments, or a string for x are each refused as an invalid sound id.
		assertEquals("Invalid sound id.", call("ffiPlaySound", 5));
		assertEquals("Invalid sound id.", call("ffiPlaySound", "beep", 0, 0, 0));
		assertEquals("Invalid sound id.", call("ffiPlaySound", "beep", "x", 0, 0, false));

		// A string profile and an int enabled flag return null and dispatch nothing, so only the
		// two earlier events are recorded.
		assertNull(call("ffiSetProfile", "two"));
		assertNull(call("ffiSetEnabled", 1));
		assertEquals("[DOLBY_CLIENT_CONNECTED , DOLBY_AUDIO_ENABLED ]", events.toString());
		// No sound was played, so nothing is logged under OpenAL.
		assertTrue(Host.logged("OpenAL").isEmpty());
	}

	@Test
	public void lifecycleReachesTheContext() throws Exception {
		call("ffiInitDolby");
		call("ffiSetEnabled", true);
		call("ffiInitAL");
		call("ffiPlaySound", "beep", 0, 0, 0, true);
		// Pausing stops the looping sound and suspends the Dolby session; resuming restarts the
		// session.
		activity.pause();
		assertTrue(Host.logged("OpenAL").endsWith("stop 'beep'\n"));
		assertTrue(Host.logged("DolbyAudioProcessing").endsWith("session suspended\n"));
		activity.resume();
		assertTrue(Host.logged("DolbyAudioProcessing").endsWith("session restarted\n"));
		// Destroying the activity releases OpenAL, so playSound needs initAL again.
		activity.pause().stop().destroy();
		assertTrue(Host.logged("OpenAL").endsWith("released\n"));
		assertEquals("Call initAL() before playSound3D.", call("ffiPlaySound", "beep", 0, 0, 0, false));
	}

	@Test
	public void clientDisconnectReconnectsAndDisposeReleasesBoth() throws Exception {
		call("ffiInitDolby");
		call("ffiInitAL");
		((DolbyExtensionContext) context).onClientDisconnected();
		// A disconnect dispatches DOLBY_CLIENT_DISCONNECTED and then connects again, and enabling
		// works on the new connection.
		assertEquals("[DOLBY_CLIENT_CONNECTED , DOLBY_CLIENT_DISCONNECTED , DOLBY_CLIENT_CONNECTED ]", events.toString());
		call("ffiSetEnabled", true);
		assertTrue(events.contains("DOLBY_AUDIO_ENABLED "));

		context.dispose();
		// Dispose logs "released" twice under DolbyAudioProcessing and once under OpenAL.
		assertTrue(Host.logged("DolbyAudioProcessing").endsWith("released\nreleased\n"));
		assertTrue(Host.logged("OpenAL").endsWith("released\n"));
		// A new context, so that tearDown disposes one that hasn't been disposed yet.
		context = new DolbyExtension().createContext("");
	}

	@Test
	public void pluginEventsReachAirAsStatusEvents() {
		MMGPlugin plugin = new MMGPlugin(activity.get(), new AIRPluginAdapter(context));
		plugin.dispatchEvent("READY");
		plugin.dispatchErrorEvent("FAILED", "no sound", -2);
		// An event without data arrives with an empty level; an error event's level is JSON
		// holding errorId and message.
		assertEquals("[READY , FAILED {\"errorId\":-2,\"message\":\"no sound\"}]", events.toString());
	}
}
