/*
 * Stand-in for the triplestore client library (not served by any registry): the rows of a SPARQL
 * SELECT, each a map from variable name to the bare URI, the literal's lexical form or the blank
 * node id, copied out of the store so that callers may write while they read.
 */
package edu.ucsd.library.xdre.triplestore;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BindingIterator {

	private final Iterator<Map<String, String>> rows;

	BindingIterator(List<Map<String, String>> rows) {
		this.rows = rows.iterator();
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public Map<String, String> nextBinding() {
		return rows.next();
	}

	public void close() {
	}
}
