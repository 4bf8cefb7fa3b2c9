/*
 * Server configuration listing buses and checkpoints, filled by Gson and turned into spinner
 * labels and lookups for LinesActivity. Each method dereferences its list without a check, so
 * callers test for null lists first.
 */
package es.telsalin.drivers.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    @Expose
    @SerializedName("buses")
    public final List<Bus> buses = null;

    @Expose
    @SerializedName("checkpoints")
    public final List<Checkpoint> checkpoints = null;

    public List<String> getListBuses() {
        // Capacity adds one for the leading no-bus label, so label position p > 0 matches
        // buses.get(p - 1).
        List<String> buses = new ArrayList<>(this.buses.size() + 1);
        buses.add("Sense bus");
        for (Bus bus: this.buses) {
            buses.add(bus.reference);
        }

        return buses;
    }

    public List<String> getListCheckpoint() {
        List<String> checkpoints = new ArrayList<>(this.checkpoints.size());
        for (Checkpoint checkpoint: this.checkpoints) {
            checkpoints.add(checkpoint.name);
        }

        return checkpoints;
    }

    /**
     * Matches by id with equals, returning the first hit, or null when none matches.
     */
    public Bus findBus(Bus busToFind) {
        Bus returnBus = null;
        for (Bus bus : buses) {
            if (bus.id.equals(busToFind.id)) {
                returnBus = bus;
                break;
            }
        }

        return returnBus;
    }
}
