/*
 * Holds the single city-deal ad that parseCityDeal builds from the bbc response; its type is
 * always set to BLABLA there.
 */
package com.jalrono.lib.components.promotion.ads.model;

public final class CityDealAd extends BaseAd {

	private String originCity;

	private String destinationCity;

	/**
	 * Filled from the lower-case deeplink key, and appInstallLink from appinstalllink.
	 */
	private String deepLink;

	private String appInstallLink;

	/**
	 * Boxed Integer, so it can hold null, unlike the primitive double prices of the other ad
	 * models.
	 */
	private Integer avgPrice;

	private String link;

	public String getOriginCity() {
		return originCity;
	}

	public void setOriginCity(String originCity) {
		this.originCity = originCity;
	}

	public String getDestinationCity() {
		return destinationCity;
	}

	public void setDestinationCity(String destinationCity) {
		this.destinationCity = destinationCity;
	}

	public Integer getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(Integer avgPrice) {
		this.avgPrice = avgPrice;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	@Override
	public String getDeepLink() {
		return deepLink;
	}

	public void setDeepLink(String deepLink) {
		this.deepLink = deepLink;
	}

	public String getAppInstallLink() {
		return appInstallLink;
	}

	public void setAppInstallLink(String appInstallLink) {
		this.appInstallLink = appInstallLink;
	}
}
