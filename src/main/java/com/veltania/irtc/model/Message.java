/*
 * Envelope of a command string and any JSON payload, which Gson writes under the keys c and p.
 */
package com.veltania.irtc.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class Message {
    @SerializedName("c")
    public String cmd;

    @SerializedName("p")
    public JsonElement playload;

    public Message(String cmd, JsonElement playload) {
        this.cmd = cmd;
        this.playload = playload;
    }
}
