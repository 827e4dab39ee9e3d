/*
 * Holds one package offer with price, currency quote and deep link; as with the other models,
 * equality ignores these fields.
 */
package com.jalrono.lib.components.promotion.ads.model;

import com.jalrono.lib.utils.rates.Quote;

/**
 * Built by CrossSellLoader.parseAd for type "PACKAGE". It has only a destination, and its length
 * is given as nights and days.
 */
public final class PackageAd extends BaseAd {

	private String destinationStationName;

	/**
	 * Nights and days are read as separate integers, and nothing here checks that they agree, e.g.
	 * 3 nights with 4 days.
	 */
	private int nights;

	private int days;

	private double price;

	/**
	 * The Quote that CurrencyUtils returns for the response's currency code.
	 */
	private Quote currency;

	private String deepLink;

	public String getDestinationStationName() {
		return destinationStationName;
	}

	public void setDestinationStationName(String destinationStationName) {
		this.destinationStationName = destinationStationName;
	}

	public int getNights() {
		return nights;
	}

	public void setNights(int nights) {
		this.nights = nights;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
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
	 * Satisfies the abstract BaseAd getter with the response's appDeepLink value.
	 */
	@Override
	public String getDeepLink() {
		return deepLink;
	}

}
