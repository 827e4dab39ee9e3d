/*
 * Holds one cab offer between two stations, with price, currency quote, duration and deep link;
 * none of these fields affect BaseAd equality.
 */
package com.jalrono.lib.components.promotion.ads.model;

import com.jalrono.lib.utils.rates.Quote;

/**
 * Built by CrossSellLoader.parseAd for type "CAB".
 */
public final class CabAd extends BaseAd {

	private String originStationName;

	private String destinationStationName;

	private double price;

	/**
	 * The Quote that CurrencyUtils returns for the response's currency code.
	 */
	private Quote currency;

	/**
	 * Read as an integer from the response, unlike bus and flight ads, whose duration is parsed
	 * from a string.
	 */
	private int duration;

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

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setDeepLink(String deepLink) {
		this.deepLink = deepLink;
	}

	/**
	 * Satisfies the abstract BaseAd getter with the response's appDeepLink value.
	 */
	@Override
	public String getDeepLink() {
		return deepLink;
	}

}
