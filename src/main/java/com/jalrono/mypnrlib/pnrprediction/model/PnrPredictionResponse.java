/*
 * Receives one passenger's prediction result through setters and exposes it through getters. The
 * error setter accepts a boxed value but stores a primitive, so readers never see null for it. The
 * other fields keep whatever was set, including null.
 */
package com.jalrono.mypnrlib.pnrprediction.model;

import java.util.Date;

/**
 * The prediction for one passenger: the chance (0..1) that the booking confirms, with its colour
 * and text. An absent error flag counts as no error.
 */
public class PnrPredictionResponse {

    /**
     * Primitive, so isError can be called without a null check even when no error value arrived.
     */
    private boolean error;
    private String color;
    /**
     * Boxed, so a response without a chance stays null; callers must check before unboxing.
     */
    private Double confirmationChance;
    private String currentStatus;
    private String journeyClass;
    private Date journeyDate;
    private String messageText;

    public boolean isError() {
        return error;
    }

    /**
     * Boolean.TRUE.equals maps null and false to false, so only an explicit true marks an error.
     */
    public void setError(Boolean error) {
        this.error = Boolean.TRUE.equals(error);
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Double getConfirmationChance() {
        return confirmationChance;
    }

    public void setConfirmationChance(Double confirmationChance) {
        this.confirmationChance = confirmationChance;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getJourneyClass() {
        return journeyClass;
    }

    public void setJourneyClass(String journeyClass) {
        this.journeyClass = journeyClass;
    }

    public Date getJourneyDate() {
        return journeyDate;
    }

    public void setJourneyDate(Date journeyDate) {
        this.journeyDate = journeyDate;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    @Override
    public String toString() {
        // Lists every field, with null strings shown as 'null' in quotes.
        return "PnrPredictionResponse{" +
                "error=" + error +
                ", color='" + color + '\'' +
                ", confirmationChance=" + confirmationChance +
                ", currentStatus='" + currentStatus + '\'' +
                ", journeyClass='" + journeyClass + '\'' +
                ", journeyDate=" + journeyDate +
                ", messageText='" + messageText + '\'' +
                '}';
    }
}
