// Stand-in for the device's Dolby audio processing effect: it keeps the effect's state and reports
// its changes to the listener, and plays no sound itself.
package com.zalsalin.dap;

import android.content.Context;
import android.util.Log;

public class DolbyAudioProcessing {

	private static final String TAG = "DolbyAudioProcessing";
	private static final int PROFILES = 4;

	private final OnDolbyAudioProcessingEventListener listener;
	private boolean enabled;
	private boolean suspended;
	private boolean released;

	private DolbyAudioProcessing(OnDolbyAudioProcessingEventListener listener) {
		this.listener = listener;
	}

	public static DolbyAudioProcessing getDolbyAudioProcessing(Context context,
			OnDolbyAudioProcessingEventListener listener) {
		DolbyAudioProcessing dolby = new DolbyAudioProcessing(listener);
		listener.onClientConnected();
		return dolby;
	}

	public void setAudioProcessingEnabled(boolean enable) {
		checkNotReleased();
		if (enable != enabled) {
			enabled = enable;
			listener.onEnabled(enable);
		}
	}

	public boolean isAudioProcessingEnabled() {
		checkNotReleased();
		return enabled;
	}

	public void setProfile(int profile) {
		checkNotReleased();
		if (profile < 0 || profile >= PROFILES) {
			throw new IllegalArgumentException("no such profile: " + profile);
		}
		listener.onProfileSelected(profile);
	}

	public void suspendSession(boolean restoreSystemConfig) {
		checkNotReleased();
		suspended = true;
		Log.d(TAG, "session suspended");
	}

	public void restartSession(boolean restoreSystemConfig) {
		checkNotReleased();
		suspended = false;
		Log.d(TAG, "session restarted");
	}

	public void releaseDolbyAudioProcessing() {
		checkNotReleased();
		released = true;
		Log.d(TAG, "released");
	}

	private void checkNotReleased() {
		if (released) {
			throw new IllegalStateException("Dolby audio processing was released");
		}
	}
}
