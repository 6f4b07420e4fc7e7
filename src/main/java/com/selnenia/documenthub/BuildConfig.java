package com.selnenia.documenthub;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
