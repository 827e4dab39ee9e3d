package com.jalrono.lib.utils.rates;

/**
 * Represents a single currency quote.
 */
public final class Quote {

	private String name;

	private String currency;

	private double amount;

	/**
	 * Fields are private and have no setters, so values are fixed at construction.
	 */
	public Quote(String name, String currency, double amount) {
		this.name = name;
		this.amount = amount;
		this.currency = currency;
	}

	/**
	 * The rate: how much of this currency one unit of the rates' base currency buys.
	 */
	public double getAmount() {
		return amount;
	}
}
