package com.jalrono.mypnrlib.model.notification;

/**
 * <p>
 * Different types of notifications
 * </p>
 * 
 * <p>
 * Every notification type has unique id-space
 * </p>
 */
public enum NotificationTypeEnum {
	/**
	 * Offsets are 10000 apart and are added to a trip id. Codes stay distinct across types only
	 * while trip ids are below 10000.
	 */
	STATUS(10000), DELAY(20000), CHECKIN(30000), NEW_TRIP(40000), ETICKET(50000), CHART_STATUS(60000);

	private final int addressSpace;

	NotificationTypeEnum(int addressSpace) {
		this.addressSpace = addressSpace;
	}

	public int getAddressSpace() {
		return addressSpace;
	}
}
