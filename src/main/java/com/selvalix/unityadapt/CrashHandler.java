/*
 * Installs one shared handler as the process-wide default for uncaught exceptions. init saves
 * whichever default was set before and replaces it, and each crash is logged and then passed to
 * that saved handler. The single instance is created when the class loads, so every init call
 * works on the same saved field.
 */
package com.selvalix.unityadapt;

import android.content.Context;
import android.util.Log;

/**
 * The default uncaught-exception handler: it logs the crash and hands it on to the handler that
 * was there before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler ms_Instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler m_DefaultHandler;

    public static CrashHandler getInstance() {
        return ms_Instance;
    }

    public void init(Context context) {
        // The activity can be created again in the same process; the handler is installed once.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            return;
        }
        m_DefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        Log.d(TAG, "crash handler installed for " + context.getPackageName());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
        // When no default existed before init, the crash is only logged.
        if (m_DefaultHandler != null) {
            m_DefaultHandler.uncaughtException(thread, ex);
        }
    }
}
