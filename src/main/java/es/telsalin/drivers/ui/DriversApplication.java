/*
 * Application entry point that sets up Crashlytics through Fabric, routes Timber logging to it and
 * reloads the stored driver and bus before any screen runs.
 */
package es.telsalin.drivers.ui;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import es.telsalin.drivers.managers.DataManager;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class DriversApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        Timber.plant(new CrashReportingTree());

        DataManager.getInstance().retrieveData(this);
    }

    /**
     * A tree which logs important information for crash reporting
     */
    private static class CrashReportingTree extends Timber.Tree {

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Verbose and debug messages are dropped; info and above reach Crashlytics.
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return;
            }

            Crashlytics.log(priority, tag, message);

            if (t != null) {
                Crashlytics.logException(t);
            } else {
                // Without a throwable, the message is wrapped in a new Exception so it is still
                // recorded as a non-fatal.
                Crashlytics.logException(new Exception(message));
            }
        }
    }
}
