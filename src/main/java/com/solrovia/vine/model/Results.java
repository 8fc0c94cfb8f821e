/*
 * Wraps a single Result value, held in a field that shares its type's name.
 */
package com.solrovia.vine.model;

public class Results {
	Result Result;

	public Result getResult() {
		return Result;
	}

	public void setResult(Result result) {
		this.Result = result;
	}
	
	
}
