/*
 * Stand-in for the triplestore client library (not served by any registry): one triple, whose
 * object is either an Identifier or a literal.
 */
package edu.ucsd.library.xdre.triplestore;

public class Statement {

	private final Identifier subject;
	private final Identifier predicate;
	private final Identifier object;
	private final String literal;
	private final boolean literalObject;

	public Statement(Identifier subject, Identifier predicate, Identifier object) {
		this.subject = subject;
		this.predicate = predicate;
		this.object = object;
		this.literal = null;
		this.literalObject = false;
	}

	public Statement(Identifier subject, Identifier predicate, String literal) {
		this.subject = subject;
		this.predicate = predicate;
		this.object = null;
		this.literal = literal;
		this.literalObject = true;
	}

	public Identifier getSubject() {
		return subject;
	}

	public Identifier getPredicate() {
		return predicate;
	}

	/** The object, or null when the object is a literal. */
	public Identifier getObject() {
		return object;
	}

	public String getLiteral() {
		return literal;
	}

	public boolean hasLiteralObject() {
		return literalObject;
	}
}
