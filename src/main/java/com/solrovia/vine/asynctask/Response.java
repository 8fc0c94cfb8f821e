package com.solrovia.vine.asynctask;

/**
 * Base of the task results: error is null on success.
 */
public class Response {

	private Error error;

	public Response(Error error) {
		this.error = error;
	}

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

}
