/*
 * Wraps a TripleStore with string-based helpers for reading and writing statements. It maps short
 * ark ids and prefixed names to identifiers with createIdentifier, and maps them back with
 * getSubjectIdFromUrl. It builds SPARQL text through arkIri and escapeLiteral. Most readers open a
 * StatementIterator or BindingIterator, take the first result or all of them, and close it in a
 * finally block. Most writes put a statement in the graph named by its own subject, while
 * insertStatements takes the graph from the caller. Static flags, guarded in part by a lock
 * object, coordinate an optimize run and shared processes across every instance.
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

/**
 * ts and tsName come from TripleStoreUtils and are set through its constructor; every method here
 * that touches the store goes through ts.
 */
public class GenericTripleStoreUtils extends TripleStoreUtils {
	
    public static final int SOLR_NUM_COMMIT = 50;
	public static final int DDOM_TIME_OUT = 100000;
	public static final int MAX_SUBJECTS_POPULATE = 100;
	
	private static Logger log = Logger.getLogger(GenericTripleStoreUtils.class);
	
	/**
	 * Static, so the flag is shared by every instance; indexTripleStore sets it and clears it, and
	 * the setter below can also change it.
	 */
	private static boolean optimizing = false;
	private static long optimizingStartTime = 0l;
	/**
	 * Per instance and 0 until resetQueryStartTime runs, so getQueryTime called before any reset
	 * returns the whole epoch time in milliseconds.
	 */
	private long queryStartTime = 0l;
	
	public GenericTripleStoreUtils(TripleStore triplestore, String name) {
		super(triplestore, name);
	}

	public TripleStore getTripleStore() {
		return ts;
	}
	
	public String getTripleStoreName() {
		return tsName;
	}
	
	/**
	 * Set the result limit for a query. Only valid for the AllegroGraph
	 * implementation
	 * @param limit
	 */
	public void setLimit(int limit) {
		// Other TripleStore implementations fail the instanceof test, so the limit is dropped
		// without any error.
		if (ts instanceof AllegrographImpl)
			((AllegrographImpl)ts).setSelectLimit(limit);
	}

	public Identifier createBlankNode() throws TripleStoreException {
		return ts.blankNode();
	}
	
    /**
     * Passes the text unchanged to sparqlSelect. The returned iterator is open, and the caller
     * must close it.
     */
    public BindingIterator twinqlSelect(String query) throws TripleStoreException {
        return ts.sparqlSelect(query);
    }
    
    public long sqarqlCount(String sparql) throws TripleStoreException {
        return ts.sparqlCount(sparql);
    }
    
    /**
     * Returns the first literal the store yields for subject and predicate, or null if there is
     * none. When a subject has several values, which one comes back depends on the store's order.
     */
    public String getLiteralValue(String subject, String predicate) throws TripleStoreException {
        String value = null;
        StatementIterator iter = null;
        try {
            iter = listLiteralStatements(subject, predicate, null);
            if (iter.hasNext()) {
                Statement stmt = (Statement) iter.next();
                value = stmt.getLiteral();
            }
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
        return value;
    }

    public StatementIterator listStatements(Identifier subject, Identifier predicate, Identifier object) throws TripleStoreException {
        return ts.listStatements(subject, predicate, object);
    }
    
    /**
     * Strips one pair of angle brackets, then shortens the first namespace that matches. The xdre
     * namespace sits under the ark namespace, so it is checked first; otherwise an xdre title IRI
     * would come out as "bb3448106g/xdre.rdf#title". A Dublin Core title IRI in brackets becomes
     * "dc:title", and an ark IRI ending in bb12 becomes "bb12".
     */
    public static String getSubjectIdFromUrl(String s) {
        String ret = s;
        
        if (ret.startsWith("<") && ret.endsWith(">")) {
            ret = ret.substring(1, ret.length() - 1);
        }
        
        if (ret.indexOf("http://digital-archive.example/ark:/20775/bb3448106g/xdre.rdf#") >= 0) {
            return ret.replace("http://digital-archive.example/ark:/20775/bb3448106g/xdre.rdf#", "xdre:");
        }
        
        if (ret.indexOf("http://digital-archive.example/ark:/20775/") >= 0) {
            return ret.replace("http://digital-archive.example/ark:/20775/", "");
        }
        if (ret.indexOf("http://purl.org/dc/elements/1.1/") >= 0) {
            return ret.replace("http://purl.org/dc/elements/1.1/", "dc:");
        }
        if (ret.indexOf("http://www.w3.org/1999/02/22-rdf-syntax-ns#") >= 0) {
            return ret.replace("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf:");
        }
        if (ret.indexOf("http://www.w3.org/2000/01/rdf-schema#") >= 0) {
            return ret.replace("http://www.w3.org/2000/01/rdf-schema#", "rdfs:");
        }
        
        return ret;
    }
    
    /**
     * Cuts at the first underscore, so "bb12_3" gives "bb12". A key with no underscore, or one
     * that starts with an underscore, comes back whole.
     */
    public static String getSubjectIdFromKey(String s) {
        int pos = s.indexOf("_");
        if (pos > 0) {
            return s.substring(0, pos);
        }
        return s;
    }
    
    /**
     * A null subject or predicate is passed on as a null identifier, which callers here use to
     * match any value. The literal is passed through as given.
     */
    public StatementIterator listLiteralStatements(String subject, String predicate,
            String literal) throws TripleStoreException {
        Identifier subjectId = null;
        Identifier predicateId = null;
        if (subject != null) {
            subjectId = createIdentifier(subject);
        }
        if (predicate != null) {
            predicateId = createIdentifier(predicate);
        }
        return ts.listLiteralStatements(subjectId, predicateId, literal);
    }
    
    /**
     * If the subject already has a literal under this predicate, it is replaced through
     * updateLiteralValue; otherwise a new timestamp literal is added.
     */
    public void addOrUpdateTag(String subjectId, String predicate) throws TripleStoreException {
        if (hasPredicate(subjectId, predicate)) {
            updateLiteralValue(subjectId, predicate, null, getCurrentTimestamp());
        } else {
            addLiteralStatements(subjectId, predicate, getCurrentTimestamp());
        }
    }
    
    /**
     * Converts both ids with createIdentifier and reports whether at least one literal statement
     * exists. The iterator is closed even when the store throws.
     */
    public boolean hasPredicate(String subjectId, String predicate) throws TripleStoreException {
        StatementIterator iterator = null;
        boolean ret = false;
        try {
            iterator = listLiteralStatements(subjectId, predicate, null);
            if (iterator != null) {
                ret = iterator.hasNext();
            }
        } finally {
            if (iterator != null) {
                iterator.close();
            }
        }
        return ret;
    }
    
    /**
     * Same check as the String overload, but it skips id conversion.
     */
    public boolean hasPredicate(Identifier subject, Identifier predicate) throws TripleStoreException {
        StatementIterator iterator = null;
        boolean ret = false;
        try {
            iterator = ts.listLiteralStatements(subject, predicate, null);
            if (iterator != null) {
                ret = iterator.hasNext();
            }
        } finally {
            if (iterator != null) {
                iterator.close();
            }
        }
        return ret;
    }

    /**
     * Subject and predicate both go through arkIri, so they must be ark-local ids. A prefixed name
     * such as dc:title would be put after the ark namespace, not expanded. With both fixed, only
     * ?object is selected, and the first row's value is returned, or null if there are no rows.
     */
    public String getObjectValue(String subjectId, String predicate) throws TripleStoreException {
        BindingIterator it = null;
        String value = null;
        
        String sparql = getFindTriplesSparql(subjectId, predicate, null);
        try {
            it = twinqlSelect(sparql);
            if (it.hasNext()) {
                value = getValue(it.nextBinding(), "object");
            }
        } finally {
            if (it != null) {
                it.close();
            }
        }
        return value;
    }
    
    
    /**
     * Returns an open iterator that the caller must close. The two patterns share only the parent,
     * so a parent with 3 children and 2 titles yields 6 rows, pairing each child with each title.
     */
    public BindingIterator lookupChildElements(String subjectId) throws TripleStoreException {
        String sparql = "PREFIX ns: <http://digital-archive.example/ark:/20775/> " +
                "SELECT ?subject ?title " +
                "WHERE {" +
                    "ns:PARENT_SUBJECT ns:bb1502546x ?subject . " +
                    "ns:PARENT_SUBJECT ns:bb3652744n ?title" +
                "}";
        // String.replace swaps every occurrence, so both patterns get the same parent IRI.
        sparql = sparql.replace("ns:PARENT_SUBJECT", arkIri(subjectId));
                
        return twinqlSelect(sparql);        
    }

    /**
     * Casts the bound value to String, so a binding holding another type throws
     * ClassCastException.
     */
    public static String getValue(Map binding, String key) {
        return (String)binding.get(key);
    }

    /**
     * Each non-empty argument fixes its position in the triple and drops that variable from
     * SELECT. With only subjectId "bb12", the query selects ?predicate ?object from the ark IRI
     * for bb12. The value is matched as a whole quoted literal.
     */
    public static String getFindTriplesSparql(String subjectId, String predicate, 
            String valueContains) {

        String sparql = "PREFIX ns: <http://digital-archive.example/ark:/20775/> " +
                "SELECT ?subject ?predicate ?object " +
                "WHERE {THIS_SUBJECT THIS_PREDICATE THIS_OBJECT}";
        if (subjectId != null && subjectId.length() > 0) {
            sparql = sparql.replace("?subject ", "");
            sparql = sparql.replace("THIS_SUBJECT", arkIri(subjectId));
        } else {
            sparql = sparql.replace("THIS_SUBJECT", "?subject");
        }
        if (predicate != null && predicate.length() > 0) {
            sparql = sparql.replace("?predicate ", "");
            sparql = sparql.replace("THIS_PREDICATE", arkIri(predicate));
        } else {
            sparql = sparql.replace("THIS_PREDICATE", "?predicate");
        }
        if (valueContains != null && valueContains.length() > 0) {
            // The leading space matches only the SELECT entry, so the "?predicate THIS_OBJECT"
            // left in the WHERE clause is not touched.
            sparql = sparql.replace(" ?object", "");
            sparql = sparql.replace("THIS_OBJECT", "\"" + escapeLiteral(valueContains) + "\"");
        } else {
            sparql = sparql.replace("THIS_OBJECT", "?object");
        }
        return sparql;
    }

    // Escapes a value so it stays inside a quoted SPARQL literal
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the escapes added next are not doubled again. For
        // example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    }

    // Builds a full IRI reference in the ark namespace, percent-encoding
    // characters that may not appear inside <...>
    private static String arkIri(String id) {
        // String.valueOf turns a null id into the text "null", so a null still yields an IRI.
        String local = String.valueOf(id);
        StringBuilder sb = new StringBuilder("<http://digital-archive.example/ark:/20775/");
        for (int i = 0; i < local.length(); i++) {
            char c = local.charAt(i);
            // Space, control characters and the listed delimiters become %XX; for example, "a b"
            // becomes "a%20b". Non-ASCII characters are kept as they are.
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('>').toString();
    }
    
    /**
     * Groups the subject's literal values by shortened predicate, in the store's order. Duplicate
     * values are kept. A subject with no literals gives an empty map.
     */
    public Map listTopLevelItemData(String topLevelId) throws TripleStoreException {
        Map<String, List> propertyMap = new HashMap<String, List>();
        StatementIterator iter = null;
        try {
            iter = listLiteralStatements(topLevelId, null, null);
            for (; iter.hasNext();) {
                Statement stmt = (Statement) iter.next();
                String key = 
                    getSubjectIdFromUrl(stmt.getPredicate().toString());
                String value = stmt.getLiteral();
                List valueArray = propertyMap.get(key);
                if (valueArray != null) {
                    valueArray.add(value);
                } else {
                    valueArray = new ArrayList();
                    valueArray.add(value);
                    propertyMap.put(key, valueArray);
                }
            }
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
        return propertyMap;
    }

    /**
     * Converts both ids and hands oldValue to removeLiteralStatements unchanged, so the store
     * decides what a null or empty value matches.
     */
    public void deleteTriples(String subjectId, String predicate, String oldValue) throws TripleStoreException {
        Identifier subject = createIdentifier(subjectId);
        Identifier predicateId = createIdentifier(predicate);
        if (oldValue == null || oldValue.length() == 0) {
            // delete a whole tag
            ts.removeLiteralStatements(subject, predicateId, oldValue);
        } else {
            // delete a single tag
            ts.removeLiteralStatements(subject, predicateId, oldValue);
        }
    }

    /**
     * The subject also serves as the graph, matching updateTags and updateLiteralValue.
     */
    public void addLiteralStatements(String subjectId, String predicate, String value) throws TripleStoreException {
        ts.addLiteralStatement(createIdentifier(subjectId), createIdentifier(predicate), 
                    value, createIdentifier(subjectId));
    }

    /**
     * Statements missing a subject or predicate, and resource statements with a null object, are
     * printed to standard output and skipped. A literal statement with a null literal is not
     * added. No exception is raised for these, so the rest of the list is still processed.
     */
    public void insertStatements(List stmtList, Identifier tripletGraph) throws TripleStoreException {

        for (int i = 0; i < stmtList.size(); i++) {
            Statement stmt = (Statement)stmtList.get(i);
            Identifier subject = stmt.getSubject();
            Identifier predicate = stmt.getPredicate();
            
            if (subject != null && predicate != null) {
            	if (stmt.hasLiteralObject()) {
            		String value = stmt.getLiteral();
            		if (value != null) {
            			ts.addLiteralStatement(subject, predicate, value, tripletGraph);
            		} else {
            			value = "NULL";
            		}
            	} else {
            		Identifier object = stmt.getObject();
            		if (object != null) {
            			ts.addStatement(subject, predicate, object, tripletGraph);
            		} else {
            			System.out.println("Error: NULL identifier found in XDRE Manager Triplestore Insert " +
            					subject.getId() + " -> " + predicate.getId() + " -> " + object);
            		}
            	}
            } else {
        		System.out.println("XDRE Manager Triplestore Insert NULL Error : " +
        				(subject != null ? subject.getId() : null) + " -> " +
        				(predicate != null ? predicate.getId() : null));
            }
        }
    }
    
    /**
     * Removes each statement by its exact literal or object, in list order. There are no null
     * checks, so null parts go straight to the store.
     */
    public void deleteStatements(List stmtList) throws TripleStoreException {
        for (int i = 0; i < stmtList.size(); i++) {
            Statement stmt = (Statement)stmtList.get(i);
            if (stmt.hasLiteralObject()) {
            	ts.removeLiteralStatements(stmt.getSubject(), stmt.getPredicate(), stmt.getLiteral());
            } else {
            	ts.removeStatements(stmt.getSubject(), stmt.getPredicate(), stmt.getObject());
            }
        }
    }

    /**
     * For each statement, every existing statement with the same subject and predicate is removed
     * before the new value is added. So if two list entries share a subject and predicate, only
     * the last one survives. An empty or null literal, or a null object, only clears the old
     * values.
     */
    public void updateTags(List stmtList) throws TripleStoreException {
        Identifier subject = null;
        Identifier predicate = null;

        for (int i = 0; i < stmtList.size(); i++) {
            Statement stmt = (Statement) stmtList.get(i);
            subject = stmt.getSubject();
            predicate = stmt.getPredicate();

            // The iterator is closed before removeStatements runs, so no read is left open while
            // the store is written.
            StatementIterator values = ts.listStatements(subject, predicate, null);
            boolean hasValue = values.hasNext();
            values.close();
            if (hasValue) {
                ts.removeStatements(subject, predicate, null);
            }

            if (stmt.hasLiteralObject()) {
                String value = stmt.getLiteral();
                if (value != null && value.length() > 0) {
                    ts.addLiteralStatement(subject, predicate, value, subject);
                }
            } else {
                Identifier object = stmt.getObject();
                if (object != null) {
                    ts.addStatement(subject, predicate, object, subject);
                }
            }
        }
    }

    /**
     * The delete runs before the add, so re-adding a value equal to oldValue is not removed again.
     * The new literal goes into the subject's own graph.
     */
    public void updateLiteralValue(String subjectId, String predicate, 
            String oldValue, String newValue) throws TripleStoreException {
        deleteTriples(subjectId, predicate, oldValue);
        Identifier subject = createIdentifier(subjectId);
        Identifier predicateId = createIdentifier(predicate);
        ts.addLiteralStatement(subject, predicateId, newValue, subject);
    }
    
    /**
     * An id with a colon after position 0 is treated as a prefixed name or a full URI. Only the
     * first prefix found is expanded, so "dc:title" becomes the Dublin Core title IRI. A full http
     * URI contains none of the prefixes and passes through unchanged. An id with no colon, or with
     * one at position 0, such as "bb12", is placed under the ark namespace.
     */
    public static Identifier createIdentifier(String subject) {
        int pos = subject.indexOf(':');
        if (pos > 0) {
            String uri = subject;
            if (subject.indexOf("dc:") >= 0) {
                uri = uri.replaceAll("dc:", 
                        "http://purl.org/dc/elements/1.1/");
            } else if (subject.indexOf("xdre:") >= 0) {
                uri = uri.replaceAll("xdre:", 
                        "http://digital-archive.example/ark:/20775/bb3448106g/xdre.rdf#");                
            } else if (subject.indexOf("rdf:") >= 0) {
                uri = uri.replaceAll("rdf:", 
                        "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            } else if (subject.indexOf("rdfs:") >= 0) {
                uri = uri.replaceAll("rdfs:", 
                        "http://www.w3.org/2000/01/rdf-schema#");
            }
            return Identifier.publicURI(uri);
        } else {
            String arkUri = "http://digital-archive.example/ark:/20775/" + subject;
            return Identifier.publicURI(arkUri);
        }
    }
    
    /**
     * Describes the subject and keeps only statements whose subject is a blank node with exactly
     * this id. The result is an empty list when none match.
     */
    @Override
    public List<Statement> listBlankNode(String subjectId, 
            String blankNodeId) throws TripleStoreException {
        String nqlString = "DESCRIBE " + arkIri(subjectId);
        List<Statement> stmtList = new ArrayList<Statement>();
        StatementIterator iter = null;
        Statement stmt = null;
        
        try {
            iter = ts.sparqlDescribe(nqlString);
            for (; iter.hasNext();) {
                stmt = (Statement)iter.next();
                Identifier currentNodeId = stmt.getSubject();
                if (currentNodeId.isBlankNode() && currentNodeId.getId().equals(blankNodeId)) {
                    stmtList.add(stmt);
                }
            }
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
        return stmtList;
    }

    /**
     * Reads every statement of the subject into memory and closes the iterator before returning.
     */
    public List<Statement> listStatements(Identifier subject) throws TripleStoreException {
        List<Statement> ret = new ArrayList<Statement>();
        StatementIterator iter = null;
        try {
            iter = ts.listStatements(subject, null, null);
            for (; iter.hasNext();) {
                Statement stmt = iter.nextStatement();
                ret.add(stmt);
            }
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
        return ret;       
    }

    /**
     * For a blank node, its statements are stored under its key and each non-null object is
     * followed in turn. A non-blank object is described through the String overload. putAll
     * overwrites any keys already in the map.
     */
    public void getAllStatements(Identifier subject, Map<String, List<Statement>> map) 
            throws TripleStoreException {
        if (subject.isBlankNode()) {
            List<Statement> stmtList = listStatements(subject);
            map.put(getBNKey(subject), stmtList);
            for (Statement stmt : stmtList) {
                Identifier object = stmt.getObject();
                if (object != null) {
                    getAllStatements(object, map);
                }
            }
        } else {
            map.putAll(getAllStatements(getSubjectIdFromUrl(subject.getId())));
        }
    }

    public Map<String, List<Statement>> getAllStatements(String subjectId) throws TripleStoreException {
        Map<String, List<Statement>> ret = new HashMap<String, List<Statement>>();
        appendStatements(ret, subjectId);
        return ret;
    }

    /**
     * Appends to lists already in the map, so calling this twice for one subject stores its
     * statements twice. Each blank subject's id is reset to its key, which here is the same id.
     */
    public void appendStatements(Map<String, List<Statement>> stmtMap, String subjectId) throws TripleStoreException {
        String nqlString = "DESCRIBE " + arkIri(subjectId);
        String key = null;
        String currentKey = null;
        StatementIterator iter = null;
        List<Statement> currentSet = null;
        try {
            iter = ts.sparqlDescribe(nqlString);
            for (; iter.hasNext();) {
                Statement stmt = (Statement) iter.next();
                Identifier subject = stmt.getSubject();
                if (subject.isBlankNode()) {
                    key = getBNKey(subject);
                    subject.setId(key);
                } else {
                    key = getSubjectIdFromUrl(subject.toString());
                }
                currentSet = stmtMap.get(key);
                if (currentSet == null) {
                    currentSet = new ArrayList<Statement>();
                    stmtMap.put(key, currentSet);
                }
                currentSet.add(stmt);
            }
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    /**
     * Collects blank-node objects from the subject's DESCRIBE output. A node met more than once is
     * kept once, and the last Identifier seen wins.
     */
    public Map<String, Identifier> getAllBlankNodes(String subjectId) throws TripleStoreException {
        String nqlString = "DESCRIBE " + arkIri(subjectId);
        StatementIterator iter = null;
        Identifier objectId = null;
        Map<String, Identifier> bnMap = new HashMap<String, Identifier>(); 
        try {
            iter = ts.sparqlDescribe(nqlString);
            Statement stmt = null;
            String bnKey = null;
            for (; iter.hasNext();) {
                stmt = (Statement) iter.next();
                objectId = stmt.getObject();
                if (objectId != null && objectId.isBlankNode()) {
                    bnKey = getBNKey(objectId);
                    bnMap.put(bnKey, objectId);
                }
            }
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
        return bnMap;        
    }

    public long getQueryStartTime() {
        return queryStartTime;
    }

    @Override
    public List<String> listSubjects(String predicate) throws TripleStoreException {
        // Uses publicURI directly, not createIdentifier, so the predicate must be a full URI; a
        // prefixed or ark-local name is not expanded.
        return listSubjects(Identifier.publicURI(predicate));
    }

    @Override
    public List<String> listSubjects(Identifier predicate) throws TripleStoreException {
        List<String> ret = new ArrayList<String>();
        StatementIterator iter = null;
        Statement stmt = null;
        try {
            iter = ts.listStatements(null, predicate, null);
            for (; iter.hasNext();) {
                stmt = iter.nextStatement();
                ret.add(getSubjectIdFromUrl(stmt.getSubject().toString()));
            }
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
        return ret;
    }

    public void resetQueryStartTime() {
        queryStartTime = System.currentTimeMillis();
    }

    /**
     * Elapsed milliseconds since the last resetQueryStartTime on this instance.
     */
    public long getQueryTime() {
        return System.currentTimeMillis() - queryStartTime;
    }
    
    /**
     * A new formatter each call, since SimpleDateFormat is not thread-safe. The pattern is
     * year-month-day, a literal T, then 24-hour time, in the default time zone with no zone
     * suffix.
     */
    public static SimpleDateFormat getDateFormat() {
        return (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));  
    }

    public static SimpleDateFormat getDateFormatAlt() {
        return (new SimpleDateFormat("MM-dd-yyyy HH:mm:ss"));  
    }
    
    public static String getCurrentTimestamp() {
        Date now = new Date();
        return getDateFormat().format(now);
    }

    /**
     * A null prefix gives the bare timestamp; otherwise the prefix and a space come before it.
     */
    public static String getCurrentTimestamp(String prefix) {
        String ret = getCurrentTimestamp();
        if (prefix != null) {
            ret = prefix + " " + ret;
        }
        return ret;
    }

    public static boolean isOptimizing() {
        return optimizing;
    }

    public static void setOptimizing(boolean opt) {
        GenericTripleStoreUtils.optimizing = opt;
    }

    public static long getOptimizingStartTime() {
        return optimizingStartTime;
    }

    public static void setOptimizingStartTime(long optStartTime) {
        GenericTripleStoreUtils.optimizingStartTime = optStartTime;
    }
    
    /**
     * Returns at once if a run is already marked. The finally block clears the flag even when
     * optimize throws, while optimizingStartTime keeps the start of the last run.
     */
    public static void indexTripleStore(GenericTripleStoreUtils tsUtils) throws TripleStoreException {
        if (optimizing) {
            return;
        }
        optimizing = true;
        optimizingStartTime = System.currentTimeMillis();
        try {
            tsUtils.getTripleStore().optimize();
        } finally {
            optimizing = false;
        }
    }
    
    /**
     * These two fields are read and written only inside blocks synchronized on _lock.
     */
    private static boolean tsSynchronizing = false;
    private static int activeProcesses = 0;
    private static Object _lock = new Object();
    
    /**
     * When no synchronization is marked, the active count goes up and true is returned; otherwise
     * false is returned and nothing is counted. releaseShareProcessLock decrements on every call,
     * so it should pair only with a true result.
     */
    public static boolean getShareProcessLock() {
        synchronized (_lock) {
            if (!tsSynchronizing) {
                activeProcesses++;
            }
            return !tsSynchronizing;
        }        
    }

    public static void releaseShareProcessLock() {
        synchronized (_lock) {
            activeProcesses--;
        }        
    }

    @Override
    public long countTriples(String collection, String predicate) throws TripleStoreException {
        // Counts distinct subjects that have the given literal under the fixed ark predicate and
        // also any object under the predicate. A null collection id becomes the literal 'null'.
        String query = "PREFIX ns: <http://digital-archive.example/ark:/20775/> SELECT DISTINCT ?subject WHERE {?subject ns:bb98644023 COLLECTION_ID . ?subject THIS_PREDICATE  ?object}";
        // escapeLiteral keeps quotes in the collection id from closing the single-quoted literal.
        query = query.replace("COLLECTION_ID", "'" + escapeLiteral(collection) + "'");
        // The predicate goes through arkIri, so it must be an ark-local id.
        query = query.replace("THIS_PREDICATE", arkIri(predicate));
        return sqarqlCount(query);
    }

    @Override
    public String querySubjectId(String predicate, String value) throws TripleStoreException {
        String subjectId = null;
        String query = getFindTriplesSparql(null, predicate, value);
        BindingIterator it = null;
        try {
            it = twinqlSelect(query);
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

    @Override
    public String getBNKey(Identifier subject) {
        return getBNKey(subject.getId());
    }

    @Override
    public String getBNKey(String uri) {
        return uri;
    }

    @Override
    public String getBNIdFromKey(String key) {
        return key;
    }


}
