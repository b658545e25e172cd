package org.meldalia.fatworm.test;

/**
 * Exceptions that could happen during test
 * 
 *
 */
public class FatTestException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public FatTestException(String msg) {
		super(msg);
	}

	public FatTestException(String msg, Throwable e) {
		super(msg, e);
	}
}
