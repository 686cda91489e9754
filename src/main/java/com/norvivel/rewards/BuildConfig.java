package com.norvivel.rewards;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
