package edu.ucsd.itd.dams.utilities.share;

import edu.ucsd.library.xdre.triplestore.BindingIterator;
import edu.ucsd.library.xdre.triplestore.Identifier;
import edu.ucsd.library.xdre.triplestore.Statement;
import edu.ucsd.library.xdre.triplestore.StatementIterator;
import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;
import edu.ucsd.library.xdre.triplestore.impl.AllegrographImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The API that TripleStoreManager.getTripleStoreUtils hands out, with the parts that the Utils
 * classes share. Ids live in the ark namespace; "dc:", "xdre:", "rdf:" and "rdfs:" name the other
 * namespaces.
 */
public abstract class TripleStoreUtils {

	public static long OFF_TIME = 0;
	public static long WORK_TIME = 0;
	public static long LUNCH_TIME = 0;
	public static long LUNCH_END_TIME = 0;

	/** Each namespace prefix with its base, in the order that createIdentifier tests them. */
	private static final String[][] NAMESPACES = {
			{TripleStoreConstants.NAMESPACE_DC, TripleStoreConstants.DC_BASE},
			{TripleStoreConstants.NAMESPACE_XDRE, TripleStoreConstants.XDRE_BASE},
			{TripleStoreConstants.NAMESPACE_RDF, TripleStoreConstants.RDF_BASE},
			{TripleStoreConstants.NAMESPACE_RDFS, TripleStoreConstants.RDFS_BASE}};

	protected TripleStore ts;
	protected String tsName;

	public TripleStoreUtils(TripleStore ts, String tsName) {
		this.ts = ts;
		this.tsName = tsName;
	}

	public TripleStore getTripleStore() {
		return ts;
	}

	public String getTripleStoreName() {
		return tsName;
	}

	public void setLimit(int limit) {
		// Only Allegrograph stores take a select limit.
		if (ts instanceof AllegrographImpl)
			((AllegrographImpl) ts).setSelectLimit(limit);
	}

	public Identifier createBlankNode() throws TripleStoreException {
		return ts.blankNode();
	}

	public String getBNKey(Identifier bNode) {
		return getBNKey(bNode.getId());
	}

	/**
	 * Blank node ids become map keys that carry the triplestore name: "b1" gives "b1|" plus the
	 * name, and a key stays as it is.
	 */
	public String getBNKey(String bnId) {
		return bnId.endsWith(tsName) ? bnId : bnId + "|" + tsName;
	}

	/** The text before the first "|"; a key with none, or one at index 0, is returned whole. */
	public String getBNIdFromKey(String bnKey) {
		int sep = bnKey.indexOf("|");
		return sep > 0 ? bnKey.substring(0, sep) : bnKey;
	}

	public static Identifier createIdentifier(String id) {
		if (id.indexOf(':') > 0) {
			String url = id;
			for (String[] ns : NAMESPACES) {
				if (id.indexOf(ns[0]) >= 0) {
					url = url.replace(ns[0], ns[1]);
					break;
				}
			}
			return Identifier.publicURI(url);
		}
		return Identifier.publicURI(TripleStoreConstants.ARK_URL_PREFIX + id);
	}

	/**
	 * Shortens a URL to an id, the inverse of createIdentifier. The xdre base lies under the ark
	 * base, so the ark base is tested last. Other input is returned unchanged.
	 */
	public static String getSubjectIdFromUrl(String url) {
		for (String[] ns : NAMESPACES) {
			if (url.indexOf(ns[1]) >= 0)
				return url.replace(ns[1], ns[0]);
		}
		return url.replace(TripleStoreConstants.ARK_URL_PREFIX, "");
	}

	/**
	 * A SELECT in which each given field becomes a fixed term, and each missing or empty one stays
	 * a variable. The value is a quoted literal.
	 */
	public static String getFindTriplesSparql(String subject, String predicate, String object) {
		String sparql = "PREFIX ns: <" + TripleStoreConstants.ARK_URL_PREFIX + "> "
				+ "SELECT ?subject ?predicate ?object "
				+ "WHERE {THIS_SUBJECT THIS_PREDICATE THIS_OBJECT}";
		sparql = fill(sparql, "?subject ", "THIS_SUBJECT",
				subject == null || subject.isEmpty() ? null : toIri(subject));
		sparql = fill(sparql, "?predicate ", "THIS_PREDICATE",
				predicate == null || predicate.isEmpty() ? null : toIri(predicate));
		sparql = fill(sparql, " ?object", "THIS_OBJECT", object == null || object.isEmpty() ? null
				: "\"" + object.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'") + "\"");
		return sparql;
	}

	public static String getValue(Map bindings, String name) {
		return (String) bindings.get(name);
	}

	/** The current time in the getDateFormat() pattern of the Utils classes. */
	public static String getCurrentTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	/** The first subject with the value for the predicate, as an id; null when none has it. */
	public String querySubjectId(String predicate, String value) throws TripleStoreException {
		String subjectId = null;
		BindingIterator it = null;
		try {
			it = twinqlSelect(getFindTriplesSparql(null, predicate, value));
			if (it.hasNext()) {
				subjectId = getSubjectIdFromUrl(getValue(it.nextBinding(), "subject"));
			}
		} finally {
			if (it != null) {
				it.close();
			}
		}
		return subjectId;
	}

	// A given term drops its variable from the SELECT list, which is the only place the variable
	// stands before the placeholders are filled, and fills its placeholder; a missing one leaves
	// the variable in the pattern.
	private static String fill(String sparql, String variable, String placeholder, String term) {
		if (term == null)
			return sparql.replace(placeholder, variable.trim());
		return sparql.replace(variable, "").replace(placeholder, term);
	}

	// Percent-encodes the characters that may not stand inside <...>
	private static String toIri(String id) {
		StringBuilder sb = new StringBuilder("<" + TripleStoreConstants.ARK_URL_PREFIX);
		for (char c : id.toCharArray()) {
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)
				sb.append(String.format("%%%02X", (int) c));
			else
				sb.append(c);
		}
		return sb.append('>').toString();
	}

	public abstract BindingIterator twinqlSelect(String query) throws TripleStoreException;

	public abstract long sqarqlCount(String query) throws TripleStoreException;

	public abstract String getLiteralValue(String subjectId, String predicate) throws TripleStoreException;

	public abstract StatementIterator listStatements(Identifier subject, Identifier predicate,
			Identifier object) throws TripleStoreException;

	public abstract List<Statement> listStatements(Identifier subject) throws TripleStoreException;

	public abstract StatementIterator listLiteralStatements(String subject, String predicate,
			String literal) throws TripleStoreException;

	public abstract void addOrUpdateTag(String subject, String predicate) throws TripleStoreException;

	public abstract boolean hasPredicate(String subjectId, String predicate) throws TripleStoreException;

	public abstract boolean hasPredicate(Identifier subject, Identifier predicate) throws TripleStoreException;

	public abstract String getObjectValue(String subjectId, String predicate) throws TripleStoreException;

	public abstract BindingIterator lookupChildElements(String subjectId) throws TripleStoreException;

	public abstract Map listTopLevelItemData(String itemId) throws TripleStoreException;

	public abstract void deleteTriples(String subject, String predicate, String object)
			throws TripleStoreException;

	public abstract void addLiteralStatements(String subject, String predicate, String object)
			throws TripleStoreException;

	public abstract void insertStatements(List stmts, Identifier graphId) throws TripleStoreException;

	public abstract void deleteStatements(List stmts) throws TripleStoreException;

	public abstract void updateTags(List stmts) throws TripleStoreException;

	public abstract void updateLiteralValue(String subject, String predicate, String orig, String object)
			throws TripleStoreException;

	public abstract List<Statement> listBlankNode(String subject, String blankNodeId)
			throws TripleStoreException;

	public abstract void getAllStatements(Identifier subject, Map<String, List<Statement>> stmtMap)
			throws TripleStoreException;

	public abstract Map<String, List<Statement>> getAllStatements(String subjectId) throws TripleStoreException;

	public abstract void appendStatements(Map<String, List<Statement>> stmtMap, String subjectId)
			throws TripleStoreException;

	public abstract Map<String, Identifier> getAllBlankNodes(String subjectId) throws TripleStoreException;

	public abstract long getQueryStartTime();

	public abstract List<String> listSubjects(String predicateURI) throws TripleStoreException;

	public abstract List<String> listSubjects(Identifier predicate) throws TripleStoreException;

	public abstract void resetQueryStartTime();

	public abstract long getQueryTime();

	public abstract long countTriples(String collection, String predicate) throws TripleStoreException;
}
