// Stand-in for the native OpenAL library's sound buffer: the sound file's bytes, under its name.
package org.pielot.openal;

public class Buffer {

	final String name;
	final byte[] data;

	Buffer(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}
}
