/*
 * Serializable, ORMLite-mapped record of one trip SMS: its text, sender and send time, plus a
 * generated integer key. TravelItinerary.buildTripSMS fills it from the trip's stored SMS fields.
 */
package com.jalrono.mypnrlib.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

/**
 * A class to store the details of trip sms
 */
public class TripSMS implements Serializable {

    private static final long serialVersionUID = -2933279965574186582L;

    public static final int MAX_RETRY_COUNT = 3;
    
    public static final String TAG = TripSMS.class.getSimpleName();
    
    /** Primary key **/
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /** The sms text **/
    @DatabaseField(columnName = "sms")
    private String sms;

    /** The sms sender **/
    @DatabaseField(columnName = "smsSender")
    private String smsSender;

    /**
     * The time when this was sent
     */
    @DatabaseField(columnName = "smsTime")
    private Date smsTime;

    /**
     * No-argument constructor needed by ORMLite to build instances from rows. id stays 0 until the
     * database assigns one on create.
     */
    public TripSMS() {
    }

    /**
     * The argument order is text, time, sender, which differs from the field order of sender
     * before time.
     */
    public TripSMS(String sms, Date smsTime, String smsSender) {
        this.sms = sms;
        this.smsTime = smsTime;
        this.smsSender = smsSender;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public Date getSmsTime() {
        return smsTime;
    }

    public void setSmsTime(Date smsTime) {
        this.smsTime = smsTime;
    }

    public String getSmsSender() {
        return smsSender;
    }

    public void setSmsSender(String smsSender) {
        this.smsSender = smsSender;
    }
}
