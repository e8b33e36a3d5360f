/*
 * Keeps the running Application in a static field, set in onCreate, so code without a Context of
 * its own can reach the application's through getContext.
 */
package com.cyviria.radiomanelepro2018;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps itself, so that code with no Context of its own, such as
 * NetworkUtils and AudioCacheMap, reaches the application's.
 */
public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Returns null until App.onCreate has run.
     */
    public static Context getContext() {
        return instance;
    }
}
