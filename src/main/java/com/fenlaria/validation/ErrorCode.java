/*
 * Keeps error flags as bits of one int; setError ORs flags in and reset clears them all.
 */
package com.fenlaria.validation;

public class ErrorCode {
	private static final int ERROR_OK								= 0x00000000;
	
	private int iErrorCode;

	public ErrorCode() {
		reset();
	}
	
	public final boolean hasError(int iError) {
		// True only if every bit of iError is set, so a zero mask is always true.
		return (iErrorCode & iError) == iError;
	}
	
	public final void setError(int iError) {
		iErrorCode |= iError;
	}
	
	public final boolean hasErrors() {
		return iErrorCode != ERROR_OK;
	}
	
	public void reset() {
		this.iErrorCode = ERROR_OK;
	}
}
