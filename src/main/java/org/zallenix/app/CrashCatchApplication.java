/*
 * Application subclass that, at process start, installs multidex support and then creates the
 * single crash handler.
 */
package org.zallenix.app;

import android.app.Application;

import androidx.multidex.MultiDex;

public class CrashCatchApplication extends Application {

    @Override
    public void onCreate()
    {
        super.onCreate();
        MultiDex.install(this);
        CrashCatchHandler.create(this);
    }
}
