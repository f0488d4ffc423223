/*
 * Wraps a TripleStore with query, update and delete helpers that turn string ids into identifiers,
 * SPARQL text or DESCRIBE calls, and fold the results into strings, lists and maps. Nearly every
 * store call is bracketed by a static increase/decrease pair that counts open query, update and
 * delete connections under the log monitor, and these counters are shared by all instances. Writes
 * also raise a shared updatedCount. Once it passes MAX_UPDATE_COUNT, the next call of
 * increaseUpdateConnections, insertStatements or updateTags optimizes or fully reindexes the
 * store, setting the optimizing flag that makes new connection requests spin in tryWait until it
 * clears. Bulk writers first wait for open queries to drain. A separate share/exclusive lock pair
 * keeps a synchronizing job and shared processes from running at the same time.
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

public class AGTripleStoreUtils extends TripleStoreUtils {
	
	/**
	 * Time bounds compared, as raw epoch milliseconds, with the start time in optimized to decide
	 * on a full reindex; all four start at 0 and are public and mutable.
	 */
	public static long OFF_TIME = 0;
	public static long WORK_TIME = 0;
	public static long LUNCH_TIME = 0;
	public static long LUNCH_END_TIME = 0;
	public static final int SOLR_NUM_COMMIT = 50;
	public static final int DDOM_TIME_OUT = 100000;
	public static final int MAX_SUBJECTS_POPULATE = 100;
    /**
     * Number of one-second polls that optimized and indexTripleStore allow for open connections to
     * drain before going ahead anyway, so each wait loop lasts at most about ten seconds.
     */
    public final static int OPTIMIZING_TIME = 10;
	
	
	/**
	 * Threshold on updatedCount above which update-side calls trigger optimized; above twice this
	 * value optimized always picks a full reindex instead of ts.optimize().
	 */
	static private int MAX_UPDATE_COUNT = 10000;
    /**
     * This logger object is also the monitor held while changing the connection counters and
     * updatedCount, and while bulk writes and optimization run, so those sections exclude each
     * other.
     */
    private static Logger log = Logger.getLogger(TripleStoreUtils.class);
	/**
	 * Set while optimized or indexTripleStore runs; volatile so threads spinning in tryWait see it
	 * clear.
	 */
	static private volatile boolean optimizing = false;
	private static long optimizingStartTime  = 0;
    /**
     * Counts of in-progress query, delete and update operations, shared by every instance;
     * optimized and indexTripleStore wait on all three, bulk writers wait on queryConnections
     * alone.
     */
    private static int queryConnections = 0;
	private static int deleteConnections = 0;
    private static int updateConnections = 0;
    /**
     * Writes and deletes since the last full reindex; reset only after indexAllTriples or by
     * resetUpdatedCount, never by ts.optimize().
     */
    private static int updatedCount = 0;
    /**
     * Per-instance, unlike the other state; set by resetQueryStartTime and read by getQueryTime.
     */
    private long queryStartTime = 0;
    /**
     * tsSynchronizing and activeProcesses form the share/exclusive lock and are guarded by _lock,
     * not by log.
     */
    private static boolean tsSynchronizing = false;
    private static int activeProcesses = 0;
    private static Object _lock = new Object();

	public AGTripleStoreUtils(TripleStore ts, String tsName) {
		super(ts, tsName);
	}

    /**
     * Generate an iterator that will lazily select results based on the
     * query and return an interator.
     *
     * @param query a valid SPARQL query for selection
     * @return associative array iterator of results
     * @throws TripleStoreException an errored occurred during the query
     */
    @Override
    public BindingIterator twinqlSelect(String query)
            throws TripleStoreException {

        // The query counter is released as soon as sparqlSelect returns, before the caller reads
        // any row; the caller owns the returned iterator and closes it, as getObjectValue does.
        BindingIterator bindingIt = null;
        try {

            increaseQueryConnections();
            bindingIt = ts.sparqlSelect(query);

        } finally {
            decreaseQueryConnections();
        }
        return bindingIt;
    }

    /**
     * Takes a SPARQL query and returns the associated triple count.
     *
     * @param query a select count(?s) SPARQL query
     * @return count of objects in triplestore matching query
     * @throws TripleStoreException
     */
    @Override
    public long sqarqlCount(String query) throws TripleStoreException {
        // Counting goes through the same query counter as selects, so a running optimization
        // delays it in tryWait.
        long count = 0;

        try {
            increaseQueryConnections();
            count = ts.sparqlCount(query);
        } finally {
            decreaseQueryConnections();
        }

        return count;
    }

    @Override
    public String getLiteralValue(String subjectId, String predicate) throws TripleStoreException {
    	// Only the first matching literal is returned, with no ordering applied; null means no
    	// literal was found. Connection counting happens inside listLiteralStatements.
    	StatementIterator stmtIt = null;
    	String tagValue = null;
    	
    	try {
            stmtIt = listLiteralStatements(subjectId, predicate, null);
            if (stmtIt.hasNext()) {
				Statement stmt = stmtIt.nextStatement();
				tagValue = stmt.getLiteral();
			}
    	} finally {
    		if (stmtIt != null) stmtIt.close();
    	}
    	return tagValue;
	}

    @Override
    public StatementIterator listStatements(Identifier subjectId, Identifier predicate, Identifier object) throws TripleStoreException {
        // Identifier-based variant; null arguments are handed straight to the store, as
        // listSubjects does with a null subject.
        StatementIterator stmtIt = null;
        try {
            increaseQueryConnections();
            stmtIt = ts.listStatements(subjectId, predicate, object);
        } finally {
            decreaseQueryConnections();
        }
        return stmtIt;
    }
    
    /**
     * Takes in a subject, predicate and object to populate the statements iterator with all literal statements.
     *
     * @param subjectID
     * @param predicate
     * @param object
     * @return iterator over the matching literal statements
     * @throws TripleStoreException
     */
    @Override
    public StatementIterator listLiteralStatements(String subjectID, String predicate, String object) throws TripleStoreException {
        Identifier sub, pred;
        sub = pred = null;
        StatementIterator listIteration = null;

        // A null subject or predicate is passed on unchanged rather than converted;
        // listTopLevelItemData relies on this by passing null for the predicate.
        if (subjectID != null) sub = createIdentifier(subjectID);

        if (predicate != null) pred = createIdentifier(predicate);

        try {
            increaseQueryConnections();
            listIteration = ts.listLiteralStatements( sub, pred, object );
        } finally {
            decreaseQueryConnections();
        }
        return listIteration;
    }

    @Override
    public void addOrUpdateTag(String subjectID, String predicateID) throws TripleStoreException {
    	// Both branches write the current timestamp. An existing tag goes through
    	// updateLiteralValue with a null orig, while a new one is added in the subject's own
    	// graph.
    	if (hasPredicate(subjectID, predicateID)) {
    		this.updateLiteralValue(subjectID, predicateID, null, getCurrentTimestamp());
    	} else {
    		addLiteralStatements(subjectID, predicateID, getCurrentTimestamp());
    	}
    }

    @Override
	public boolean hasPredicate(String subjectId, String predicate) throws TripleStoreException {
		StatementIterator stmtIt = null;
		boolean hasIt = false;
    	
    	try {
            // True as soon as one matching literal statement exists; the iterator is closed
            // whether or not it matched.
            stmtIt = listLiteralStatements(subjectId, predicate, null);
            if (stmtIt != null) {
            	hasIt = stmtIt.hasNext();
            }
    	} finally {
    		if (stmtIt != null) stmtIt.close();
    	}
    	return hasIt;
	}

    @Override
    public boolean hasPredicate(Identifier subject, Identifier predicate) throws TripleStoreException {
        StatementIterator stmtIt = null;
		boolean hasIt = false;
    	
    	try {
    		// Same check as the string overload, but it counts the query itself because it calls
    		// ts directly.
    		increaseQueryConnections();
            stmtIt = ts.listLiteralStatements(subject, predicate, null);
            if (stmtIt != null) {
            	hasIt = stmtIt.hasNext();
            }
    	} finally {
    		decreaseQueryConnections();
    		if (stmtIt != null) stmtIt.close();
    	}
    	return hasIt;
	}

	@Override
	public String getObjectValue(String subjectId, String predicate) throws TripleStoreException {
		BindingIterator bindingIt = null;
		String query = null;
		String tagValue = null;

		// Query text comes from the inherited getFindTriplesSparql with a null object. Only the
		// first row's object binding is read, so with several values the one returned depends on
		// the store's row order.
		query = getFindTriplesSparql(subjectId, predicate, null);
		
		
		try {
			bindingIt = this.twinqlSelect(query);
		
			if (bindingIt.hasNext()) {
	            Map<String,String> result = bindingIt.nextBinding();
	            tagValue = getValue(result, "object");
	        }
		} finally {
			if (bindingIt != null) bindingIt.close();
		}
		return tagValue;
	}


	@Override
	public BindingIterator lookupChildElements(String subjectId) throws TripleStoreException {

		// The subject id is percent-escaped into a full IRI by toIri so it stays inside the angle
		// brackets. Each result row pairs one ?subject with one ?title reached from the parent
		// over the two fixed predicates, so two of each give four rows.
		String parent = toIri(subjectId);
		String query = "PREFIX ns: <http://libraries.ucsd.edu/ark:/20775/>"
				+ " SELECT ?subject ?title WHERE {"
				+ parent + " ns:bb1502546x ?subject . "
				+ parent + " ns:bb3652744n ?title"
				+ "}";

		return this.twinqlSelect(query);
	}

	/**
	 * Returns the literal values of the item, grouped by predicate id.
	 * 
	 * @param itemId
	 * @return map of predicate id to the list of its literal values
	 * @throws TripleStoreException 
	 */
	@Override
	public Map listTopLevelItemData(String itemId) throws TripleStoreException {
		// Raw map keyed by the predicate id from getSubjectIdFromUrl, with values as lists of
		// literals in iterator order; two literals under one predicate give one key mapped to a
		// two-element list.
		Map dataList = new HashMap();
		StatementIterator stmtIt = null;
		
		try {
			// The outer increase keeps the query counter raised across the whole read, while
			// listLiteralStatements adds and removes its own count only around creating the
			// iterator.
			increaseQueryConnections();
			
			stmtIt = listLiteralStatements(itemId, null, null);

			while (stmtIt.hasNext()) {
    			Statement stmt = stmtIt.nextStatement();
    			String pubPredicate = getSubjectIdFromUrl(stmt.getPredicate().toString());
    			String objValue = stmt.getLiteral();
    			List<String> valueList = (List<String>) dataList.get(pubPredicate);
		        if (valueList != null) {
		        	valueList.add(objValue);
		        } else {
		        	valueList = new ArrayList<String>();
		        	valueList.add(objValue);
		        	dataList.put(pubPredicate, valueList);
		        }
    		}
		} finally {
			decreaseQueryConnections();
			
			if (stmtIt != null) stmtIt.close();
		}
		return dataList;
	}

	/**
     * Removes all the statements matching the parameters from the triplesotre
     *
     * @param subject
     * @param predicate
     * @param object
     * @throws TripleStoreException
     */
    @Override
    public void deleteTriples(String subject, String predicate, String object) throws TripleStoreException {
        try {
        	// Also bumps updatedCount by one per call, whatever number of triples the store
        	// removes.
        	increaseDeleteConnections();
        	ts.removeLiteralStatements( createIdentifier(subject),
                     createIdentifier(predicate),
                     object);
        } finally {
        	decreaseDeleteConnections();
        }
    }

    /**
     * Adds to triplestore literal object statements matching the subject, predicate parameters
     *
     * @param subject
     * @param predicate
     * @param object
     * @throws TripleStoreException
     */
    @Override
    public void addLiteralStatements(String subject, String predicate, String object) throws TripleStoreException {
        try {
        	try {
				// Each call pauses one second before counting the update; an interrupt here only
				// prints a stack trace and the add still happens.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	
        	// May run optimized while holding the log monitor when updatedCount is over
        	// MAX_UPDATE_COUNT. The subject doubles as the graph id, matching updateTags and
        	// updateLiteralValue.
        	increaseUpdateConnections(this);
            ts.addLiteralStatement( createIdentifier(subject),
                    createIdentifier(predicate),
                    object, createIdentifier(subject) );
        } finally {
        	decreaseUpdateConnections();
        }
    }

    @Override
    public void insertStatements(List stmts, Identifier graphId) throws TripleStoreException {
    	Identifier subject = null;
         Identifier predSub = null;
        Identifier object = null;
               
        //wait for query connections to finish 
		while (queryConnections > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (log) {
			try {
				updateConnections++;

				// Optimization is checked once per batch, before any statement, so a large batch
				// can push updatedCount well past MAX_UPDATE_COUNT and the next check then chooses
				// a full reindex.
				if (updatedCount > MAX_UPDATE_COUNT) {
					optimized(this);
				}

				for (int i = 0; i < stmts.size(); i++) {
					Statement stmt = (Statement) stmts.get(i);

					subject = stmt.getSubject();
					predSub = stmt.getPredicate();
					// Statements lacking a subject or predicate are reported on stdout and skipped
					// without counting; the others go into graphId as a literal when the statement
					// has one, otherwise as the object identifier.
					if (subject != null && predSub != null) {
						if (stmt.hasLiteralObject()) {
							String literal;

							if ((literal = stmt.getLiteral()) != null) {
								ts.addLiteralStatement(subject, predSub,
										literal, graphId);
							} else {
								literal = "NULL";
							}

						} else {
							object = stmt.getObject();

							if (object != null) {
								ts.addStatement(subject, predSub, object,
										graphId);
							} else {
								System.out
										.println("Error: NULL identifier found in XDRE Manager Triplestore Insert "
												+ subject
												+ " -> "
												+ predSub
												+ " -> " + object);
							}
						}
						updatedCount++;
					} else {
						System.out
								.println("XDRE Manager Triplestore Insert NULL Error : "
										+ subject + " -> " + predSub);
					}

				}
			} finally {
				updateConnections--;
			}
		}
	
        
    }
    
    //removes each statement in the list
    @Override
    public void deleteStatements(List stmts) throws TripleStoreException {
    	
    	Statement stmt;
        
        //wait for query connections to finish 
		while (queryConnections > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (log) {
			try {
				updateConnections++;

				for (int i = 0; i < stmts.size(); i++) {
					stmt = (Statement) stmts.get(i);
					// Literal statements are removed by subject, predicate and literal text; the
					// others by subject, predicate and object identifier.
					if (stmt.hasLiteralObject()) {
						ts.removeLiteralStatements(stmt.getSubject(),
								stmt.getPredicate(), stmt.getLiteral());
					} else {
						ts.removeStatements(stmt.getSubject(),
								stmt.getPredicate(), stmt.getObject());
					}
					updatedCount++;
				}
			} finally {
				updateConnections--;
			}
		}
        
    }
    
    //adds each statement in the list, replacing existing values of its predicate
    @Override
    public void updateTags(List stmts) throws TripleStoreException {
    	Identifier subject;
    	Identifier predSub;
    	Identifier object;
    	Statement stmt;
        
        //wait for query connections to finish 
		while (queryConnections > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (log) {
			try {
				updateConnections++;

				if (updatedCount > MAX_UPDATE_COUNT) {
					optimized(this);
				}
				for (int i = 0; i < stmts.size(); i++) {
					stmt = (Statement) stmts.get(i);
					subject = stmt.getSubject();
					predSub = stmt.getPredicate();
					// Any value, a literal or a resource, is looked for.
					StatementIterator values = ts.listStatements(subject, predSub, null);
					// Every current value of the predicate, literal or resource, is dropped first,
					// so the statement replaces rather than adds: two old values and one new leave
					// one value.
					boolean hasValue = values.hasNext();
					values.close();
					if (hasValue) {
						ts.removeStatements(subject, predSub, null);
					}

					if (stmt.hasLiteralObject()) {
						String literal;
						// A null or empty literal adds nothing, leaving the predicate with no
						// value at all; updatedCount grows only when something is added.
						if ((literal = stmt.getLiteral()) != null && literal.length() > 0) {
							ts.addLiteralStatement(subject, predSub, literal,
									subject);
							updatedCount++;
						}
					} else {
						object = stmt.getObject();

						if (object != null) {
							// New values go into the graph named by the subject.
							ts.addStatement(subject, predSub, object, subject);
							updatedCount++;
						}
					}
				}
			} finally {
				updateConnections--;
			}
		}
	}
    
    /**
     * Updates all the statements matching the subject, predicate and changes object value
     *
     * @param subj
     * @param pred
     * @param orig
     * @param object
     * @throws TripleStoreException 
     */
    
    @Override
    public void updateLiteralValue(String subj, String pred, String orig, String object) throws TripleStoreException {
		try {
			//wait for query connections to finish 
			while (queryConnections > 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			//remove old triple and insert new triple, counted first so the finally block
			//always has a count to take back
			increaseUpdateConnections(this);
			// deleteTriples raises the delete counter and updatedCount again, so one call adds two
			// to updatedCount; if it throws, the add is skipped and the finally still releases the
			// update count.
			deleteTriples(subj, pred, orig);
			ts.addLiteralStatement(createIdentifier(subj), createIdentifier(pred), object, 
					createIdentifier(subj));
		} finally {
			decreaseUpdateConnections();
		}
    }
    
    @Override
    public List<Statement> listBlankNode(String subject, String blankNodeId) throws TripleStoreException {
        String query;
        List<Statement> stmts = new ArrayList<Statement>();
        StatementIterator stmtIt = null;
        
        // Only statements whose subject is a blank node with exactly blankNodeId are kept from the
        // DESCRIBE result; an empty list means none matched.
        query = "DESCRIBE " + toIri(subject);
        
        try {
        	increaseQueryConnections();
            stmtIt = ts.sparqlDescribe(query);
            
            while (stmtIt.hasNext()) {
            	Statement stmt = stmtIt.nextStatement();
            	Identifier subjUrl = stmt.getSubject();
				if (subjUrl.isBlankNode() && subjUrl.getId().equals(blankNodeId)) {
            		stmts.add(stmt);
            	}
            }
    	} finally {
    		decreaseQueryConnections();
    		
    		if (stmtIt != null) stmtIt.close();
    	}
    	return stmts;
    }
    
    @Override
    public List<Statement> listStatements(Identifier identifier) throws TripleStoreException {
    	// Drains the whole iterator into a list so it can be closed before returning; an
    	// identifier with no statements yields an empty list.
    	StatementIterator stmtIt =null;
    	List<Statement> stmts = new ArrayList<Statement>();
    	
    	try {
    		increaseQueryConnections();
    		
    		stmtIt = ts.listStatements(identifier, null, null);
    		while (stmtIt.hasNext()) {
    			stmts.add(stmtIt.nextStatement());
    		}
    	} finally {
    		if (stmtIt != null) stmtIt.close();
    		
    		decreaseQueryConnections();
    	}
		return stmts;
    }
    
    @Override
	public void getAllStatements(Identifier subject, 
			Map<String, List<Statement>> stmtMap) throws TripleStoreException {
    	
    	// A blank node is stored under getBNKey and its non-null objects are followed recursively,
    	// so nested blank nodes are collected too. Any other identifier is expanded through a
    	// DESCRIBE via the String overload, and putAll replaces lists already stored under the
    	// same keys.
    	if (subject.isBlankNode()) {
    		List<Statement> stmts = this.listStatements(subject);
    		stmtMap.put(getBNKey(subject), stmts);
    		
    		//list sub statements
    		for (Statement stmt : stmts) {
    			Identifier object = stmt.getObject();
    			// Objects are followed whether blank or not, so a named resource pointed to by a
    			// blank node gets its own DESCRIBE.
    			if (object != null) {
    				getAllStatements(object, stmtMap);
    			}
    		}
    	} else {
    		stmtMap.putAll(this.getAllStatements(
    				getSubjectIdFromUrl(subject.getId())));
    	}
	}

	/**
     * Collects the statements describing the subject, keyed by subject id.
     *
     * @param subjId
     *            subject identifier
     */
    @Override
    public Map<String, List<Statement>> getAllStatements(String subjId) throws TripleStoreException {
    	// Fresh map filled by appendStatements; a subject the DESCRIBE returns nothing for gives
    	// an empty map.
    	Map<String, List<Statement>> stmtMap = new HashMap<String, List<Statement>>(); 
       
    	appendStatements(stmtMap, subjId);

        return stmtMap;
    }

    /**
     * Adds the statements describing the subject to the statement map,
     * keyed by subject id or blank node key.
     * 
     * @param stmtMap 
     * 				map the statements are added to
     * @param subjId
     * 				subject identifier
     */
    @Override
    public void appendStatements(Map<String, List<Statement>> stmtMap, String subjId) throws TripleStoreException {
       
        String query = "DESCRIBE " + toIri(subjId);
        StatementIterator stmtIt = null;
        String subj = null;
        List<Statement> stmtList = null;

        try {
        	increaseQueryConnections();
        	
            stmtIt = ts.sparqlDescribe(query);
            
            while (stmtIt.hasNext()) {
                Statement stmt = stmtIt.nextStatement();
                Identifier subUrl = stmt.getSubject();
                
                // Blank-node subjects are rewritten in place to their key via setId, so returned
                // statements carry the same id as their map key; named subjects are keyed by
                // getSubjectIdFromUrl of the full IRI.
                if (subUrl.isBlankNode()) {
                	subj = getBNKey(subUrl);
                	subUrl.setId(subj);
                } else {
                	subj = getSubjectIdFromUrl(subUrl.toString());
                }
                
                // Lists are created on first use, so statements for one subject accumulate in
                // DESCRIBE order, also across repeated calls on the same map.
                stmtList = stmtMap.get(subj);
                if (stmtList == null) {
                	stmtList = new ArrayList<Statement>();
                	stmtMap.put(subj, stmtList);
                }
                stmtList.add(stmt);
            }
            
        } finally {
            decreaseQueryConnections();
            
            if (stmtIt != null) stmtIt.close();
        }
	}
    
    @Override
    public Map<String, Identifier> getAllBlankNodes(String subjectId) throws TripleStoreException {
    	String query = "DESCRIBE " + toIri(subjectId);
        StatementIterator stmtIt = null;
        Map<String, Identifier> nodeMap = new HashMap<String, Identifier>();
        
        try {
        	increaseQueryConnections();
        	
            stmtIt = ts.sparqlDescribe(query);
            while (stmtIt.hasNext()) {
            	Identifier obj = stmtIt.nextStatement().getObject();
            	// Only objects are inspected. A blank node reached twice is stored once because it
            	// maps to the same key, and the last identifier seen wins.
            	if (obj != null && obj.isBlankNode()) {
            		nodeMap.put(getBNKey(obj), obj);
            	}
            }
    	} finally {
    		decreaseQueryConnections();
    		
    		if (stmtIt != null) stmtIt.close();
    	}
    	return nodeMap;
    }
    
    @Override
    public long getQueryStartTime() {
    	return queryStartTime;
    }

    @Override
    public List<String> listSubjects(String predicateURI) throws TripleStoreException {
    	// One entry per matching statement, so a subject with two values for the predicate appears
    	// twice; there is no sorting or de-duplication.
    	List<String> subjectList = new ArrayList<String>();
    	StatementIterator sIt = null;
        try {
        	increaseQueryConnections();
        	sIt = ts.listStatements(null, Identifier.publicURI(predicateURI), null);
        	while (sIt.hasNext()) {
        		Statement s = sIt.nextStatement();
        		String subjectName = getSubjectIdFromUrl(s.getSubject().toString());
        		subjectList.add(subjectName);
        	}
        } finally {
        	if (sIt != null) sIt.close();
        	decreaseQueryConnections();
        }
        return subjectList;
    }
    
    @Override
    public List<String> listSubjects(Identifier predicateIdentifier) throws TripleStoreException {
    	List<String> subjectList = new ArrayList<String>();
    	StatementIterator sIt = null;
        try {
        	increaseQueryConnections();
        	sIt = ts.listStatements(null, predicateIdentifier, null);
        	while (sIt.hasNext()) {
        		Statement s = sIt.nextStatement();
        		String subjectName = getSubjectIdFromUrl(s.getSubject().toString());
        		subjectList.add(subjectName);
        	}
        } finally {
        	if (sIt != null) sIt.close();
        	decreaseQueryConnections();
        }
        return subjectList;
    }

    @Override
    public void resetQueryStartTime() {
    	queryStartTime = System.currentTimeMillis();
    }
    
    @Override
    public long getQueryTime() {
    	// Milliseconds since resetQueryStartTime; before any reset queryStartTime is 0, so this
    	// returns the current epoch time.
    	return System.currentTimeMillis() - queryStartTime;
    }

	public static SimpleDateFormat getDateFormat() {
		// A new formatter per call keeps instances unshared, since SimpleDateFormat is not
		// thread-safe; the pattern has no zone, so the JVM default time zone applies.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

    public static SimpleDateFormat getDateFormatAlt() {
        return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
    }

    public static String getCurrentTimestamp() {
        Date dt = new Date();
        // Gives text of the form yyyy-MM-ddTHH:mm:ss with no fractional seconds or offset.
        return getDateFormat().format(dt);
    }

    public static String getCurrentTimestamp(String lastModified) {
        String newModified = AGTripleStoreUtils.getCurrentTimestamp();
        // A non-null lastModified is kept in front, separated by one space, so repeated calls
        // build a growing space-separated history; null yields just the current timestamp.
        if (lastModified != null) {
            newModified = lastModified + " " + newModified;
        }
        return newModified;
    }
    
	public static boolean isOptimizing() {
		return optimizing;
	}
    
	/**
	 * Writes the shared flag directly; setting it true from outside makes every increase call spin
	 * in tryWait until it is cleared.
	 */
	public static void setOptimizing(boolean optimizing) {
		AGTripleStoreUtils.optimizing = optimizing;
	}

	public static long getOptimizingStartTime() {
		return optimizingStartTime;
	}
	
	public static void setOptimizingStartTime(long optimizingStartTime) {
		AGTripleStoreUtils.optimizingStartTime = optimizingStartTime;
	}

    public static synchronized int getQueryConnections() {
        return queryConnections;
    }

    /**
     * Spins until no optimization is flagged, then counts the query under log. The flag is not
     * checked again after the wait, so an optimization that starts in between finds this query
     * counted and waits for it.
     */
    public static void increaseQueryConnections() {
    	//wait for optimizing to finish
		tryWait();
		// Managing Connections:
		synchronized (log) {
			queryConnections += 1;
		}
    }

    /**
     * Must pair with exactly one earlier increase; every caller in this class does so in a finally
     * block.
     */
    public static void decreaseQueryConnections() {
        // decrement count
    	synchronized(log) {
    		queryConnections -= 1;
    	}
    }

    public static synchronized int getUpdateConnections() {
        return updateConnections;
    }
    
    /**
     * optimized runs inside the log monitor, so all other counter changes wait until it finishes,
     * and the caller's own update is already counted by then. With updatedCount at 10001, a full
     * reindex resets it and the call returns 1, while ts.optimize() keeps it and the call returns
     * 10002.
     */
    public static int increaseUpdateConnections(TripleStoreUtils tsUtils) throws TripleStoreException {
    	//wait for optimizing to finish
		tryWait();

		// Managing Connections:
		synchronized (log) {
			updateConnections += 1;
			
			if (updatedCount > MAX_UPDATE_COUNT) {
				optimized(tsUtils);
			}
			updatedCount += 1;
		}
        return updatedCount;
    }
    
    /**
     * Callers hold the log monitor. Sets optimizing so new increase calls spin, then polls once a
     * second, at most OPTIMIZING_TIME times, for open connections before starting regardless.
     */
    private static void optimized(TripleStoreUtils tsUtils) throws TripleStoreException {
    	int optimizingCount = 0;
    	
    	Date startTime = new Date();
    	try {
    		optimizingStartTime = System.currentTimeMillis();

    		optimizing = true;
			//wait for other connections to finish 
			while (((queryConnections > 0) || (deleteConnections > 0) || (updateConnections > 0))
					&& optimizingCount ++ < OPTIMIZING_TIME) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("TripleStore start optimizing ... ");
			
			TripleStore ts = tsUtils.getTripleStore();

			// A full reindex, which also zeroes updatedCount, is chosen when updatedCount exceeds
			// twice MAX_UPDATE_COUNT, or the start time is after OFF_TIME or before WORK_TIME, or
			// falls between LUNCH_TIME and LUNCH_END_TIME. Otherwise ts.optimize() runs and the
			// count is kept. The cast throws unless the store is an AllegrographImpl.
			if (updatedCount > MAX_UPDATE_COUNT*2 || 
					(startTime.getTime() > OFF_TIME || startTime.getTime() < WORK_TIME) ||
					(startTime.getTime() > LUNCH_TIME && startTime.getTime() < LUNCH_END_TIME)) {
				
				((AllegrographImpl)ts).indexAllTriples();
				updatedCount = 0;
			}
			else {
				ts.optimize();
			}
			
    		
    		Date endTime = new Date();
    		// The cast applies to the millisecond difference before dividing, so integer division
    		// yields whole minutes: 150000 ms gives 2.
    		int totalTime = (int) (endTime.getTime() - startTime.getTime())/(60 * 1000);
    	
    		System.out.println("TripleStore end optimizing: " + totalTime + " minus");

    	} finally {
    		// Cleared even when indexing or optimize throws, so spinning callers are released.
    		optimizing = false;
    	}
		
    }
    
    /**
     * Returns at once if an optimization is already flagged. Unlike optimized, it waits for
     * connections before taking the log monitor, then sets the flag and waits again only for
     * queries, since update and delete counts cannot change while the monitor is held.
     */
    public static void indexTripleStore(TripleStoreUtils tsUtils) throws TripleStoreException {
    	if (optimizing) return;
    	
    	int optimizingCount = 0;
    	
		//wait for other connections to finish 
		while (((queryConnections > 0) || 
				(deleteConnections > 0) || (updateConnections > 0))
				&& optimizingCount ++ < OPTIMIZING_TIME) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    	synchronized (log) {
        	Date startTime = new Date();

        	optimizing = true;
    		
    		optimizingCount = 0;
			//wait for query connections to finish 
			while (queryConnections > 0 && optimizingCount ++ < OPTIMIZING_TIME) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.out.println("TripleStore start optimizing ... ");
			
    		TripleStore ts = tsUtils.getTripleStore();
    		try {
    			((AllegrographImpl) ts).indexAllTriples();
    			updatedCount = 0;
    		} finally {
        		optimizing = false;
    		}
    		
    		Date endTime = new Date();
    		int totalTime = (int) (endTime.getTime() - startTime.getTime())/(60 * 1000);
    	
    		System.out.println("TripleStore end optimizing: " + totalTime + " minus");
    	}
    }

    public static void decreaseUpdateConnections() {
    	// decrement count
    	synchronized(log) {
    		updateConnections -= 1;
    	}
    }
    
    public static void increaseDeleteConnections() {
    	//wait for optimizing to finish
		tryWait();
		// Managing Connections:
		synchronized (log) {
	    	// Deletes raise updatedCount too but never start an optimization from here.
	    	deleteConnections += 1;
	    	updatedCount += 1;
		}
    }
    
    public static void decreaseDeleteConnections() {
    	// decrement count
    	synchronized(log) {
    		deleteConnections -= 1;
    	}
    }

    public static synchronized int getUpdatedCount() {
  	  return updatedCount;
    }
    
    public static void resetUpdatedCount() {
    	synchronized (log) {
    		 updatedCount = 0;
		}
    }
    
	/**
	 * A shared slot is granted and counted only while no exclusive synchronization holds the
	 * store. A false result counts nothing, so releaseShareProcessLock, which always decrements,
	 * belongs only after a true result.
	 */
	public static boolean getShareProcessLock() {
		boolean gotLock;
		synchronized (_lock) {
			if (!tsSynchronizing) activeProcesses++;
			gotLock = !tsSynchronizing;
		}
		return gotLock;
	}

	public static void releaseShareProcessLock() {
		synchronized (_lock) {
			activeProcesses--;
		}	
	}
	
	/**
	 * Granted only when no shared process is active, no other exclusive holder exists and no
	 * optimization is flagged. It never waits, so callers retry on false; once it is held, new
	 * share requests fail until releaseExclusiveTSLock.
	 */
	public static boolean getExclusiveTSLock() {
		boolean gotLock = false;
		synchronized (_lock) {
			if (activeProcesses <= 0 && !tsSynchronizing && !optimizing) {
				tsSynchronizing = true;
				gotLock = true;
			}
		}
		
		return gotLock;
	}

	public static void releaseExclusiveTSLock() {
		synchronized (_lock) {
			tsSynchronizing = false; 
		}
	}

	@Override
	public long countTriples(String collection, String predicate) throws TripleStoreException {
		// The collection is embedded as an escaped single-quoted literal and the predicate as an
		// escaped IRI. The query selects distinct subjects that have that collection value and any
		// value for the predicate, and sqarqlCount supplies the count.
		String query = "PREFIX ns: <http://libraries.ucsd.edu/ark:/20775/>"
				+ " SELECT DISTINCT ?subject WHERE {"
				+ "?subject ns:bb98644023 " + toLiteral(collection) + " . "
				+ "?subject " + toIri(predicate) + "  ?object" + "}";

        return this.sqarqlCount(query);
	}

	@Override
	public String querySubjectId(String predicate, String object) throws TripleStoreException {
		// The query counter is raised here and again inside twinqlSelect. Only the first row's
		// subject binding is used, converted by getSubjectIdFromUrl, and null means no match.
		String query = getFindTriplesSparql(null, predicate, object);
		
        String id = null;
        BindingIterator bindingIt = null;
        try {
        	AGTripleStoreUtils.increaseQueryConnections();
        	bindingIt = this.twinqlSelect(query);
        	
            if (bindingIt.hasNext()) {
                Map<String, String> result = bindingIt.nextBinding();
                id = getSubjectIdFromUrl(result.get("subject"));
            }
        } finally {
        	AGTripleStoreUtils.decreaseQueryConnections();

        	if (bindingIt != null) {
            	bindingIt.close();
            }
        }
		return id;
	}
	
	private static String toIri(String id) {
		// Every id gets the same fixed namespace prefix. Control characters, space and the listed
		// delimiters are percent-encoded as two hex digits, so "a b" becomes a%20b and ">" becomes
		// %3E; String.valueOf turns a null id into the text null.
		StringBuilder sb = new StringBuilder("<http://libraries.ucsd.edu/ark:/20775/");
		for (char c : String.valueOf(id).toCharArray()) {
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('>').toString();
	}

	private static String toLiteral(String value) {
		// Backslashes are doubled first so the escapes added afterwards are not escaped again:
		// it's becomes 'it\'s', and a newline becomes \n inside the quotes. A null value becomes
		// 'null'.
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r") + "'";
	}

	private static void tryWait() {
		// Polls every 100 ms with no timeout. An interrupt only prints a stack trace, and catching
		// InterruptedException clears the thread's interrupt status, so the loop keeps waiting.
		while (optimizing) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
