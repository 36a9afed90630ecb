package com.pelrirel.cardgame;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
