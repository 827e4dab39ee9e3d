/*
 * Base type for persisted itineraries. It maps the common ORMLite columns: a generated id,
 * creation and update dates stored as long values, a type version, a soft-delete flag and the
 * creation source, which JSON calls "creationSrc". Subclasses supply the trip start date and the
 * active and canceled checks. The natural order sorts by that start date.
 */
package com.jalrono.mypnrlib.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrono.lib.components.json.JsonConvertible;
import com.jalrono.lib.utils.DateUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

public abstract class Itinerary implements JsonConvertible, Serializable, Comparable<Itinerary>{
    
    public static final String TAG = Itinerary.class.getSimpleName();
    
    @DatabaseField(generatedId = true, columnName = "id")
    protected int id;

    /**
     * DATE_LONG stores the date as a long number; the field starts at the current time when the
     * object is built.
     */
    @DatabaseField(dataType = DataType.DATE_LONG, columnName = "creationDate2")
    protected Date creationDate = DateUtils.now();
    
    @DatabaseField(columnName = "typeVersion")
    protected int typeVersion = 1;
    
    @DatabaseField(dataType = DataType.DATE_LONG, columnName = "lastUpdated2")
    protected Date lastUpdated;

    /**
     * The column defaults to false in the table and the field to false in memory, but since it is
     * a Boolean a setter can still put null here.
     */
    @DatabaseField(columnName = "deleted", defaultValue = "false")
    protected Boolean deleted = false;
    
    @DatabaseField(columnName = "creationSource")
    @JsonProperty("creationSrc")
    protected CreationSource creationSource = CreationSource.APP;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTypeVersion() {
        return typeVersion;
    }

    public void setTypeVersion(int typeVersion) {
        this.typeVersion = typeVersion;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public CreationSource getCreationSource() {
        return creationSource;
    }

    public void setCreationSource(CreationSource creationSource) {
        this.creationSource = creationSource;
    }

    public abstract Date getTripStartDate();
    
    public abstract boolean isActive();
    
    public abstract boolean isCanceled();
    
    public enum CreationSource {
        APP,
        CASHBACK,
        IXIBOOK;
        
        /**
         * Matches the text against the constant names, ignoring case, so "cashback" gives
         * CASHBACK. Unknown text or null gives null rather than an exception.
         */
        public static CreationSource parse(String creationSourceString) {
            CreationSource creationSource = null;
            for (CreationSource source : CreationSource.values()) {
                if (source.name().equalsIgnoreCase(creationSourceString)) {
                    creationSource = source;
                    break;
                }
            }
            return creationSource;
        }
    }
    
    /**
     * Itineraries without a start date sort before dated ones: null against any date gives -1, two
     * nulls give 0, and otherwise the dates are compared in ascending order.
     */
    @Override
    public int compareTo(Itinerary another) {
        if (getTripStartDate() == null && another.getTripStartDate() == null) {
            return 0;
        } else if (getTripStartDate() == null) {
            return -1;
        } else if (another.getTripStartDate() == null) {
            return 1;
        }
        return getTripStartDate().compareTo(another.getTripStartDate());
    }
}
