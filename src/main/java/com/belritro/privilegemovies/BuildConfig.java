package com.belritro.privilegemovies;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
