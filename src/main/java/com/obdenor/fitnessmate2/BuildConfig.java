package com.obdenor.fitnessmate2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
