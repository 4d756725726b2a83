/*
 * Holds one key and value pair in a single instance created on first use. The splash puts the pair
 * on the intent it starts, and tests read it back to check that intent.
 */
package com.ralrovo.acr.engine;

/**
 * Holds the extra that the splash screen puts on every intent it launches, so the next screen can
 * tell that it was started from the app's launch.
 */
public class AppMapperConstant {

    private static AppMapperConstant instance;

    public final String launchExtraKey = "launch_source";
    public final String launchExtraValue = "splash";

    private AppMapperConstant() {
    }

    public static AppMapperConstant getInstance() {
        if (instance == null) {
            instance = new AppMapperConstant();
        }
        return instance;
    }
}
