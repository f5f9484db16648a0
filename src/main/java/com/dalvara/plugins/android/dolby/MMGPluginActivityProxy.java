/*
 * Set on an adapter through setActivityProxy, its methods receive the host Activity's result and
 * lifecycle changes, one method per change.
 */
package com.dalvara.plugins.android.dolby;

import android.content.Intent;

/**
 * Callbacks for forwarding Activity lifecycle events.
 */
public interface MMGPluginActivityProxy {

    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onPaused();

    public void onResumed();

    public void onStopped();

    public void onStarted();

    public void onRestarted();

    public void onDestroyed();
}
