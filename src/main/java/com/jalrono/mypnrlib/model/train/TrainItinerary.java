package com.jalrono.mypnrlib.model.train;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.ObjectMapperHolder;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.database.TrainItineraryDaoImpl;
import com.jalrono.mypnrlib.model.ClassTypeEnum;
import com.jalrono.mypnrlib.model.PNRStatusEnum;
import com.jalrono.mypnrlib.model.TravelItinerary;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each leg keeps a scheduled time and an actual time side by side. Getters that compute status
 * prefer the actual time and fall back to the scheduled one.
 */
@DatabaseTable(daoClass = TrainItineraryDaoImpl.class, tableName = "TrainItinerary")
public class TrainItinerary extends TravelItinerary {

    public static final String TAG = TrainItinerary.class.getSimpleName();
    private static final long serialVersionUID = -4281609730860312313L;

    @DatabaseField(canBeNull = true, columnName = "trainOriginCity", dataType = DataType.STRING)
    private String trainOriginCity;

    @DatabaseField(canBeNull = true, columnName = "trainDestCity", dataType = DataType.STRING)
    private String trainDestCity;

    @DatabaseField(canBeNull = true, columnName = "trainEmbarkCity", dataType = DataType.STRING)
    private String trainEmbarkCity;

    @DatabaseField(canBeNull = true, columnName = "trainBoardCity", dataType = DataType.STRING)
    private String trainBoardCity;

    /**
     * Not persisted; derived from fareClass by getFareClassName().
     */
    private ClassTypeEnum classType;

    @DatabaseField(canBeNull = true, columnName = "fare", dataType = DataType.INTEGER)
    private int fare;

    @DatabaseField(canBeNull = true, columnName = "fareClass", dataType = DataType.STRING)
    private String fareClass;

    @DatabaseField(canBeNull = true, columnName = "currentCancellationCharge", dataType = DataType.INTEGER_OBJ)
    private Integer currentCancellationCharge;

    @DatabaseField(canBeNull = true, columnName = "chartPrepared", dataType = DataType.BOOLEAN)
    private boolean chartPrepared;

    @DatabaseField(canBeNull = true, columnName = "runningStatus", dataType = DataType.STRING)
    private String runningStatus;

    @DatabaseField(canBeNull = true, columnName = "trainNumber", dataType = DataType.STRING)
    private String trainNumber;

    @DatabaseField(canBeNull = true, columnName = "trainName", dataType = DataType.STRING)
    private String trainName;

    @DatabaseField(canBeNull = true, columnName = "scheduledDepartTime2", dataType = DataType.DATE_LONG)
    private Date scheduledDepartTime;

    @DatabaseField(canBeNull = true, columnName = "departPlatform", dataType = DataType.INTEGER_OBJ)
    private Integer departPlatform;

    @DatabaseField(canBeNull = true, columnName = "scheduledArriveTime2", dataType = DataType.DATE_LONG)
    private Date scheduledArriveTime;

    @DatabaseField(canBeNull = true, columnName = "arrivePlatform", dataType = DataType.INTEGER_OBJ)
    private Integer arrivePlatform;

    @DatabaseField(canBeNull = true, columnName = "scheduledBoardTime2", dataType = DataType.DATE_LONG)
    private Date scheduledBoardTime;

    @DatabaseField(canBeNull = true, columnName = "boardPlatform", dataType = DataType.INTEGER_OBJ)
    private Integer boardPlatform;

    @DatabaseField(canBeNull = true, columnName = "boardingStationHasWifi", dataType = DataType.BOOLEAN)
    private boolean boardingStationHasWifi;

    @DatabaseField(canBeNull = true, columnName = "scheduledDeboardTime2", dataType = DataType.DATE_LONG)
    private Date scheduledDeboardTime;

    @DatabaseField(canBeNull = true, columnName = "deboardPlatform", dataType = DataType.INTEGER_OBJ)
    private Integer deboardPlatform;

    @DatabaseField(canBeNull = true, columnName = "deboardingStationHasWifi", dataType = DataType.BOOLEAN)
    private boolean deboardingStationHasWifi;

    /**
     * Actual times stay null until set, for example by updateDelayFromRunningStatus().
     */
    @DatabaseField(canBeNull = true, columnName = "departTime2", dataType = DataType.DATE_LONG)
    private Date departTime;

    @DatabaseField(canBeNull = true, columnName = "boardTime2", dataType = DataType.DATE_LONG)
    private Date boardTime;

    @DatabaseField(canBeNull = true, columnName = "arriveTime2", dataType = DataType.DATE_LONG)
    private Date arriveTime;

    @DatabaseField(canBeNull = true, columnName = "deboardTime2", dataType = DataType.DATE_LONG)
    private Date deboardTime;

    @DatabaseField(canBeNull = true, columnName = "departStationName", dataType = DataType.STRING)
    private String departStationName;

    @DatabaseField(canBeNull = true, columnName = "departStationCode", dataType = DataType.STRING)
    private String departStationCode;

    @DatabaseField(canBeNull = true, columnName = "arriveStationName", dataType = DataType.STRING)
    private String arriveStationName;

    @DatabaseField(canBeNull = true, columnName = "arriveStationCode", dataType = DataType.STRING)
    private String arriveStationCode;

    @DatabaseField(canBeNull = true, columnName = "boardingStationName", dataType = DataType.STRING)
    private String boardingStationName;

    @DatabaseField(canBeNull = true, columnName = "boardingStationCode", dataType = DataType.STRING)
    private String boardingStationCode;

    @DatabaseField(canBeNull = true, columnName = "deboardingStationName", dataType = DataType.STRING)
    private String deboardingStationName;

    @DatabaseField(canBeNull = true, columnName = "deboardingStationCode", dataType = DataType.STRING)
    private String deboardingStationCode;

    /**
     * The column default keeps rows without a value at false.
     */
    @DatabaseField(canBeNull = true, columnName = "scheduleUpdated", dataType = DataType.BOOLEAN, defaultValue = "false")
    private boolean scheduleUpdated;

    @DatabaseField(canBeNull = true, columnName = "quota", dataType = DataType.STRING)
    private String quota;

    /**
     * The only column declared non-null, so the boolean must always be written.
     */
    @DatabaseField(canBeNull = false, columnName = "coachPositionDataAvailable", dataType = DataType.BOOLEAN)
    private boolean coachPositionDataAvailable;

    @DatabaseField(canBeNull = true, columnName = "trainStatus", dataType = DataType.STRING)
    private String trainStatus;

    /**
     * Eager, so passengers are loaded together with the itinerary. Every status method iterates
     * this collection.
     */
    @ForeignCollectionField(eager = true)
    private Collection<TrainPax> passengers = new ArrayList<TrainPax>();

    public TrainItinerary() {
    }

    public String getTrainOriginCity() {
        return trainOriginCity;
    }

    public void setTrainOriginCity(String trainOriginCity) {
        this.trainOriginCity = trainOriginCity;
    }

    public String getTrainDestCity() {
        return trainDestCity;
    }

    public void setTrainDestCity(String trainDestCity) {
        this.trainDestCity = trainDestCity;
    }

    public String getTrainEmbarkCity() {
        return trainEmbarkCity;
    }

    public void setTrainEmbarkCity(String trainEmbarkCity) {
        this.trainEmbarkCity = trainEmbarkCity;
    }

    public String getTrainBoardCity() {
        return trainBoardCity;
    }

    public void setTrainBoardCity(String trainBoardCity) {
        this.trainBoardCity = trainBoardCity;
    }

    public ClassTypeEnum getClassType() {
        return classType;
    }

    public void setClassType(ClassTypeEnum classType) {
        this.classType = classType;
    }

    public int getFare() {
        return fare;
    }

    public void setFare(int fare) {
        this.fare = fare;
    }

    public String getFareClass() {
        return fareClass;
    }

    public void setFareClass(String fareClass) {
        this.fareClass = fareClass;
    }

    public Integer getCurrentCancellationCharge() {
        return currentCancellationCharge;
    }

    public void setCurrentCancellationCharge(Integer currentCancellationCharge) {
        this.currentCancellationCharge = currentCancellationCharge;
    }

    public boolean isChartPrepared() {
        return chartPrepared;
    }

    public void setChartPrepared(boolean chartPrepared) {
        this.chartPrepared = chartPrepared;
    }

    public String getRunningStatus() {
        return runningStatus;
    }

    public void setRunningStatus(String runningStatus) {
        this.runningStatus = runningStatus;
    }

    public String getTrainNumber() {
        return trainNumber;
    }

    public void setTrainNumber(String trainNumber) {
        this.trainNumber = trainNumber;
    }

    public String getTrainName() {
        return trainName;
    }

    public void setTrainName(String trainName) {
        this.trainName = trainName;
    }

    public Date getScheduledDepartTime() {
        return scheduledDepartTime;
    }

    public void setScheduledDepartTime(Date scheduledDepartTime) {
        this.scheduledDepartTime = scheduledDepartTime;
    }

    public Integer getDepartPlatform() {
        return departPlatform;
    }

    public void setDepartPlatform(Integer departPlatform) {
        this.departPlatform = departPlatform;
    }

    public Date getScheduledArriveTime() {
        return scheduledArriveTime;
    }

    public void setScheduledArriveTime(Date scheduledArriveTime) {
        this.scheduledArriveTime = scheduledArriveTime;
    }

    public Integer getArrivePlatform() {
        return arrivePlatform;
    }

    public void setArrivePlatform(Integer arrivePlatform) {
        this.arrivePlatform = arrivePlatform;
    }

    public Date getScheduledBoardTime() {
        return scheduledBoardTime;
    }

    public void setScheduledBoardTime(Date scheduledBoardTime) {
        this.scheduledBoardTime = scheduledBoardTime;
    }

    public Integer getBoardPlatform() {
        return boardPlatform;
    }

    public void setBoardPlatform(Integer boardPlatform) {
        this.boardPlatform = boardPlatform;
    }

    public boolean isBoardingStationHasWifi() {
        return boardingStationHasWifi;
    }

    public void setBoardingStationHasWifi(boolean boardingStationHasWifi) {
        this.boardingStationHasWifi = boardingStationHasWifi;
    }

    public Date getScheduledDeboardTime() {
        return scheduledDeboardTime;
    }

    public void setScheduledDeboardTime(Date scheduledDeboardTime) {
        this.scheduledDeboardTime = scheduledDeboardTime;
    }

    public Integer getDeboardPlatform() {
        return deboardPlatform;
    }

    public void setDeboardPlatform(Integer deboardPlatform) {
        this.deboardPlatform = deboardPlatform;
    }

    public boolean isDeboardingStationHasWifi() {
        return deboardingStationHasWifi;
    }

    public void setDeboardingStationHasWifi(boolean deboardingStationHasWifi) {
        this.deboardingStationHasWifi = deboardingStationHasWifi;
    }

    public Date getDepartTime() {
        return departTime;
    }

    public void setDepartTime(Date departTime) {
        this.departTime = departTime;
    }

    public Date getBoardTime() {
        return boardTime;
    }

    public void setBoardTime(Date boardTime) {
        this.boardTime = boardTime;
    }

    public Date getArriveTime() {
        return arriveTime;
    }

    public void setArriveTime(Date arriveTime) {
        this.arriveTime = arriveTime;
    }

    public Date getDeboardTime() {
        return deboardTime;
    }

    public void setDeboardTime(Date deboardTime) {
        this.deboardTime = deboardTime;
    }

    public String getDepartStationName() {
        return departStationName;
    }

    public void setDepartStationName(String departStationName) {
        this.departStationName = departStationName;
    }

    public String getDepartStationCode() {
        return departStationCode;
    }

    public void setDepartStationCode(String departStationCode) {
        this.departStationCode = departStationCode;
    }

    public String getArriveStationName() {
        return arriveStationName;
    }

    public void setArriveStationName(String arriveStationName) {
        this.arriveStationName = arriveStationName;
    }

    public String getArriveStationCode() {
        return arriveStationCode;
    }

    public void setArriveStationCode(String arriveStationCode) {
        this.arriveStationCode = arriveStationCode;
    }

    public String getBoardingStationName() {
        return boardingStationName;
    }

    public void setBoardingStationName(String boardingStationName) {
        this.boardingStationName = boardingStationName;
    }

    public String getBoardingStationCode() {
        return boardingStationCode;
    }

    public void setBoardingStationCode(String boardingStationCode) {
        this.boardingStationCode = boardingStationCode;
    }

    public String getDeboardingStationName() {
        return deboardingStationName;
    }

    public void setDeboardingStationName(String deboardingStationName) {
        this.deboardingStationName = deboardingStationName;
    }

    public String getDeboardingStationCode() {
        return deboardingStationCode;
    }

    public void setDeboardingStationCode(String deboardingStationCode) {
        this.deboardingStationCode = deboardingStationCode;
    }

    public boolean isScheduleUpdated() {
        return scheduleUpdated;
    }

    public void setScheduleUpdated(boolean scheduleUpdated) {
        this.scheduleUpdated = scheduleUpdated;
    }

    public String getQuota() {
        return quota;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

    public Collection<TrainPax> getPassengers() {
        return passengers;
    }

    public void setPassengers(Collection<TrainPax> passengers) {
        this.passengers = passengers;
    }

    /**
     * Compares passenger statuses by name, with this itinerary as the baseline. Only passengers of
     * the argument are checked, so passengers present only here are never reported. A name missing
     * here maps to null, so it counts as changed. When two passengers share a name, the later one
     * overwrites the earlier in the map.
     */
    public boolean hasStatusChanged(TrainItinerary trainItinerary) {
        boolean statusChanged = false;
        Map<String, String> map1 = new HashMap<String, String>();
        for (Iterator<TrainPax> iterator = getPassengers().iterator(); iterator
                .hasNext(); ) {
            TrainPax train1Pax = iterator.next();
            map1.put(train1Pax.getName(), train1Pax.getStatus());
        }

        for (Iterator<TrainPax> iterator = trainItinerary.getPassengers()
                .iterator(); iterator.hasNext(); ) {
            TrainPax train2Pax = iterator.next();
            if (!(train2Pax.getStatus()).equals(map1.get(train2Pax.getName()))) {
                statusChanged = true;
                break;
            }
        }
        return statusChanged;
    }

    @Override
    @JsonIgnore
    public String getJourneyDateStr(String format) {
        if (getScheduledBoardTime() == null && getScheduledDepartTime() == null)
            return null;
        return DateUtils
                .formatDate(getScheduledBoardTime() != null ? getScheduledBoardTime()
                        : getScheduledDepartTime(), format, "Asia/Kolkata");
    }

    @Override
    public boolean requiresUserData() {
        return false;
    }

    /**
     * Actual board time is always rewritten as scheduled board time plus the parsed delay. Deboard
     * time is rewritten only when a scheduled deboard time exists, so an earlier deboard time is
     * kept otherwise. A status with no parsable delay resets board time to the schedule.
     */
    public void updateDelayFromRunningStatus() {
        setBoardTime(DateUtils.addMinutes(getScheduledBoardTime(), getDelayFromRunningStatus()));
        if (getScheduledDeboardTime() != null)
            setDeboardTime(DateUtils.addMinutes(getScheduledDeboardTime(), getDelayFromRunningStatus()));
    }

    /**
     * Reads a delay from the free-text running status as hours*60 + minutes. A part counts only
     * when exactly two digits come right before " Hour(s)" or " Minute(s)". A missing part counts
     * as 0. For example, "Late by 01 Hour(s) 25 Minute(s)" gives 60 + 25 = 85. A null or empty
     * status gives 0.
     */
    public int getDelayFromRunningStatus() {
        int delay = 0;
        if (StringUtils.isNotEmpty(getRunningStatus())) {
            Pattern numPattern1 = Pattern.compile(".*(\\d{2}) Hour\\(s\\).*");
            Pattern numPattern2 = Pattern.compile(".*(\\d{2}) Minute\\(s\\).*");
            Matcher m1 = numPattern1.matcher(getRunningStatus());
            Matcher m2 = numPattern2.matcher(getRunningStatus());
            int hour = 0;
            if (m1.find()) {
                try {
                    hour = Integer.parseInt(m1.group(1));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            int minute = 0;
            if (m2.find()) {
                try {
                    minute = Integer.parseInt(m2.group(1));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            delay = (hour * 60) + minute;
        }
        return delay;
    }

    /**
     * True as soon as any one passenger is CNF, so a fully confirmed booking also counts here. An
     * empty list gives false.
     */
    public boolean isPartiallyConfirmed() {
        boolean isPartiallyConfirmed = false;
        for (TrainPax item : getPassengers()) {
            if (PNRStatusEnum.CNF.matches(item.getStatus())) {
                isPartiallyConfirmed = true;
                break;
            }
        }
        return isPartiallyConfirmed;
    }

    /**
     * Starts true and ANDs in each passenger, so an empty passenger list counts as confirmed.
     */
    public boolean isConfirmed() {
        boolean isConfirmed = true;
        for (TrainPax item : getPassengers()) {
            isConfirmed = (PNRStatusEnum.CNF.matches(item.getStatus()))
                    && isConfirmed;
        }
        return isConfirmed;
    }

    /**
     * Starts true and ANDs in each passenger, so an empty passenger list counts as canceled.
     */
    @Override
    public boolean isCanceled() {
        boolean isCanceled = true;
        for (TrainPax item : getPassengers()) {
            isCanceled = (PNRStatusEnum.CAN.matches(item.getStatus()))
                    && isCanceled;
        }
        return isCanceled;
    }

    @JsonIgnore
    public String getStatus() {
        StringBuilder status = new StringBuilder();
        List<TrainPax> paxList = new ArrayList<TrainPax>(getPassengers());
        for (int i = 0; i < paxList.size(); i++) {
            status.append("#" + (i + 1) + " ").append(paxList.get(i).getStatus());
            if (StringUtils.isNotEmpty(paxList.get(i).getSeat())) {
                status.append("(" + paxList.get(i).getSeat() + ")");
            }
            if (i + 1 != paxList.size()) {
                status.append(", ");
            }
        }
        return status.toString();
    }

    @Override
    public boolean isValid() {
        // Validity depends only on lastUpdated being set; no train field is checked.
        return getLastUpdated() != null;
    }

    /**
     * Active means not canceled and the current time is before the deboard time, using the actual
     * time if set and the scheduled time otherwise. With no deboard time at all, the window ends 6
     * hours after boarding. With no passengers, isCanceled() is true, so the itinerary is never
     * active.
     */
    @Override
    public boolean isActive() {
        boolean active = false;
        Date updatedBoardTime = getUpdatedBoardTime();
        if (updatedBoardTime != null && !isCanceled()) {
            Date updatedDeboardTime;
            if (getUpdatedDeboardTime() != null) {
                updatedDeboardTime = getUpdatedDeboardTime();
            } else {
                updatedDeboardTime = DateUtils.addHours(updatedBoardTime, 6);
            }
            active = DateUtils.now().before(updatedDeboardTime);
        }
        return active;
    }

    /**
     * classType has no database column, so it stays null after loading until derived here from
     * fareClass. The parsed value is then cached on the instance. Returns "" when neither field
     * yields a class type.
     */
    public String getFareClassName() {
        if (classType == null && getFareClass() != null) {
            setClassType(ClassTypeEnum.parse(getFareClass()));
        }
        return getClassType() == null ? "" : getClassType().typeName();
    }

    public boolean showDelayStatus() {
        // 21600000 ms = six hours
        return getBoardTime() != null
                && DateUtils.isWithinSecondsOfNow(getBoardTime(), 21600000L);
    }

    /**
     * The raw difference is actual minus scheduled board time. For example, 10:45 against 10:00 is
     * 2,700,000 ms. Returns null unless both times are set.
     */
    public String getDepartureDelay() {
        String departureDelay = null;
        if (getBoardTime() != null && getScheduledBoardTime() != null)
            departureDelay = DateUtils.formatDurationMillis(getBoardTime()
                    .getTime() - getScheduledBoardTime().getTime());
        return departureDelay;
    }

    /**
     * Same as getDepartureDelay but for deboarding, and likewise null unless both times are set.
     */
    public String getArrivalDelay() {
        String arrivalDelay = null;
        if (getDeboardTime() != null && getScheduledDeboardTime() != null)
            arrivalDelay = DateUtils.formatDurationMillis(getDeboardTime()
                    .getTime() - getScheduledDeboardTime().getTime());
        return arrivalDelay;
    }

    /**
     * Only a board time strictly after the schedule counts. Equal times or missing times give
     * false.
     */
    public boolean isDelayed() {
        boolean isDelayed = false;
        if (getBoardTime() != null && getScheduledBoardTime() != null)
            isDelayed = getBoardTime().after(getScheduledBoardTime());
        return isDelayed;
    }

    @Override
    public Date getJourneyDate() {
        return getScheduledBoardTime();
    }

    /**
     * Actual board time if known, otherwise the scheduled one. isActive() depends on this
     * fallback.
     */
    public Date getUpdatedBoardTime() {
        Date retDate = getBoardTime();
        if (retDate == null) {
            retDate = getScheduledBoardTime();
        }
        return retDate;
    }

    /**
     * Actual deboard time if known, otherwise the scheduled one. This may still be null, and
     * isActive() then falls back to 6 hours after boarding.
     */
    public Date getUpdatedDeboardTime() {

        Date retDate = getDeboardTime();
        if (retDate == null) {
            retDate = getScheduledDeboardTime();
        }
        return retDate;
    }

    public String getTrainStatus() {
        return trainStatus;
    }

    public void setTrainStatus(String trainStatus) {
        this.trainStatus = trainStatus;
    }

    public boolean isCoachPositionDataAvailable() {
        return coachPositionDataAvailable;
    }

    public void setCoachPositionDataAvailable(boolean coachPositionDataAvailable) {
        this.coachPositionDataAvailable = coachPositionDataAvailable;
    }

    @Override
    public String toString() {
        // Falls back to the PNR if building the full description throws.
        String returnVal = null;
        try {
            StringBuilder originalString = new StringBuilder(super.toString());
            originalString
                    .append(", ")
                    .append("fare=" + fare + ", fareClass=" + fareClass + ", trainNumber=" + trainNumber
                            + ", trainName=" + trainName + ", departStationName=" + departStationName
                            + ", departStationCode=" + departStationCode + ", scheduledDepartTime="
                            + scheduledDepartTime + ", departTime=" + departTime + ", boardingStationName=" + boardingStationName
                            + ", boardingStationCode=" + boardingStationCode + ", scheduledBoardTime=" + scheduledBoardTime
                            + ", boardTime=" + boardTime + ", arriveStationName=" + arriveStationName + ", arriveStationCode="
                            + arriveStationCode + ", scheduledArriveTime=" + scheduledArriveTime + ", arriveTime="
                            + arriveTime + ", deboardingStationName=" + deboardingStationName + ", deboardingStationCode="
                            + deboardingStationCode + ", scheduledDeboardTime=" + scheduledDeboardTime + ", deboardTime="
                            + deboardTime + ", chartPrepared=" + chartPrepared + ", scheduleUpdated=" + scheduleUpdated
                            + ", runningStatus=" + runningStatus);
            String paxString = "";
            for (Iterator<TrainPax> iterator = getPassengers().iterator(); iterator
                    .hasNext(); ) {
                TrainPax trainPax = iterator.next();
                // Every passenger is followed by "|", so two passengers give "p1|p2|", with a
                // trailing separator.
                paxString += trainPax.toString() + "|";
            }
            originalString.append(", pax=" + paxString);
            returnVal = originalString.toString();
        } catch (Exception e) {
            Crashlytics.logException(e);
            returnVal = getPnr();
        }
        return returnVal;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        try {
            String jsonStr = ObjectMapperHolder.getMapper().writeValueAsString(
                    this);
            JSONObject jsonObj = new JSONObject(jsonStr);
            jsonObj.put("type", "TRAIN");
            return jsonObj;
        } catch (JsonProcessingException e) {
            throw new JSONException(e.getMessage());
        }
    }

}
