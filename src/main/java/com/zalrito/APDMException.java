/*
 * Checked exception that carries only a message; recording processing throws it when a recording
 * fails.
 */
package com.zalrito;

public class APDMException extends Exception {

	public APDMException(String message) {
		super(message);
	}
}
