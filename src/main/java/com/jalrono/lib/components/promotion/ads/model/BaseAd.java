/*
 * Base for the ad models: subclasses supply the deep link. Equality uses only the runtime class
 * and type, so two same-type ads with different routes or prices are equal.
 */
package com.jalrono.lib.components.promotion.ads.model;

public abstract class BaseAd {

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public abstract String getDeepLink();

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		BaseAd baseAd = (BaseAd) o;

		return type != null ? type.equals(baseAd.type) : baseAd.type == null;
	}

	@Override
	public int hashCode() {
		return type != null ? type.hashCode() : 0;
	}
}
