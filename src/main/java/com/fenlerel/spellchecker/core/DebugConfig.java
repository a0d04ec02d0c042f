package com.fenlerel.spellchecker.core;

/**
 * Switches of the spell checker's diagnostics; off in this build.
 */
public final class DebugConfig {
    public static final boolean DEBUG = false;

    private DebugConfig() {
    }
}
