// Stand-in for the Dolby audio processing library's event listener; the device's Dolby effect is not available here.
package com.zalsalin.dap;

public interface OnDolbyAudioProcessingEventListener {

	public void onClientConnected();

	public void onClientDisconnected();

	public void onEnabled(boolean enabled);

	public void onProfileSelected(int profileIndex);
}
