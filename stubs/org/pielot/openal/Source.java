// Stand-in for the native OpenAL library's sound source: it keeps its gain, its place and whether it
// plays, and logs when it starts and stops.
package org.pielot.openal;

import android.util.Log;

public class Source {

	private final Buffer buffer;
	private float gain = 1f;
	private float x, y, z;
	private boolean playing;

	Source(Buffer buffer) {
		this.buffer = buffer;
	}

	public void setGain(float gain) {
		this.gain = gain;
	}

	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void play(boolean loop) {
		playing = true;
		Log.d(SoundEnv.TAG, "play '" + buffer.name + "' (" + buffer.data.length + " bytes) at " + x + "," + y + ","
				+ z + " gain " + gain + (loop ? " looping" : " once"));
	}

	public void stop() {
		if (playing) {
			playing = false;
			Log.d(SoundEnv.TAG, "stop '" + buffer.name + "'");
		}
	}
}
