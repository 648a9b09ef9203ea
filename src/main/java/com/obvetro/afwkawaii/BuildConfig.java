package com.obvetro.afwkawaii;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
