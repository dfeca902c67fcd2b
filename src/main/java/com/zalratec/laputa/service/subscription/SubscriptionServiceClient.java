/*
 * Gives the app one shared subscription client, which passes each subscribe call on to the
 * newsletter SDK's own client.
 */
package com.zalratec.laputa.service.subscription;

/** The app's subscription call; the newsletter SDK's client does the request. */
public class SubscriptionServiceClient
{
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final SubscriptionServiceClient sInstance = new SubscriptionServiceClient();

	public static SubscriptionServiceClient getInstance()
	{
		return sInstance;
	}

	/** Blocking; true when the server took the address. */
	public boolean subscribe(String productKey, String email, String clientGuid)
	{
		return com.dormerex.sdk.subscription.service.subscription.SubscriptionServiceClient
				.getInstace().subscribe(productKey, email, clientGuid, null);
	}
}
