/*
 * Wraps a TripleStore with string-based helpers to read, tag, insert, update and delete RDF
 * statements, plus static counters that coordinate threads around store reindexing. Reads bracket
 * each store call with increaseQueryConnections and decreaseQueryConnections, and single writes do
 * the same with the update or delete counters. Batch writes first poll until queryConnections is
 * zero, then hold the shared log monitor for their whole loop. Each counted write raises
 * updatedCount, and once it passes MAX_UPDATE_COUNT the next batch or counted update calls
 * optimized, whose optimizing flag makes tryWait stall new operations. A separate _lock guards a
 * shared/exclusive lock pair that separates processes from store synchronization.
 */
package edu.ucsd.itd.dams.utilities.share;

import edu.ucsd.library.xdre.triplestore.BindingIterator;
import edu.ucsd.library.xdre.triplestore.Identifier;
import edu.ucsd.library.xdre.triplestore.Statement;
import edu.ucsd.library.xdre.triplestore.StatementIterator;
import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;
import edu.ucsd.library.xdre.triplestore.impl.AllegrographImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TagTripleStoreUtils extends TripleStoreUtils
{
	/**
	 * Threshold for updatedCount: a count of 301 or more at the start of a batch or a counted
	 * update triggers optimized.
	 */
	private static final int MAX_UPDATE_COUNT = 300;
    private static Logger log = Logger.getLogger(TagTripleStoreUtils.class);
	/**
	 * Volatile because tryWait and indexTripleStore read it without holding any monitor.
	 */
	private static volatile boolean optimizing = false;
	private static long optimizingStartTime = 0l;
	/**
	 * These counters are static, so they are shared by every instance. Their increments and
	 * decrements happen inside synchronized(log) blocks.
	 */
	private static int queryConnections = 0;
	private static int deleteConnections = 0;
	private static int updateConnections = 0;
	private static int updatedCount = 0;
	/**
	 * Per instance and zero until resetQueryStartTime is called, so before that getQueryTime
	 * returns the full epoch time.
	 */
	private long queryStartTime = 0l;
	/**
	 * tsSynchronizing and activeProcesses are read and written only under _lock.
	 */
	private static boolean tsSynchronizing = false;
	private static int activeProcesses = 0;

	private static Object _lock = new Object();
	
	public TagTripleStoreUtils(TripleStore ts, String tsName) 
	{
		super(ts, tsName);
	}
	
	@Override
	public TripleStore getTripleStore() {
		return ts;
	}

	@Override
	public String getTripleStoreName() {
		return tsName;
	}
	
	@Override
	public void setLimit(int limit) {
		// Only an AllegrographImpl store takes the limit; any other store type ignores the call.
		if (ts instanceof AllegrographImpl)
			((AllegrographImpl)ts).setSelectLimit(limit);
	}

	@Override
	public Identifier createBlankNode() throws TripleStoreException {
		return ts.blankNode();
	}
	
	@Override
	public BindingIterator twinqlSelect(String sparql) throws TripleStoreException
	{
		// The counter is released as soon as the iterator is returned, so it covers opening the
		// query but not reading its results.
		try {
			increaseQueryConnections();
			return ts.sparqlSelect(sparql);
		} finally {
			decreaseQueryConnections();
		}
	}
	
	@Override
	public long sqarqlCount(String sparql) throws TripleStoreException {
		try {
			increaseQueryConnections();
			return ts.sparqlCount(sparql);
			
		} finally {
			decreaseQueryConnections();
		}
	}
	
	@Override
	public String getLiteralValue(String subject, String predicate) throws TripleStoreException
	{
		// Returns the first literal the store yields, or null when there is none; the iterator is
		// closed even if reading it throws.
		String result = null;
		StatementIterator iter = null;
		
		try {
			iter = listLiteralStatements(subject, predicate, null);
			if (iter.hasNext())
				result = iter.next().getLiteral();
		} finally {
			if (iter != null)
				iter.close();
		}
		
		return result;
	}

	@Override
	public StatementIterator listStatements(Identifier subject, Identifier predicate, Identifier object) throws TripleStoreException 
	{
		try {
			increaseQueryConnections();
			return ts.listStatements(subject, predicate, object);
		} finally {
			decreaseQueryConnections();
		}
	}
	
	/**
	 * The xdre namespace lies under the ns: base, so it must be tested first. Otherwise an xdre
	 * term would be cut to a path relative to the ns: base instead of becoming xdre:name. replace
	 * substitutes every occurrence of the base, not only a leading one.
	 */
	public static String getSubjectIdFromUrl(String url)
	{
		if (url.indexOf("http://libraries.ucsd.edu/ark:/20775/bb3448106g/xdre.rdf#") >= 0)
			return url.replace("http://libraries.ucsd.edu/ark:/20775/bb3448106g/xdre.rdf#", "xdre:");
		else if (url.indexOf("http://libraries.ucsd.edu/ark:/20775/") >= 0)
			return url.replace("http://libraries.ucsd.edu/ark:/20775/", "");
		else if (url.indexOf("http://purl.org/dc/elements/1.1/") >= 0)
			return url.replace("http://purl.org/dc/elements/1.1/", "dc:");
		else if (url.indexOf("http://www.w3.org/1999/02/22-rdf-syntax-ns#") >= 0)
			return url.replace("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf:");
		else if (url.indexOf("http://www.w3.org/2000/01/rdf-schema#") >= 0)
			return url.replace("http://www.w3.org/2000/01/rdf-schema#", "rdfs:");
		else
			return url;
	}

	public static String getSubjectIdFromKey(String bnkey)
	{
		// Keeps the text before the first underscore, so "abc_2" gives "abc". A key with no
		// underscore, or one that starts with one (ix is 0), is returned whole.
		int ix = bnkey.indexOf("_");
		if (ix > 0)
			return bnkey.substring(0, ix);
		else
			return bnkey;
	}
	
	@Override
	public StatementIterator listLiteralStatements(String subject, String predicate, String literal) throws TripleStoreException 
	{
		Identifier subjectId = null;
		Identifier predicateId = null;

		// A null subject or predicate stays a null identifier and is passed to the store as such,
		// the same form listSubjects uses for an open subject.
		if (subject != null)
			subjectId = createIdentifier(subject);
		if (predicate != null)
			predicateId = createIdentifier(predicate);
		
		try {
			increaseQueryConnections();
			return ts.listLiteralStatements(subjectId, predicateId, literal);
		} finally {
			decreaseQueryConnections();
		}
	}

	@Override
	public void addOrUpdateTag(String subject, String predicate) throws TripleStoreException 
	{
		// The tag's value is the current timestamp. An existing tag is replaced through
		// updateLiteralValue with a null old value; otherwise it is added.
		if (hasPredicate(subject, predicate))
			updateLiteralValue(subject, predicate, null, getCurrentTimestamp());
		else
			addLiteralStatements(subject, predicate, getCurrentTimestamp());
	}
	
	@Override
	public boolean hasPredicate(String subject, String predicate) throws TripleStoreException 
	{
		StatementIterator statements = null;
		boolean result = false;
		
		try
		{
			// listLiteralStatements counts its own query connection, so this method does not count
			// one itself.
			statements = listLiteralStatements(subject, predicate, null);
			if (statements != null)
				result = statements.hasNext();
				
		} finally {
			if (statements != null)
				statements.close();
		}
		
		return result;
	}
	
	@Override
	public boolean hasPredicate(Identifier subject, Identifier predicate) throws TripleStoreException 
	{
		StatementIterator statements = null;
		boolean result = false;
		
		try
		{
			increaseQueryConnections();
			// Calls the store directly, so this overload has to take and release the query count
			// itself.
			statements = ts.listLiteralStatements(subject, predicate, null);
			if (statements != null)
				result = statements.hasNext();
				
		} finally {
			decreaseQueryConnections();
			if (statements != null)
				statements.close();
		}
		
		return result;
	}
	
	@Override
	public String getObjectValue(String subject, String predicate) throws TripleStoreException 
	{
		BindingIterator iter = null;
		String value = null;
		
		// Subject and predicate are fixed in the query, so ?object is the only selected variable,
		// and only the first binding is read.
		String sparql = getFindTriplesSparql(subject, predicate, null);
		
		try
		{
			iter = twinqlSelect(sparql);
			if (iter.hasNext())
			{
				Map result = iter.nextBinding();
				value = getValue(result, "object");
			}
			
		} finally {
			if (iter != null)
				iter.close();
		}
		
		return value;
	}
	
	@Override
	public BindingIterator lookupChildElements(String parentSubject) throws TripleStoreException 
	{
		String sparql = "PREFIX ns: <http://libraries.ucsd.edu/ark:/20775/> " + 
	                    "SELECT ?subject ?title " +
	                    "WHERE {" +
	                    "PARENT_SUBJECT ns:bb1502546x ?subject . " +
	                    "PARENT_SUBJECT ns:bb3652744n ?title" +
	                    "}";
		// Both PARENT_SUBJECT placeholders are replaced by the same encoded IRI, so title and
		// child must hang off the same parent.
		sparql = sparql.replace("PARENT_SUBJECT", nsIri(parentSubject));
		
		return twinqlSelect(sparql);
		
	}

	public static String getValue(Map bindings, String name)
	{
		// Yields null when the name is unbound, and throws ClassCastException when the bound value
		// is not a String.
		return (String)bindings.get(name);
	}
	
	// escapes a value for use inside a quoted SPARQL literal
	private static String escapeLiteral(String value)
	{
		if (value == null)
			return null;
		// Backslashes are doubled first so that the escapes added afterwards are not doubled
		// again; a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
	}
	
	// builds a full IRI reference in the ns: namespace for a local identifier
	private static String nsIri(String id)
	{
		// Uses the same base as the ns: prefix. Control characters, space and the listed
		// IRI-illegal characters become %XX, so "a b" yields <base a%20b> with %20 in place of the
		// space.
		StringBuilder sb = new StringBuilder("<http://libraries.ucsd.edu/ark:/20775/");
		for (int i = 0; i < id.length(); i++)
		{
			char c = id.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)
				sb.append(String.format("%%%02X", (int) c));
			else
				sb.append(c);
		}
		return sb.append('>').toString();
	}
	
	/**
	 * Each non-empty term replaces its placeholder and drops its variable from SELECT. Subject
	 * "x", predicate "y" and a null object give SELECT ?object WHERE {<x-IRI> <y-IRI> ?object}.
	 * Subject and predicate become ns: IRIs, while the object is a quoted string literal. Empty
	 * strings count as unbound.
	 */
	public static String getFindTriplesSparql(String subject, String predicate, String object)
	{
		String sparql = "PREFIX ns: <http://libraries.ucsd.edu/ark:/20775/> " + 
		"SELECT ?subject ?predicate ?object " +
		"WHERE {THIS_SUBJECT THIS_PREDICATE THIS_OBJECT}";
		
		if (subject != null && subject.length() > 0)
		{
			sparql = sparql.replace("?subject ", "");
			sparql = sparql.replace("THIS_SUBJECT", nsIri(subject));

		} else {
			sparql = sparql.replace("THIS_SUBJECT", "?subject");
		}

		if (predicate != null && predicate.length() > 0)
		{
			sparql = sparql.replace("?predicate ", "");
			sparql = sparql.replace("THIS_PREDICATE", nsIri(predicate));
			
		} else {
			sparql = sparql.replace("THIS_PREDICATE", "?predicate");
		}

		if (object != null && object.length() > 0)
		{
			sparql = sparql.replace(" ?object", "");
			sparql = sparql.replace("THIS_OBJECT", "\"" + escapeLiteral(object) + "\"");
			
		} else {
			sparql = sparql.replace("THIS_OBJECT", "?object");
		}
		
		return sparql;
	}
	
	@Override
	public Map listTopLevelItemData(String subject) throws TripleStoreException 
	{
		// Groups literals by compacted predicate: two dc:title statements give {"dc:title":
		// [first, second]}. The outer count keeps the query registered while iterating, because
		// listLiteralStatements releases its own count on return.
		Map dataMap = new HashMap();
		StatementIterator iter = null;
		Statement stmt = null;
		
		String predicateId = null;
		String literalValue = null;
		List values = null;
		
		try
		{
			increaseQueryConnections();
			iter = listLiteralStatements(subject, null, null);
			
			while (iter.hasNext())
			{
				stmt = iter.next();
				predicateId = getSubjectIdFromUrl(stmt.getPredicate().toString());
				literalValue = stmt.getLiteral();

				values = (List)dataMap.get(predicateId);
				if (values != null)
					values.add(literalValue);
				else {
					values = new ArrayList();
					values.add(literalValue);
					dataMap.put(predicateId, values);
				}
			}
		} finally {
			decreaseQueryConnections();
			if (iter != null)
				iter.close();
		}
		
		return dataMap;
	}

	@Override
	public void deleteTriples(String subject, String predicate, String literalValue) throws TripleStoreException
	{
		try
		{
			increaseDeleteConnections();
			// increaseDeleteConnections also raises updatedCount, but it never starts optimized.
			ts.removeLiteralStatements(createIdentifier(subject), createIdentifier(predicate), literalValue);
		} finally {
			decreaseDeleteConnections();
		}
	}

	@Override
	public void addLiteralStatements(String subject, String predicate, String literalValue) throws TripleStoreException
	{
		try
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			increaseUpdateConnections(this);
			// The subject's own identifier is used as the statement context, as updateTags and
			// updateLiteralValue also do.
			ts.addLiteralStatement(createIdentifier(subject), 
									createIdentifier(predicate), 
									literalValue, 
									createIdentifier(subject));
		} finally {
			decreaseUpdateConnections();
		}
	}

	@Override
	public void insertStatements(List statements, Identifier context) throws TripleStoreException
	{
		Statement stmt = null;
		Identifier subject = null;
		Identifier predicate = null;
		Identifier object = null;
		String literal = null;
		
		// Polls once a second until no query is counted, then takes the log monitor. That also
		// blocks every increase and decrease call until the batch ends.
		while (queryConnections > 0)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		synchronized(log)
		{
			try
			{
				updateConnections++;
				// Checked once per batch before writing, so a large batch can push updatedCount
				// far past the threshold and optimizing waits for the next call.
				if (updatedCount >  MAX_UPDATE_COUNT)
					optimized(this);
				for (int i = 0; i < statements.size(); i++)
				{
					stmt = (Statement)statements.get(i);
					subject = stmt.getSubject();
					predicate = stmt.getPredicate();
					// Statements missing a subject or predicate are printed and skipped without
					// being counted.
					if (subject != null && predicate != null)
					{
						if (stmt.hasLiteralObject())
						{
							literal = stmt.getLiteral();
							if (literal != null)
								ts.addLiteralStatement(subject, predicate, literal, context);
							else
								literal = "NULL";
							
						} else {
							object = stmt.getObject();
							if (object != null)
								ts.addStatement(subject, predicate, object, context);
							else
								System.out.println("Error: NULL identifier found in XDRE Manager Triplestore Insert " + 
										subject.getId() + " -> " + predicate.getId() + " -> " + object);
						}
						// Counts every statement that has a subject and predicate, even when a
						// null literal or object meant nothing was written.
						updatedCount++;
					} else
						System.out.println("XDRE Manager Triplestore Insert NULL Error : " + 
							(subject != null ? subject.getId() : null) + " -> " + 
							(predicate != null ? predicate.getId() : null));
				}
			} finally {
				updateConnections--;
			}
		}
	}

	@Override
	public void deleteStatements(List statements) throws TripleStoreException
	{
		Statement stmt = null;
		
		// Same query wait and log lock as insertStatements, but this path never calls optimized;
		// each statement still adds to updatedCount.
		while (queryConnections > 0)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		synchronized(log)
		{
			try
			{
				updateConnections++;
				for (int i = 0; i < statements.size(); i++)
				{
					stmt = (Statement)statements.get(i);
					if (stmt.hasLiteralObject())
						ts.removeLiteralStatements(stmt.getSubject(), stmt.getPredicate(), stmt.getLiteral());
					else
						ts.removeStatements(stmt.getSubject(), stmt.getPredicate(), stmt.getObject());
					updatedCount++;
				}
			} finally {
				updateConnections--;
			}
		}
	}
	
	@Override
	public void updateTags(List statements) throws TripleStoreException
	{
		Statement stmt = null;
		Identifier subject = null;
		Identifier predicate = null;
		Identifier object = null;
		String literal = null;
		
		while (queryConnections > 0)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		synchronized(log)
		{
			try
			{
				updateConnections++;
				// Same query wait, lock and threshold check as insertStatements.
				if (updatedCount >  MAX_UPDATE_COUNT)
					optimized(this);
				
				StatementIterator iter = null;
				
				for (int i = 0; i < statements.size(); i++)
				{
					stmt = (Statement)statements.get(i);
					subject = stmt.getSubject();
					predicate = stmt.getPredicate();
					
					// Any old value, a literal or a resource, is removed. An empty or null new
					// literal removes the old value and adds nothing.
					iter = ts.listStatements(subject, predicate, null);
					// The probe only needs existence, so the iterator is closed before any write.
					boolean hasValue = iter.hasNext();
					iter.close();
					if (hasValue) {
						// Removes every value of the predicate, so two old values and one new
						// literal leave exactly one value. The removal counts once however many
						// triples it drops.
						ts.removeStatements(subject, predicate, null);
						updatedCount++;
					}
							
					if (stmt.hasLiteralObject()) {
						literal = stmt.getLiteral();
						if (literal != null && literal.length() > 0) {
							ts.addLiteralStatement(subject, predicate, literal, subject);
							updatedCount++;
						}
						
					} else {
						object = stmt.getObject();
						if (object != null) {
							ts.addStatement(subject, predicate, object, subject);
							updatedCount++;
						}
					}
				}
			} finally {
				updateConnections--;
			}
		}
	}

	@Override
	public void updateLiteralValue(String subject, String predicate, String oldValue, String newValue) throws TripleStoreException
	{
		try
		{
			// Waits until no query is counted, but unlike the batch methods it does not hold the
			// log monitor across the delete and add.
			while (queryConnections > 0)
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// The update is counted before the delete, so the finally block always has a count to
			// take back. The delete counts toward updatedCount again through
			// increaseDeleteConnections.
			increaseUpdateConnections(this);
			deleteTriples(subject, predicate, oldValue);
			// Runs only after deleteTriples returns; if the delete throws, no new value is added.
			ts.addLiteralStatement(createIdentifier(subject), 
									createIdentifier(predicate), 
									newValue, 
									createIdentifier(subject));
		} finally {
			decreaseUpdateConnections();
		}
	}

	public static Identifier createIdentifier(String id)
	{
		// An id with a colon after the first character is treated as prefixed or absolute. Only
		// the first prefix matched, tested in the order dc, xdre, rdf, rdfs, is expanded, and
		// replaceAll expands every occurrence of it. "rdfs:label" does not match "rdf:" because of
		// the s. An id without such a colon, like "abc", is appended to the ns: base.
		if (id.indexOf(':') > 0)
		{
			String url = id;
			if (id.indexOf("dc:") >= 0)
				url = url.replaceAll("dc:", "http://purl.org/dc/elements/1.1/");
			else if (id.indexOf("xdre:") >= 0)
				url = url.replaceAll("xdre:", "http://libraries.ucsd.edu/ark:/20775/bb3448106g/xdre.rdf#");
			else if (id.indexOf("rdf:") >= 0)
				url = url.replaceAll("rdf:", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			else if (id.indexOf("rdfs:") >= 0)
				url = url.replaceAll("rdfs:", "http://www.w3.org/2000/01/rdf-schema#");

			return Identifier.publicURI(url);
		} else {
			return Identifier.publicURI("http://libraries.ucsd.edu/ark:/20775/" + id);
		}
	}
	
	@Override
	public List<Statement> listBlankNode(String parent, String id) throws TripleStoreException
	{
		// DESCRIBEs the parent and keeps only the statements whose subject is a blank node with
		// exactly this id, so the result holds only what the store's DESCRIBE returns.
		String query = "DESCRIBE " + nsIri(parent);
		List<Statement> statements = new ArrayList<Statement>();
		StatementIterator iter = null;
		Statement stmt = null;
		Identifier subject = null;
		
		try
		{
			increaseQueryConnections();
			iter = ts.sparqlDescribe(query);
			while (iter.hasNext())
			{
				stmt = iter.next();
				subject = stmt.getSubject();
				if (subject.isBlankNode() && subject.getId().equals(id))
					statements.add(stmt);
			}
		} finally {
			decreaseQueryConnections();
			if (iter != null)
				iter.close();
		}
		
		return statements;
	}
	
	@Override
	public List<Statement> listStatements(Identifier subject) throws TripleStoreException
	{
		List<Statement> statements = new ArrayList<Statement>();
		StatementIterator iter = null;
		
		try
		{
			increaseQueryConnections();
			// Loads every statement of the subject into a list, so the query count covers the full
			// read.
			iter = ts.listStatements(subject, null, null);
			while (iter.hasNext())
				statements.add(iter.nextStatement());
		} finally {
			if (iter != null)
				iter.close();
			decreaseQueryConnections();
		}
		return statements;
	}
	
	@Override
	public void getAllStatements(Identifier subject, Map<String, List<Statement>> statementMap) throws TripleStoreException
	{
		// Blank-node subjects are listed and then followed through every non-null object, and each
		// level is stored under its getBNKey key. Other subjects are compacted and DESCRIBEd, and
		// putAll overwrites any keys they share with the map.
		if (subject.isBlankNode())
		{
			List<Statement> statements = listStatements(subject);
			statementMap.put(getBNKey(subject), statements);
			
			for (Statement st : statements)
			{
				Identifier id = st.getObject();
				if (id != null)
					getAllStatements(id, statementMap);
			}
		} else {
			String subjectId = getSubjectIdFromUrl(subject.getId());
			statementMap.putAll(getAllStatements(subjectId));
		}
	}

	
	@Override
	public Map<String, List<Statement>> getAllStatements(String subjectId) throws TripleStoreException
	{
		Map<String, List<Statement>> statementMap = new HashMap<String, List<Statement>>();
		appendStatements(statementMap, subjectId);
		return statementMap;
	}
	
	@Override
	public void appendStatements(Map<String, List<Statement>> statementMap, String subjectId) throws TripleStoreException
	{
		// Blank-node subject and object ids are rewritten in place to their keyed form
		// (id|tsName), so the statements refer to the same keys as the map. Other subjects are
		// compacted through the superclass version of getSubjectIdFromUrl, not the one in this
		// class.
		String query = "DESCRIBE " + nsIri(subjectId);
		StatementIterator iter = null;
		Statement stmt = null;
		Identifier subject = null;
		Identifier object = null;

		try
		{
			increaseQueryConnections();
			iter = ts.sparqlDescribe(query);
			String subjectKey = null;
			List<Statement> subjectStatements = null;
			
			while (iter.hasNext())
			{
				stmt = iter.next();
				subject = stmt.getSubject();
				if (subject.isBlankNode())
				{
					subjectKey = getBNKey(subject);
					subject.setId(subjectKey);
				} else {
					subjectKey = TripleStoreUtils.getSubjectIdFromUrl(subject.toString());
				}
				
				if (!stmt.hasLiteralObject()) {
					object = stmt.getObject();
					if (object != null && object.isBlankNode())
						object.setId(getBNKey(object));
				}

				subjectStatements = statementMap.get(subjectKey);
				if (subjectStatements == null) {
					subjectStatements = new ArrayList<Statement>();
					statementMap.put(subjectKey, subjectStatements);
				}
				subjectStatements.add(stmt);
			}
		} finally {
			decreaseQueryConnections();
			if (iter != null)
				iter.close();
		}
	}

	@Override
	public Map<String, Identifier> getAllBlankNodes(String subjectId) throws TripleStoreException
	{
		// Collects only blank-node objects of the DESCRIBE result; a node seen more than once
		// keeps a single entry under its key.
		String query = "DESCRIBE " + nsIri(subjectId);
		StatementIterator iter = null;
		Map map  = new HashMap();
		try
		{
			increaseQueryConnections();
			iter = ts.sparqlDescribe(query);
			Identifier id = null;
			Statement stmt = null;
			while (iter.hasNext())
			{
				stmt = iter.next();
				id = stmt.getObject();
				if (id != null && id.isBlankNode())
					map.put(getBNKey(id), id);
			}
		} finally {
			decreaseQueryConnections();
			if (iter != null)
				iter.close();
		}
		return map;
	}

	@Override
	public long getQueryStartTime() {
		return queryStartTime;
	}


	@Override
	public List<String> listSubjects(String predicate) throws TripleStoreException
	{
		return listSubjects(Identifier.publicURI(predicate));
	}

	@Override
	public List<String> listSubjects(Identifier predicate) throws TripleStoreException
	{
		List<String> subjects = new ArrayList<String>();
		StatementIterator iter = null;
		
		try
		{
			increaseQueryConnections();
			iter = ts.listStatements(null, predicate, null);
			while (iter.hasNext())
				subjects.add(getSubjectIdFromUrl(iter.nextStatement().getSubject().toString()));
		} finally {
			if (iter != null)
				iter.close();
			decreaseQueryConnections();
		}
		return subjects;
	}

	@Override
	public void resetQueryStartTime() {
		this.queryStartTime = System.currentTimeMillis();
	}

	@Override
	public long getQueryTime()
	{
		// Elapsed milliseconds since the last resetQueryStartTime on this instance.
		return System.currentTimeMillis() - queryStartTime;
	}

	public static SimpleDateFormat getDateFormat()
	{
		// A fresh instance on each call keeps threads from sharing a SimpleDateFormat, which is
		// not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	public static boolean isOptimizing() {
		return optimizing;
	}

	public static void setOptimizing(boolean optimizing) 
	{
		TagTripleStoreUtils.optimizing = optimizing;
	}

	public static long getOptimizingStartTime() {
		return optimizingStartTime;
	}

	public static void setOptimizingStartTime(long optimizingStartTime) {
		TagTripleStoreUtils.optimizingStartTime = optimizingStartTime;
	}

	public synchronized static int getQueryConnections() {
		return queryConnections;
	}

	public static void increaseQueryConnections() 
	{
		// Blocks while optimizing, then waits for the log monitor. A batch write in progress
		// therefore also holds new queries back until it finishes.
		tryWait();
		synchronized(log)
		{
			queryConnections++;
		}
	}
	
	public static void decreaseQueryConnections() 
	{
		synchronized(log)
		{
			queryConnections--;
		}
	}

	public synchronized static int getUpdateConnections() {
		return updateConnections;
	}

	public static int increaseUpdateConnections(TagTripleStoreUtils tsUtils) throws TripleStoreException 
	{
		// The caller is counted in updateConnections before optimized runs, so optimized's wait
		// loop sees it and uses all ten polls, about one second. The returned count is read after
		// the lock is released.
		tryWait();
		synchronized(log)
		{
			updateConnections++;
				if (updatedCount >  MAX_UPDATE_COUNT)
					optimized(tsUtils);
			updatedCount++;
		}
		return updatedCount;
	}

	/**
	 * Sets optimizing so tryWait holds back new operations, and the finally block clears it even
	 * when indexing throws.
	 */
	private static void optimized(TripleStoreUtils tsUtils) throws TripleStoreException
	{
		Date start = new Date();
		long startTime = start.getTime();
		try
		{
			optimizingStartTime = System.currentTimeMillis();
			optimizing = true;

			int wcount = 0;
			// wait up to about a second for active queries, deletes and updates to finish
			while ((queryConnections > 0 || deleteConnections > 0 || updateConnections > 0) && wcount++ < 10) 
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			TripleStore ts = tsUtils.getTripleStore();

			System.out.println("TripleStore start optimizing ... ");

			if (ts instanceof AllegrographImpl) 
			{
				// For AllegrographImpl it reindexes only above 600 updates or when the start time
				// falls on the listed sides of the inherited OFF_TIME, WORK_TIME and LUNCH bounds.
				// With 450 updates and none of those cases, nothing is reindexed and the count
				// stays, so the next counted update calls optimized again. Other stores always
				// optimize and reset.
				if (updatedCount > MAX_UPDATE_COUNT * 2 || 
					startTime > OFF_TIME ||
					startTime < WORK_TIME ||
					(startTime > LUNCH_TIME && startTime < LUNCH_END_TIME))
				{
					// optimize resources
					((AllegrographImpl)ts).indexAllTriples();
					updatedCount = 0;
				}
			} else {
				ts.optimize();
				updatedCount = 0;
			}
			start = new Date();
			System.out.println("TripleStore end optimizing: " + ((start.getTime() - startTime) / 1000) + " seconds");
		}
		finally
		{
			optimizing = false;
		}
	}
	
	public static void indexTripleStore(TagTripleStoreUtils tsUtils) throws TripleStoreException
	{
		// Returns at once when an optimization is already running; otherwise it reindexes
		// regardless of updatedCount.
		if (optimizing)
			return;

		int wcount = 0;
		// wait up to about a second for active queries, deletes and updates to finish
		while ((queryConnections > 0 || deleteConnections > 0 || updateConnections > 0) && wcount++ < 10) 
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		synchronized(log)
		{
			Date start = new Date();
			long startTime = start.getTime();
			optimizing = true;
			
			int qcount = 0;
			if (queryConnections > 0 && qcount++ < 10) 
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
				
			System.out.println("TripleStore start optimizing ... ");

			try
			{
				((AllegrographImpl)tsUtils.getTripleStore()).indexAllTriples();
				updatedCount = 0;
			}
			finally
			{
				optimizing = false;
			}
			start = new Date();
			System.out.println("TripleStore end optimizing: " + ((start.getTime() - startTime) / 1000) + " seconds");
		}
	}

	public static void decreaseUpdateConnections() 
	{
		synchronized(log)
		{
			updateConnections--;
		}
	}

	public static void increaseDeleteConnections() 
	{
		// Counts toward updatedCount like an update but never checks the threshold.
		tryWait();
		synchronized(log)
		{
			deleteConnections++;
			updatedCount++;
		}
	}
	
	public static void decreaseDeleteConnections() 
	{
		synchronized(log)
		{
			deleteConnections--;
		}
	}

	public synchronized static int getUpdatedCount() 
	{
		return updatedCount;
	}
	
	public static void resetUpdatedCount() 
	{
		synchronized(log)
		{
			updatedCount = 0;
		}
	}
	
	public static boolean getShareProcessLock()
	{
		// Returns true and registers the caller only when no exclusive synchronization holds the
		// store. On false nothing is registered, so releaseShareProcessLock belongs only after a
		// true result.
		synchronized(_lock)
		{
			if (!tsSynchronizing)
				activeProcesses++;
			
			return !tsSynchronizing;
		}
	}
	
	public static void releaseShareProcessLock()
	{
		synchronized(_lock)
		{
			activeProcesses--;
		}
	}
	
	public static boolean getExclusiveTSLock()
	{
		boolean available = false;
		
		synchronized(_lock)
		{
			// Non-blocking: granted only when no shared holders remain, no other exclusive holder
			// exists and no optimization is running.
			if (activeProcesses <= 0 && !tsSynchronizing && !optimizing)
			{
				tsSynchronizing = true;
				available = true;
			}
		}
		return available;
	}
	
	public static void releaseExclusiveTSLock()
	{
		synchronized(_lock)
		{
			tsSynchronizing = false;
		}
	}
	
	@Override
	public long countTriples(String parentCollection, String contentModel) throws TripleStoreException
	{		
		String sparql = "PREFIX ns: <http://libraries.ucsd.edu/ark:/20775/> " + 
              	        "SELECT DISTINCT ?subject " +
              	        "WHERE {" +
              	        "?subject ns:bb98644023 COLLECTION_ID . " +
              	        "?subject THIS_PREDICATE  ?object" +
              	        "}";
		// The collection is matched as a single-quoted literal and the content model is used as a
		// predicate IRI. DISTINCT counts each subject once, however many matching objects it has.
		sparql = sparql.replace("COLLECTION_ID", "'" + escapeLiteral(parentCollection) + "'");
		sparql = sparql.replace("THIS_PREDICATE", nsIri(contentModel));	
		
		return sqarqlCount(sparql);
		
	}

	private static void tryWait()
	{
		// Polls every 100 ms; an interrupt is printed and the loop carries on.
		while (optimizing)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getBNKey(Identifier bNode) {
		return getBNKey(bNode.getId());
	}
	
	@Override
	public String getBNKey(String subjectId) {
		String key = subjectId;
		// Appends "|" and the store name unless the id already ends with it: "b1" becomes "b1|ts"
		// and "b1|ts" stays as it is, so calling it again changes nothing.
		if (!key.endsWith(tsName))
			key = key + "|" + tsName;
		return key;
	}

	@Override
	public String getBNIdFromKey(String bnKey) {
		String blankNodeId = null;
		int sep = bnKey.indexOf("|");
		// Keeps the text before the first "|", so "b1|ts" gives "b1". A key without "|", or one
		// that starts with it, is returned whole.
		blankNodeId = bnKey.substring(0, (sep > 0) ? sep : bnKey.length());
		return blankNodeId;
	}
}
