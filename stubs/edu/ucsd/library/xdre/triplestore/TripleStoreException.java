/*
 * Stand-in for the triplestore client library (not served by any registry): the checked exception
 * that its calls throw.
 */
package edu.ucsd.library.xdre.triplestore;

public class TripleStoreException extends Exception {

	public TripleStoreException(String message) {
		super(message);
	}

	public TripleStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
