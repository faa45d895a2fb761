package com.garmeto.weagleapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
