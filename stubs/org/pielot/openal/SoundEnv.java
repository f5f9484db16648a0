// Stand-in for the native OpenAL 3D sound library: it loads the sounds from the app's assets and
// keeps buffers and sources, but renders no sound.
package org.pielot.openal;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundEnv {

	static final String TAG = "OpenAL";
	private static SoundEnv instance;

	private final Activity activity;
	private final Map<String, Buffer> buffers = new HashMap<String, Buffer>();
	private final List<Source> sources = new ArrayList<Source>();

	private SoundEnv(Activity activity) {
		this.activity = activity;
	}

	public static synchronized SoundEnv getInstance(Activity activity) {
		if (instance == null) {
			instance = new SoundEnv(activity);
		}
		return instance;
	}

	public Buffer addBuffer(String name) throws IOException {
		InputStream in = activity.getAssets().open(name + ".wav");
		try {
			Buffer buffer = new Buffer(name, in.readAllBytes());
			buffers.put(name, buffer);
			return buffer;
		} finally {
			in.close();
		}
	}

	public Buffer findBufferByName(String name) {
		return buffers.get(name);
	}

	public void removeBuffer(String name) {
		buffers.remove(name);
	}

	public Source addSource(Buffer buffer) {
		Source source = new Source(buffer);
		sources.add(source);
		return source;
	}

	public void removeSource(Source source) {
		source.stop();
		sources.remove(source);
	}

	public void stopAllSources() {
		for (Source source : sources) {
			source.stop();
		}
	}

	public void release() {
		stopAllSources();
		sources.clear();
		buffers.clear();
		synchronized (SoundEnv.class) {
			if (instance == this) {
				instance = null;
			}
		}
		Log.d(TAG, "released");
	}
}
