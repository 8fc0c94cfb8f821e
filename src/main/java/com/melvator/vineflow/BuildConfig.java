package com.melvator.vineflow;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
