/*
 * Holds the outcome of an operation: an optional exception and a code that starts at -1.
 */
package com.evvinia.lib.shelfapps;

public class OperationResult
{
	public Exception error = null;
	public int code = -1;
}
