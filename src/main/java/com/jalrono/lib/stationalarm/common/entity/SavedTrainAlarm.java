/*
 * Maps one row of the saved_train_alarm table through ORMLite annotations, with each annotated
 * field stored in the named column. The getters and setters read and write those fields, and
 * isActive joins the enabled flag with the trigger time to tell whether an alarm is still armed.
 */
package com.jalrono.lib.stationalarm.common.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "saved_train_alarm")
public class SavedTrainAlarm implements Serializable {

    public static final String TAG = SavedTrainAlarm.class.getSimpleName();

    /**
     * ORMLite fills this in from the database on insert; before that it holds the Java default of
     * 0.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "station_code")
    private String stationCode;

    @DatabaseField(columnName = "station_name")
    private String stationName;

    /**
     * Read back through getLatitude, while the setter keeps the column name.
     */
    @DatabaseField(columnName = "lat")
    private double lat;

    @DatabaseField(columnName = "lng")
    private double lng;

    /**
     * Read back through getRadius, while the setter is setKm.
     */
    @DatabaseField(columnName = "km")
    private int km;

    @DatabaseField(columnName = "creation_time")
    private long creationTime;

    /**
     * Rows from version 1 databases get this column added on upgrade with no value.
     */
    @DatabaseField(columnName = "pnr")
    private String pnr;

    /**
     * Rows upgraded from version 1 get this column with a default of false, so older alarms start
     * disabled.
     */
    @DatabaseField(columnName = "enabled")
    private boolean enabled;

    /**
     * When the alarm rang, in epoch milliseconds; null until then. Added in database version 3.
     */
    @DatabaseField(columnName = "trigger_time")
    private Long triggerTime;

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getId() {
        return id;
    }

    public String getStationCode() {
        return stationCode;
    }

    public void setStationCode(String stationCode) {
        this.stationCode = stationCode;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public double getLatitude() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLongitude() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getRadius() {
        return km;
    }

    public void setKm(int km) {
        this.km = km;
    }

    public String getPnr() {
        return pnr;
    }

    public void setPnr(String pnr) {
        this.pnr = pnr;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Long getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(Long triggerTime) {
        this.triggerTime = triggerTime;
    }

    /**
     * Armed and not rung yet.
     */
    public boolean isActive() {
        // Example: enabled true and triggerTime null gives true; once a trigger time is stored,
        // this gives false even while enabled stays true.
        return enabled && triggerTime == null;
    }
}
