/*
 * Holds the trip and per-passenger data for one prediction call and renders it as the JSON body
 * the prediction endpoint receives. Callers fill it through the setters, as PnrPredictionHelper
 * does, and getRequestJson then builds a new object from the current fields on each call.
 */
package com.jalrono.mypnrlib.pnrprediction.model;

import com.jalrono.lib.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PnrPredictionRequest implements Serializable {

    private static final long serialVersionUID = 5278482116934664562L;
    private String trainNumber;
    private String source;
    private String destination;
    private ArrayList<PnrPredictionRequestItem> items;
    private String pnrNumber;
    private Date bookingTime;
    /**
     * Defaults to false, and only a true value is written into the request JSON, so false is sent
     * as an absent key.
     */
    private boolean chartPrepared = false;

    public String getTrainNumber() {
        return trainNumber;
    }

    public void setTrainNumber(String trainNumber) {
        this.trainNumber = trainNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public ArrayList<PnrPredictionRequestItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<PnrPredictionRequestItem> items) {
        this.items = items;
    }

    public String getPnrNumber() {
        return pnrNumber;
    }

    public void setPnrNumber(String pnrNumber) {
        this.pnrNumber = pnrNumber;
    }

    public Date getBookingTime() {
        return bookingTime;
    }

    public void setBookingTime(Date bookingTime) {
        this.bookingTime = bookingTime;
    }

    public boolean isChartPrepared() {
        return chartPrepared;
    }

    public void setChartPrepared(boolean chartPrepared) {
        this.chartPrepared = chartPrepared;
    }

    /**
     * bookingTime and items must be set first, since both are dereferenced while building; a
     * JSONException is printed and the partly filled object is still returned.
     */
    public JSONObject getRequestJson(){
        JSONObject data = new JSONObject();
        try {
            // org.json removes a key whose value is null, so an unset train, source, destination
            // or PNR number is left out rather than sent as null.
            data.put("train", getTrainNumber());
            data.put("src", getSource());
            data.put("dstn", getDestination());
            data.put("pnrNo", getPnrNumber());
            // Sent as whole seconds since the epoch; the integer division drops milliseconds, e.g.
            // 1500000000999 ms becomes 1500000000.
            data.put("bookTime", getBookingTime().getTime()/1000);

            JSONArray itemsJSON = new JSONArray();
            for(PnrPredictionRequestItem item : getItems()) {
                JSONObject itemJSON = new JSONObject();
                itemJSON.put("date", item.getTravelDate());
                itemJSON.put("class", item.getBookingClass());
                itemJSON.put("currentStatus", item.getCurrentStatus());
                // bookingStatus is left out when empty, while the other three item keys are put
                // unconditionally.
                if(!StringUtils.isEmpty(item.getBookingStatus())) {
                    itemJSON.put("bookingStatus", item.getBookingStatus());
                }
                itemsJSON.put(itemJSON);
            }
            data.put("items", itemsJSON);
            if(chartPrepared) {
                data.put("chartPrepared", chartPrepared);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public String toString() {
        return "PnrPredictionRequest{" +
                "trainNumber='" + trainNumber + '\'' +
                ", source='" + source + '\'' +
                ", destination='" + destination + '\'' +
                ", items=" + items +
                ", pnrNumber='" + pnrNumber + '\'' +
                ", bookingTime=" + bookingTime +
                ", chartPrepared=" + chartPrepared +
                '}';
    }
}
