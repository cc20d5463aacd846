package com.briteto.jyengine.eventbus;

import android.content.Context;

/**
 * Holds the application context for code that has none at hand. App sets it first thing in
 * onCreate.
 */
public class AppContext {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }
}
