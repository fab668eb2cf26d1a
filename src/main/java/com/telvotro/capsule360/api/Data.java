/*
 * Mutable holder for one response made of an integer id, a string and a data string, each set by
 * the constructor, replaceable by its setter and printed together by toString.
 */
package com.telvotro.capsule360.api;

public class Data {
    /**
     * Boxed Integer, so it can hold null, which the constructor and setter accept unchecked.
     */
    private Integer responseId;
    private String responseString;
    private String responseData;

    public Data(final Integer responseId, final String responseString, final String responseData) {
        this.responseId = responseId;
        this.responseString = responseString;
        this.responseData = responseData;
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

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public void setResponseId(Integer responseId) {
        this.responseId = responseId;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    @Override
    public String toString() {
        // Only the two strings get single quotes; id 7, "ok" and null give Data{responseId=7,
        // responseString='ok', responseData='null'}.
        return "Data{" +
                "responseId=" + responseId +
                ", responseString='" + responseString + '\'' +
                ", responseData='" + responseData + '\'' +
                '}';
    }
}
