/*
 * Stand-in for the triplestore client library (not served by any registry): the statements that a
 * call found, copied out of the store so that callers may write while they read.
 */
package edu.ucsd.library.xdre.triplestore;

import java.util.Iterator;
import java.util.List;

public class StatementIterator {

	private final Iterator<Statement> statements;

	StatementIterator(List<Statement> statements) {
		this.statements = statements.iterator();
	}

	public boolean hasNext() {
		return statements.hasNext();
	}

	public Statement next() {
		return statements.next();
	}

	public Statement nextStatement() {
		return statements.next();
	}

	public void close() {
	}
}
