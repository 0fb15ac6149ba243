/*
 * Carries a resource ID with its format arguments and an optional cause, and builds the message
 * from them each time it is asked.
 */
package com.torvevia.smartservers.bootstrap;

import com.torvevia.smartservers.RESID;

/**
 * Thrown when the bootstrap system fails.
 */
@SuppressWarnings("serial")
public class BootstrapException extends Exception {

	RESID	_resourceID		= null;
	Object[]	_args		= null;

	public BootstrapException(RESID resourceID, Object... args) {
		_resourceID = resourceID;
		_args = args;
	}

	public BootstrapException(RESID resourceID, Exception cause, Object... args) {
		super(cause);
		_resourceID = resourceID;
		_args = args;
	}

	/**
	 * The message corresponding to this exception.
	 */
	@Override
	public String getMessage() {
		// The resource formats the stored arguments on every call.
		return _resourceID.toString(_args);
	}
}
