/*
 * Native-extension context that gives the calling app five functions: turning audio processing on
 * and off, choosing its profile, and playing one positioned OpenAL sound at a time.
 * Processing-service callbacks set the connected flag and forward status events to the caller.
 * Activity lifecycle callbacks suspend or restart the processing session and stop sounds.
 * ffiInitDolby and ffiInitAL must run before ffiPlaySound, because playSound3D will not play
 * without both. dispose releases both the processing instance and the sound environment.
 */
package com.zalsalin.extensions.android;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.zalsalin.dap.DolbyAudioProcessing;
import com.zalsalin.dap.OnDolbyAudioProcessingEventListener;
import com.dalvara.plugins.android.dolby.AIRPluginAdapter;
import com.dalvara.plugins.android.dolby.MMGPluginActivityProxy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.pielot.openal.Buffer;
import org.pielot.openal.SoundEnv;
import org.pielot.openal.Source;

public class DolbyExtensionContext extends FREContext implements
		OnDolbyAudioProcessingEventListener, MMGPluginActivityProxy {

	/**
	 * Codes sent through dispatchStatusEventAsync; the caller must listen for these exact strings.
	 */
	public static final String DOLBY_AUDIO_DISABLED = "DOLBY_AUDIO_DISABLED";
	public static final String DOLBY_AUDIO_ENABLED = "DOLBY_AUDIO_ENABLED";
	public static final String DOLBY_CLIENT_CONNECTED = "DOLBY_CLIENT_CONNECTED";
	public static final String DOLBY_CLIENT_DISCONNECTED = "DOLBY_CLIENT_DISCONNECTED";
	public static final String DOLBY_PROFILE_SELECTED = "DOLBY_PROFILE_SELECTED";

	public static final String TAG = "[DolbyEx]";
	/**
	 * Set true by onClientConnected and false on disconnect. onResumed and onPaused touch the
	 * session only while it is true.
	 */
	private boolean isDolbyAudioProcessingConnected = false;

	/* if this flag is enabled, onPause() callback will restore */
	/* system-wide 'default' Dolby Audio Processing configuration. */
	private static final boolean RESTORE_SYSTEM_DOLBY_CONFIG_WHEN_IN_BACKGROUND = true;

	/**
	 * Stores reference to Dolby Audio Processing interface instance
	 */
	private DolbyAudioProcessing mDolbyAudioProcessing;

	/**
	 * Tells if core activity is in foreground.
	 */
	private boolean isActivityInForeground = false;

	/**
	 * Initialises Dolby Audio Processing interface
	 *
	 * @return false if Dolby Audio Processing is not available, true otherwise
	 */
	private boolean initDolby() {
		// The source and the Dolby instance of an earlier session are released before new ones.
		if (alSource != null && alEnvironment != null)
			alEnvironment.removeSource(alSource);
		// Cleared unconditionally so that no source from an earlier session is kept or removed
		// later.
		alSource = null;
		// Releasing any earlier instance first means repeated ffiInitDolby calls hold only one
		// processing instance.
		disposeDolby();
		// Registers this context as the adapter's activity proxy; the adapter itself is not kept
		// in a field.
		AIRPluginAdapter adapter = new AIRPluginAdapter(this);
		adapter.setActivityProxy(this);
		mDolbyAudioProcessing = DolbyAudioProcessing.getDolbyAudioProcessing(
				getActivity(), this);

		/* check whether Dolby Audio Processing is available on a device */
		if (mDolbyAudioProcessing == null) {
			Log.d(TAG, "Dolby Audio Processing not available on this device.");
			return false;
		}
		/*
		 * Restart the session right away instead of waiting for a lifecycle
		 * callback
		 */
		onResumed();
		return true;
	}

	/**
	 * Null until initAL succeeds, and again after onDestroyed; each use checks for null first.
	 */
	private SoundEnv alEnvironment;

	private void initAL() {
		Log.d(TAG, "INIT AL");
		try {
			// On failure the exception is only logged and the field stays as it was; if it is
			// still null, playSound3D answers with the initAL message.
			this.alEnvironment = SoundEnv.getInstance(getActivity());
		} catch (Exception e) {
			Log.e(TAG, "Couldn't init 3d sound environment:");
			e.printStackTrace();
		}
	}

	private Source alSource;

	/**
	 * Returns null on success, or a short message when processing is missing or disabled, the
	 * environment is missing, or the sound cannot be loaded. For example, with processing disabled
	 * it returns "Dolby not enabled." without touching any sound.
	 */
	private String playSound3D(String soundId, boolean isLooping, float x,
			float y, float z) {
		String result = null;

		if (mDolbyAudioProcessing == null) {
			result = "Dolby not available.";
		} else if (!mDolbyAudioProcessing.isAudioProcessingEnabled()) {
			result = "Dolby not enabled.";
		} else if (this.alEnvironment == null) {
			result = "Call initAL() before playSound3D.";
		} else {
			// Drop the previous buffer and source, then load the sound again
			this.alEnvironment.removeBuffer(soundId);

			if (this.alSource != null) {
				this.alEnvironment.removeSource(this.alSource);
				this.alSource = null;
			}

			Buffer buffer = this.alEnvironment.findBufferByName(soundId);
			// If loading fails, the method returns early with a message; by then the old source
			// has already been removed, so nothing is left playing.
			if (buffer == null) {
				Log.d(TAG, "Buffering '" + soundId + "'");
				try {
					buffer = this.alEnvironment.addBuffer(soundId);
				} catch (IOException ioe) {
					Log.d(TAG, "sound failed:");
					ioe.printStackTrace();
					return "Sound not found in package.";
				}
			}

			this.alSource = this.alEnvironment.addSource(buffer);
			this.alSource.setGain(9.6f);

			Log.d(TAG, "Set position:" + x + "," + y + "," + z);
			this.alSource.setPosition(x, y, z);
			this.alSource.play(isLooping);
		}

		return result;
	}

	/**
	 * Stops and releases the environment but leaves the field set; onDestroyed is the path that
	 * also nulls it.
	 */
	private void disposeAL() {
		if (this.alEnvironment != null) {
			this.alEnvironment.stopAllSources();
			this.alEnvironment.release();
		}
	}

	/**
	 * Toggles use of Dolby Audio Processing.
	 *
	 * @param enable
	 */
	private void setDolbyAudioProcessingEnabled(boolean enable) {
		// Does nothing until initDolby has produced an instance. Turning processing off also stops
		// every source, matching playSound3D, which plays only while processing is enabled.
		// Exceptions are logged and not rethrown.
		if (mDolbyAudioProcessing != null) {
			try {
				mDolbyAudioProcessing.setAudioProcessingEnabled(enable);
				if (!enable && this.alEnvironment != null)
					this.alEnvironment.stopAllSources();
				
			} catch (IllegalStateException e) {
				handleIllegalStateException(e);
			} catch (RuntimeException e) {
				handleRuntimeException(e);
			}
		}
	}

	/**
	 * The profile number is passed on unchecked; any IllegalArgumentException raised for it is
	 * logged and swallowed.
	 */
	private void setDolbyAudioProcessingProfile(int profile) {
		if (mDolbyAudioProcessing != null) {
			try {
				mDolbyAudioProcessing.setProfile(profile);
			} catch (IllegalStateException e) {
				handleIllegalStateException(e);
			} catch (IllegalArgumentException e) {
				handleIllegalArgumentException(e);
			} catch (RuntimeException e) {
				handleRuntimeException(e);
			}
		}
	}

	/**
	 * Disposes Dolby Audio Processing resources
	 */
	private void disposeDolby() {
		Log.d(TAG, "Dolby diposing.");
		// The field is nulled only after a successful release; if the release throws, the old
		// reference stays.
		if (mDolbyAudioProcessing != null) {
			try {
				mDolbyAudioProcessing.releaseDolbyAudioProcessing();
				mDolbyAudioProcessing = null;
			} catch (IllegalStateException e) {
				handleIllegalStateException(e);
			} catch (RuntimeException e) {
				handleRuntimeException(e);
			}
		}
	}

	/*
	 * Activity Lifecycle Listener implementation
	 */

	@Override
	public void onStopped() {
		Log.d(TAG, "Dolby->Stop");
		this.isActivityInForeground = false;
	}

	@Override
	public void onStarted() {
		Log.d(TAG, "Dolby->Start");
		this.isActivityInForeground = true;
	}

	@Override
	public void onResumed() {
		// Also called directly by initDolby. Before the client has connected it only marks the
		// activity as foreground.
		Log.d(TAG, "Dolby->Resume");
		this.isActivityInForeground = true;

		try {
			if (isDolbyAudioProcessingConnected) {
				mDolbyAudioProcessing
						.restartSession(RESTORE_SYSTEM_DOLBY_CONFIG_WHEN_IN_BACKGROUND);
			}
		} catch (IllegalStateException e) {
			handleIllegalStateException(e);
		} catch (RuntimeException e) {
			handleRuntimeException(e);
		}
	}

	@Override
	public void onRestarted() {
		Log.d(TAG, "Dolby->Restart");
		this.isActivityInForeground = true;
	}

	@Override
	public void onPaused() {
		Log.d(TAG, "Dolby->Pause");

		Log.d(TAG, "onStop()");
		if (this.alEnvironment != null)
			this.alEnvironment.stopAllSources();
		this.isActivityInForeground = false;

		try {
			if (isDolbyAudioProcessingConnected) {
				mDolbyAudioProcessing
						.suspendSession(RESTORE_SYSTEM_DOLBY_CONFIG_WHEN_IN_BACKGROUND);
			}
		} catch (IllegalStateException e) {
			handleIllegalStateException(e);
		} catch (RuntimeException e) {
			handleRuntimeException(e);
		}
	}

	@Override
	public void onDestroyed() {
		Log.d(TAG, "Destroyed core activity.");
		// Unlike disposeAL, this also nulls the field, so playSound3D afterwards asks for initAL
		// again.
		if (this.alEnvironment != null) {
			this.alEnvironment.stopAllSources();
			this.alEnvironment.release();
			this.alEnvironment = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void handleOnClientConnected() {

		isDolbyAudioProcessingConnected = true;

		dispatchStatusEventAsync(DOLBY_CLIENT_CONNECTED, "");
	}

	private void handleOnClientDisconnected() {

		// Order matters: the flag is cleared first so that lifecycle callbacks stop using the
		// session, then the caller is told, then the old instance is released and a new one
		// requested. If that request throws, the field keeps the released instance.
		isDolbyAudioProcessingConnected = false;

		/*
		 * After a disconnect none of the API calls will work, so the current
		 * instance is released and a new one is requested.
		 */

		dispatchStatusEventAsync(DOLBY_CLIENT_DISCONNECTED, "");

		if (mDolbyAudioProcessing != null) {
			try {
				// remove Dolby AudioEffect instance
				mDolbyAudioProcessing.releaseDolbyAudioProcessing();
			} catch (IllegalStateException e) {
				handleIllegalStateException(e);
			} catch (RuntimeException e) {
				handleRuntimeException(e);
			}
		}

		try {
			// Reconnect Dolby Audio Processing interface.
			mDolbyAudioProcessing = DolbyAudioProcessing
					.getDolbyAudioProcessing(getActivity(), this);
		} catch (IllegalStateException e) {
			handleIllegalStateException(e);
		} catch (RuntimeException e) {
			handleRuntimeException(e);
		}
	}

	private void handleOnEnabled(boolean enabled) {
		if (enabled) {
			dispatchStatusEventAsync(DOLBY_AUDIO_ENABLED, "");
		} else {
			dispatchStatusEventAsync(DOLBY_AUDIO_DISABLED, "");
		}
	}

	private void handleOnProfileSelected(int profile) {
		// The profile number travels as the event's level text; for example, profile 2 is sent as
		// "2".
		dispatchStatusEventAsync(DOLBY_PROFILE_SELECTED, profile + "");
	}

	/**
	 * Each handler logs its own message, then the stack trace through handleGenericException. None
	 * of them rethrows, so callers carry on after a failure.
	 */
	private void handleIllegalStateException(Exception e) {
		Log.e(TAG, "Dolby Audio Processing is not ready");
		handleGenericException(e);
	}

	private void handleIllegalArgumentException(Exception e) {
		Log.e(TAG, "One of the passed arguments is invalid");
		handleGenericException(e);
	}

	private void handleRuntimeException(Exception e) {
		Log.e(TAG, "Internal error occured in Dolby Audio Processing");
		handleGenericException(e);
	}

	private void handleGenericException(Exception e) {
		Log.e(TAG, Log.getStackTraceString(e));
	}

	/*
	 * Dolby Audio Processing Event Listener implementation
	 */

	@Override
	public void onEnabled(boolean enabled) {
		Log.i(TAG, "onEnabled(" + enabled + ")");
		handleOnEnabled(enabled);
	}

	@Override
	public void onProfileSelected(int profileIndex) {
		Log.i(TAG, "onProfileSelected(" + profileIndex + ")");
		handleOnProfileSelected(profileIndex);
	}

	@Override
	public void onClientConnected() {
		Log.d(TAG, "onClientConnected()");
		handleOnClientConnected();
		Log.d(TAG, "/onClientConnected()");
	}

	@Override
	public void onClientDisconnected() {
		Log.w(TAG, "onClientDisconnected()");
		handleOnClientDisconnected();
	}

	@Override
	public void dispose() {
		disposeDolby();
		disposeAL();
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();

		// Dolby functions

		map.put("ffiInitDolby", new FREFunction() {

			@Override
			public FREObject call(FREContext freContext, FREObject[] argv) {
				initDolby();
				return null;
			}
		});

		map.put("ffiSetProfile", new FREFunction() {

			@Override
			public FREObject call(FREContext freContext, FREObject[] argv) {
				int profileId;
				try {
					// A missing or non-integer first argument is logged, and the call returns null
					// without changing the profile.
					profileId = argv[0].getAsInt();
				} catch (Exception e) {
					Log.d(TAG, "Error processing ffi function");
					return null;
				}

				setDolbyAudioProcessingProfile(profileId);
				return null;
			}
		});

		map.put("ffiSetEnabled", new FREFunction() {

			@Override
			public FREObject call(FREContext freContext, FREObject[] argv) {
				boolean enabled;
				try {
					enabled = argv[0].getAsBool();
				} catch (Exception e) {
					Log.d(TAG, "Error processing ffi function");
					return null;
				}

				setDolbyAudioProcessingEnabled(enabled);
				return null;
			}
		});

		// OpenAL functions

		map.put("ffiInitAL", new FREFunction() {

			@Override
			public FREObject call(FREContext freContext, FREObject[] argv) {
				initAL();
				return null;
			}
		});

		map.put("ffiPlaySound", new FREFunction() {

			@Override
			public FREObject call(FREContext freContext, FREObject[] argv) {

				String result = null;

				boolean isLooping = false;
				String nameID = null;
				float x = 0;
				float y = 0;
				float z = 0;

				// All five arguments are read in one try block, so a failure at any position, such
				// as a missing looping flag, rejects the whole call even when nameID is already
				// set.
				try {
					nameID = argv[0].getAsString();
					x = (float) argv[1].getAsDouble();
					y = (float) argv[2].getAsDouble();
					z = (float) argv[3].getAsDouble();

					isLooping = argv[4].getAsBool();

				} catch (Exception e) {
					Log.d(TAG, "Invalid sound id input.");
					result = "Invalid sound id.";
					e.printStackTrace();
				}

				// Skipped when parsing failed; otherwise the result is playSound3D's message, or
				// null on success.
				if (nameID != null && result == null) {
					result = playSound3D(nameID, isLooping, x, y, z);
				}

				try {
					// On FREWrongThreadException the error is logged and null is returned instead
					// of a message.
					return FREObject.newObject(result);
				} catch (FREWrongThreadException e) {
					Log.d(TAG, "Sound processing error.");
					e.printStackTrace();
				}
				return null;
			}
		});

		return map;
	}
}
