/*
 * Process-wide holder for the signed-in driver, the chosen bus and the fetched configuration.
 * setDriver and setBus update memory and write the object as Gson JSON into one private
 * SharedPreferences file, and retrieveData reads both back at startup. The configuration lives
 * only in memory. logout removes the stored driver and clears both in-memory fields.
 */
package es.telsalin.drivers.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import es.telsalin.drivers.data.model.Bus;
import es.telsalin.drivers.data.model.Checkpoint;
import es.telsalin.drivers.data.model.Configuration;
import es.telsalin.drivers.data.model.Driver;

public class DataManager {

    private static DataManager instance;

    private final static String PREFERENCES = "es.telsalin.drivers:Preferences";
    /**
     * Keys derive from class simple names, so renaming Driver or Checkpoint changes the key and
     * earlier stored values are no longer found.
     */
    private final static String PREFERENCES_DRIVER = "es.telsalin.drivers:" + Driver.class.getSimpleName();
    private final static String PREFERENCES_BUS = "es.telsalin.drivers:" + Checkpoint.class.getSimpleName();

    private Driver driver;
    private Bus bus = null;
    private Configuration configuration = null;

    private final Gson gson;

    private DataManager() {
        gson = new Gson();
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }

        return instance;
    }

    public Driver getDriver() {
        return driver;
    }


    public void setDriver(Context context, Driver driver) {
        this.driver = driver;
        storeDriver(context);
    }

    public Bus getBus() {
        return bus;
    }

    public void setBus(Context context, Bus bus) {
        this.bus = bus;
        storeBus(context);
    }

    private void storeDriver(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Gson writes a null driver as the text null, which reads back as a null driver.
        editor.putString(PREFERENCES_DRIVER, gson.toJson(driver));
        // apply writes asynchronously and reports no failure.
        editor.apply();
    }


    private void retrieveDriver(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings.contains(PREFERENCES_DRIVER)) {
            String json = settings.getString(PREFERENCES_DRIVER, null);
            if (json != null) {
                driver = gson.fromJson(json, Driver.class);
            }
        }
    }

    public void retrieveData(Context context) {
        retrieveDriver(context);
        retrieveBus(context);
    }

    private void storeBus(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(PREFERENCES_BUS, gson.toJson(bus));
        editor.apply();
    }

    private void retrieveBus(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings.contains(PREFERENCES_BUS)) {
            String json = settings.getString(PREFERENCES_BUS, null);
            if (json != null) {
                Bus bus = gson.fromJson(json, Bus.class);
                // Guards against a stored null bus, which reads back as null.
                if (bus != null) {
                    // Goes through setBus, so the bus just read is also written back to
                    // preferences.
                    setBus(context, bus);
                }
            }
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public void logout(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        // Only the driver key is removed; the stored bus stays and is restored by the next
        // retrieveData.
        editor.remove(PREFERENCES_DRIVER);

        // commit writes synchronously; the in-memory fields are cleared only when the write
        // succeeded.
        if (editor.commit()) {
            driver = null;
            bus = null;
        }
    }
}
