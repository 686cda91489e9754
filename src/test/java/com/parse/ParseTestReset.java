package com.parse;

/**
 * Robolectric creates the application anew for each test in one process, while Parse keeps its
 * setup in static fields and refuses a second initialize: tests undo it after each run.
 */
public class ParseTestReset {

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
