/*
 * Wraps one ErrorType that says why a request failed. A response with no Error counts as a
 * success.
 */
package com.solrovia.vine.asynctask;

public class Error {

	public static enum ErrorType {
		NETWORK_FAIL, SERVER_FAIL, PARSING_FAIL, INFO_NOT_RECEIVED, RATE_LIMIT
	}

	ErrorType errorType;

	public Error(ErrorType errorType) {
		this.errorType = errorType;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

}
