package com.zalbezo.gp.utils;

/**
 * Stand-in for Google Play in-app billing: the result of a billing call.
 */
public class IabResult {

	private int response;
	private String message;

	public IabResult(int response, String message) {
		this.response = response;
		// The message is kept as given, unlike the billing sample's IabResult, which appends a
		// response description.
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
