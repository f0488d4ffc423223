/*
 * Stand-in for the triplestore client library (not served by any registry): a connection to an
 * AllegroGraph server, on the same in-memory graph code as every TripleStore here.
 */
package edu.ucsd.library.xdre.triplestore.impl;

import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;

import java.util.Properties;

public class AllegrographImpl extends TripleStore {

	public AllegrographImpl(Properties props) {
		super(props);
	}

	/** sparqlSelect returns at most this many rows; 0 or less means no limit. */
	public void setSelectLimit(int limit) {
		selectLimit = limit;
	}

	/** An in-memory graph keeps its own indexes up to date, so there is nothing to rebuild. */
	public void indexAllTriples() throws TripleStoreException {
	}
}
