/*
 * Holds a response id and two strings, responseString and responseData, filled from the JSON keys
 * named in the SerializedName annotations. responseData is declared a String, so this class never
 * parses what it carries.
 */
package com.telvotro.capsule360.api;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Keep guards the class and its fields against shrinking, which would break the reflection-based
 * field mapping.
 */
@Keep
public class ResponseData {

    @SerializedName("responseId")
    private Integer responseId;

    @SerializedName("responseString")
    private String  responseString;

    @SerializedName("responseData")
    private String  responseData;

    public ResponseData( Integer responseId, String responseString, String responseData ) {
        this.responseId      = responseId;
        this.responseString  = responseString;
        this.responseData    = responseData;
    }

    public String getResponseData() {
        return responseData;
    }

    public Integer getResponseId() {
        return responseId;
    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseData( String responseData ) {
        this.responseData = responseData;
    }

    public void setResponseId( Integer responseId ) {
        this.responseId = responseId;
    }

    public void setResponseString( String responseString ) {
        this.responseString = responseString;
    }

    @Override
    public String toString() {
        // The printed label is "Data{", not the class name, so log lines from this object start
        // that way.
        return "Data{" +
                "responseId=" + responseId +
                ", responseString='" + responseString + '\'' +
                ", responseData='" + responseData + '\'' +
                '}';
    }
}
