/*
 * Stand-in for the triplestore client library (not served by any registry): a connection to the
 * relational triplestore, on the same in-memory graph code as every TripleStore here.
 */
package edu.ucsd.library.xdre.triplestore;

import java.util.Properties;

public class RelationalTripleStore extends TripleStore {

	public RelationalTripleStore(Properties props) {
		super(props);
	}
}
