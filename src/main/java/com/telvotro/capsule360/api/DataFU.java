/*
 * Holds one parsed payload of four values: a response id, a new version number, a description and
 * a zip download URL. When Gson reads it, each value is filled from the JSON key named in its
 * SerializedName annotation. The getters and setters only read and replace these fields.
 */
package com.telvotro.capsule360.api;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Keep stops code shrinking from removing or renaming this class and its fields, which Gson finds
 * by reflection.
 */
@Keep
public class DataFU {

    @SerializedName("responseId")
    private Integer responseId;

    @SerializedName("newVersion")
    private Integer newVersion;

    @SerializedName("description")
    private String  description;

    @SerializedName("downloadZipURL")
    private String  downloadZipURL;

    public DataFU( Integer responseId, Integer newVersion, String description, String downloadZipURL) {
        this.responseId      = responseId;
        this.newVersion      = newVersion;
        this.description     = description;
        this.downloadZipURL  = downloadZipURL;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadZipURL() {
        return downloadZipURL;
    }

    public Integer getNewVersion() {
        return newVersion;
    }

    public Integer getResponseId() {
        return responseId;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public void setDownloadZipURL( String downloadZipURL ) {
        this.downloadZipURL = downloadZipURL;
    }

    public void setNewVersion( Integer newVersion ) {
        this.newVersion = newVersion;
    }

    public void setResponseId( Integer responseId ) {
        this.responseId = responseId;
    }

    @Override
    public String toString() {
        return "DataFU{" +
                "responseId=" + responseId +
                ", newVersion=" + newVersion +
                ", description='" + description + '\'' +
                ", downloadZipURL='" + downloadZipURL + '\'' +
                '}';
    }
}
