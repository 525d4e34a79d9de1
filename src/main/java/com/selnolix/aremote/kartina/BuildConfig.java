package com.selnolix.aremote.kartina;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
