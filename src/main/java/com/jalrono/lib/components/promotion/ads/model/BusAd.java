/*
 * Holds one bus offer: station names, duration, price with its currency quote, and a deep link.
 * None of these fields take part in BaseAd equality or hashing.
 */
package com.jalrono.lib.components.promotion.ads.model;

import com.jalrono.lib.utils.rates.Quote;

/**
 * Built by CrossSellLoader.parseAd for type "BUS". tourOperator has a setter only and cannot be
 * read back through this class.
 */
public final class BusAd extends BaseAd {

	private String originStationName;

	private String destinationStationName;

	private String tourOperator;

	/**
	 * Filled by parsing the response's duration string as an int, so a non-numeric value makes
	 * parseAd drop the whole ad.
	 */
	private int duration;

	private double price;

	/**
	 * The Quote that CurrencyUtils looks up for the response's currency code, not the code string
	 * itself.
	 */
	private Quote currency;

	private String deepLink;

	public String getOriginStationName() {
		return originStationName;
	}

	public void setOriginStationName(String originStationName) {
		this.originStationName = originStationName;
	}

	public String getDestinationStationName() {
		return destinationStationName;
	}

	public void setDestinationStationName(String destinationStationName) {
		this.destinationStationName = destinationStationName;
	}

	public void setTourOperator(String tourOperator) {
		this.tourOperator = tourOperator;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Quote getCurrency() {
		return currency;
	}

	public void setCurrency(Quote currency) {
		this.currency = currency;
	}

	public void setDeepLink(String deepLink) {
		this.deepLink = deepLink;
	}

	/**
	 * Overrides the abstract BaseAd getter and returns the response's appDeepLink value.
	 */
	@Override
	public String getDeepLink() {
		return deepLink;
	}

}
