/*
 * Reports whether a debugger is connected by asking Debug.isDebuggerConnected. Loading this class
 * also forces AppConfig, and with it its shared instance, to initialize.
 */
package com.ixlevan;

import android.content.Context;
import android.os.Debug;

public final class DebugDetector {
    public final Context context;
    public static final AppConfig config;

    public static boolean isDebuggerAttached() {
        boolean retVal = false;
        retVal |= Debug.isDebuggerConnected();

        return retVal;
    }

    public DebugDetector(Context context) {
        this.context = context;
    }

    static {
        config = AppConfig.INSTANCE;
    }
}
