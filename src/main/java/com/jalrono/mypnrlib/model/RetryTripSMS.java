/*
 * An ORMLite row in the RetryTripSMS table. It adds a retry count and the time of the last attempt
 * to the SMS fields it inherits.
 */
package com.jalrono.mypnrlib.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * An SMS that no parser turned into a trip, kept so it is parsed again at start until it has been
 * retried MAX_RETRY_COUNT times.
 */
@DatabaseTable(tableName = "RetryTripSMS")
public class RetryTripSMS extends TripSMS {

    private static final long serialVersionUID = 3326482960410925783L;

    /**
     * Starts at 0 on a new row. Only setRetryCount changes it here.
     */
    @DatabaseField(columnName = "retryCount")
    private int retryCount;

    /**
     * DATE_LONG stores the Date as epoch milliseconds in a numeric column.
     */
    @DatabaseField(columnName = "lastRetry", dataType = DataType.DATE_LONG)
    private Date lastRetry;

    /**
     * ORMLite uses the no-argument constructor to build objects for rows it reads.
     */
    public RetryTripSMS() {
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setLastRetry(Date lastRetry) {
        this.lastRetry = lastRetry;
    }
}
