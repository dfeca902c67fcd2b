/*
 * A constants holder with one public string and no state or methods.
 */
package com.zalratec.laputa.model.subscription;

public class SubscriptionConfiguration {

	/**
	 * The product the newsletter subscription is made for: the product name the market link uses.
	 */
	public static final String LAPUTA_PRODUCT_KEY = "com.zalratec.laputa";
}
