/*
 * A plain bean with a no-argument constructor and getters and setters, so a serializer can read
 * and write the trip envelope's identity, creation date and version.
 */
package com.jalrono.mypnrlib.model;

import java.util.Date;

/**
 * The trip envelope the sync uploads; Jackson writes it and the itineraries are added beside it.
 */
public class ItineraryWrapper {

    private Date creationDate;
    private String name;
    private String id;
    /**
     * 0 until it is set, since it is a primitive int.
     */
    private int version;

    public ItineraryWrapper() {
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
