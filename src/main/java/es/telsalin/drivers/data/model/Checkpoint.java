/*
 * Checkpoint as parsed by Gson; LinesActivity lists its name in a spinner and matches checkpoints
 * by id.
 */
package es.telsalin.drivers.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Checkpoint {

    @Expose
    @SerializedName("id")
    public Integer id;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("color")
    public String color;
}
