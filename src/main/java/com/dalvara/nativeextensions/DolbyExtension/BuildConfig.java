package com.dalvara.nativeextensions.DolbyExtension;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
