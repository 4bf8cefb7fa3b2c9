/*
 * Driver account returned by the login and lookup endpoints, kept by DataManager as JSON across
 * restarts.
 */
package es.telsalin.drivers.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Driver {

    @Expose
    @SerializedName("id")
    public Integer id;

    @Expose
    @SerializedName("email")
    public String email;

    @Expose
    @SerializedName("settle")
    public String settle;

    @Expose
    @SerializedName("active")
    public Boolean active;
}
