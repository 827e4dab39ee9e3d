/*
 * Holds one flight offer with duration, price, currency quote and deep link; only the runtime
 * class and type take part in equality.
 */
package com.jalrono.lib.components.promotion.ads.model;

import com.jalrono.lib.utils.rates.Quote;

/**
 * Built by CrossSellLoader.parseAd for type "FLIGHT". Places are codes rather than station names.
 */
public final class FlightAd extends BaseAd {

	private String originCode;

	private String destinationCode;

	/**
	 * Parsed by parseAd from a string value, so a non-numeric string drops the ad.
	 */
	private int duration;

	private double price;

	/**
	 * The Quote that CurrencyUtils returns for the response's currency code.
	 */
	private Quote currency;

	private String deepLink;

	public String getOriginCode() {
		return originCode;
	}

	public void setOriginCode(String originCode) {
		this.originCode = originCode;
	}

	public String getDestinationCode() {
		return destinationCode;
	}

	public void setDestinationCode(String destinationCode) {
		this.destinationCode = destinationCode;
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
	 * Returns the appDeepLink value, the only link this model carries.
	 */
	@Override
	public String getDeepLink() {
		return deepLink;
	}

}
