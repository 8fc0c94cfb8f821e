/*
 * Lists the four error kinds an ad fetch can report.
 */
package com.torviren.ad;

public enum BFIOErrorCode {
	ID_NOT_FOUND, INTERNAL_ERROR, SERVER_ERROR, NO_FILL
}
