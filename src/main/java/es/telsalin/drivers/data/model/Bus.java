/*
 * Bus as exchanged with the driver service and persisted by DataManager, mapped by Gson through
 * the serialized names and carrying its current checkpoint.
 */
package es.telsalin.drivers.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Bus {

    @Expose
    @SerializedName("id")
    public Integer id;

    @Expose
    @SerializedName("active")
    public Boolean active;

    @Expose
    @SerializedName("reference")
    public String reference;

    @Expose
    @SerializedName("cardlan_uuid")
    public String cardlanUuid;

    @Expose
    @SerializedName("checkpoint")
    public Checkpoint checkpoint;

    /**
     * Primitive, so a missing key leaves it false.
     */
    @Expose
    @SerializedName("operational")
    public boolean operational;
}
