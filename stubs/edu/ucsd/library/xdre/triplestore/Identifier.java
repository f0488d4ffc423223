/*
 * Stand-in for the triplestore client library (not served by any registry): a URI or a blank node
 * of the store. A blank node is known by its id, so an Identifier with the same id finds the same
 * blank node again.
 */
package edu.ucsd.library.xdre.triplestore;

public class Identifier {

	private String id;
	private final boolean blankNode;

	Identifier(String id, boolean blankNode) {
		this.id = id;
		this.blankNode = blankNode;
	}

	public static Identifier publicURI(String uri) {
		return new Identifier(uri, false);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isBlankNode() {
		return blankNode;
	}

	/** The bare URI, or the blank node id. */
	@Override
	public String toString() {
		return id;
	}
}
