package com.caldetia.qqtang;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
