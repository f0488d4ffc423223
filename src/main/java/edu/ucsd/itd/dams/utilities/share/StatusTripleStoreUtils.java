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

public class StatusTripleStoreUtils extends TripleStoreUtils
{
	private static final int MAX_UPDATE_COUNT = 500;
	private static Logger log = Logger.getLogger(StatusTripleStoreUtils.class);

	private static volatile boolean optimizing = false;
	private static long optimizingStartTime = 0;
	
	private static int queryConnections = 0;
	
	private static int deleteConnections = 0;
	private static int updateConnections = 0;

	private static int updatedCount = 0;

	private long queryStartTime = 0;
	
	private static boolean tsSynchronizing = false;
	private static int activeProcesses = 0;
	
	private static Object _lock = new Object();
	
	
	/**
	 * Public constructor.
	 */
	public StatusTripleStoreUtils(TripleStore ts, String tsName)
	{
		super(ts, tsName);
	}
	
	public TripleStore getTripleStore()
	{
		return ts;
	}

	public String getTripleStoreName()
	{
		return tsName;
	}

	public void setLimit(int num)
	{
		// Has no effect on stores other than AllegrographImpl.
		if (ts instanceof AllegrographImpl)
			((AllegrographImpl) ts).setSelectLimit(num);
	}

	public Identifier createBlankNode()  throws TripleStoreException
	{
		return ts.blankNode();
	}

	/**
	 * Executes a custom select query.
	 * @param sparql The query statement to be executed.
	 * @return Returns a BindingIterator object.
	 * @throws TripleStoreException
	 */
	public BindingIterator twinqlSelect(String sparql) throws TripleStoreException
	{
		BindingIterator it = null;
		try
		{
			increaseQueryConnections();
			
			it = ts.sparqlSelect(sparql);
			
		}
		finally
		{
			decreaseQueryConnections();
		}
		return it;
	}

	public long sqarqlCount(String sparql) throws TripleStoreException
	{
		long count = 0;
		try
		{
			increaseQueryConnections();
			
			count = ts.sparqlCount(sparql);
		
		}
		finally
		{
			decreaseQueryConnections();
		}
		return count;
	}

	/**
	 * Retrieves the object of a subject and predicate pair.
	 * @param subject The subject id.
	 * @param predicate The predicate id.
	 * @return The literal value, or null if none was found.
	 * @throws TripleStoreException
	 */
	public String getLiteralValue(String subject, String predicate)
		throws TripleStoreException
	{
		String object = null;

		StatementIterator it = null;
		try
		{
			it = this.listLiteralStatements(subject, predicate, null);
			// Returns only the first match; with several values the choice follows the store's
			// order.
			if (it.hasNext())
			{
				Statement statement = (Statement) it.next();
				object = statement.getLiteral();
			}
		}
		finally
		{
			if (it != null)
				it.close();
		}

		return object;
	}

	/**
	 * Retrieve statements from a triple store.
	 * @param subject The selectable triple pattern subject identifier for this
	 * lookup, or null which will match all subjects considered for the search.
	 * @param predicate The selectable triple pattern predicate identifier for 
	 * this lookup, or null which will match all predicates considered for the 
	 * search.
	 * @param object The selectable triple pattern object identifier for this
	 * lookup, or null which will match all objects considered for the search.
	 * @return Returns a statement iterator over the matched statement set.
	 * @throws TripleStoreException
	 */
	public StatementIterator listStatements(Identifier subject, Identifier predicate, Identifier object)
		throws TripleStoreException
	{
		StatementIterator it = null;
		try
		{
			increaseQueryConnections();
			
			it = ts.listStatements(subject, predicate, object);
			
		}
		finally
		{
			decreaseQueryConnections();
		}
		return it;
	}

	/**
	 * Returns the subject portion of a URL.
	 * @param url The URL, which can be either an ark identifier, or a metadata
	 * variable. 
	 * @return The subject portion of the URL,  i.e. the part containing the 
	 * asset identifier and tag, or possibly the staging area directory, etc.
	 */
	public static String getSubjectIdFromUrl(String url)
	{
		// The xdre namespace must be tested before the ark base it lies under. Otherwise its ids
		// would keep the "bb3448106g/xdre.rdf#" path instead of the "xdre:" prefix.
		if(url.indexOf("http://repository.example/ark:/20775/bb3448106g/xdre.rdf#")>=0)
		{
			return url.replace("http://repository.example/ark:/20775/bb3448106g/xdre.rdf#", "xdre:");
		}
		else if(url.indexOf("http://repository.example/ark:/20775/")>=0)
		{
			return url.replace("http://repository.example/ark:/20775/", "");
		}
		else if(url.indexOf("http://purl.org/dc/elements/1.1/")>=0)
		{
			return url.replace("http://purl.org/dc/elements/1.1/", "dc:");
		}
		else if(url.indexOf("http://www.w3.org/1999/02/22-rdf-syntax-ns#")>=0)
		{
			return url.replace("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf:");
		}
		else if(url.indexOf("http://www.w3.org/2000/01/rdf-schema#")>=0)
		{
			return url.replace("http://www.w3.org/2000/01/rdf-schema#", "rdfs:");
		}

		return url;
	}

	public static String getSubjectIdFromKey(String key)
	{
		// Part before the first "_"; a key starting with "_" is returned whole.
		int idx = key.indexOf("_");

		if(idx>0)
		{
			return key.substring(0, idx);
		}

		return key;
	}

	/**
	 * The query counter covers only obtaining the iterator, not reading it. The caller must close
	 * the iterator.
	 */
	public StatementIterator listLiteralStatements(String subject, String predicate,
			String object) throws TripleStoreException
	{
		Identifier identifierSubject = null;
		Identifier identifierPredicate = null;
		StatementIterator it = null;

		if(subject!=null)
			 identifierSubject = createIdentifier(subject);
		if(predicate!=null)
			identifierPredicate = createIdentifier(predicate);

		try
		{
			increaseQueryConnections();
			it = ts.listLiteralStatements(identifierSubject, identifierPredicate, object);
			
		}
		finally
		{
			decreaseQueryConnections();
		}
		
		return it;

	}

	/**
	 * Adds or updates a tag with the value of the current system timestamp.
	 * @param subject The asset key.
	 * @param predicate The tag predicate.
	 * @throws TripleStoreException
	 */
	public void addOrUpdateTag(String subject, String predicate)
			throws TripleStoreException
	{
		// With a null object, the update replaces every existing value of the tag.
		if (hasPredicate(subject, predicate))
		{
			this.updateLiteralValue(subject, predicate, null,
					this.getCurrentTimestamp());
		}
		else
		{
			this.addLiteralStatements(subject, predicate, this
					.getCurrentTimestamp());
		}
	}
	public boolean hasPredicate(String subjectId, String predicate) throws TripleStoreException 
	{
		boolean hasPredicate = false;
		StatementIterator si = null;
		try
		{
			si = this.listLiteralStatements(subjectId,predicate, null);
		if (si != null)
			hasPredicate = si.hasNext();
		}
		finally
		{
			if (si != null)
				si.close();
		}
		return hasPredicate;
	}
	
	public boolean hasPredicate(Identifier subjectId, Identifier predicate) throws TripleStoreException 
	{
		boolean hasPredicate = false;
		StatementIterator si = null;
		try
		{
			increaseQueryConnections();
			si = ts.listLiteralStatements(subjectId,predicate, null);
		if (si != null)
			hasPredicate = si.hasNext();
		}
		finally
		{
			decreaseQueryConnections();
			if (si != null)
				si.close();
		}
		return hasPredicate;
	}

	/**
	 * Find the object Id associated with a triplet.
	 * @param subject The subject ark to the triplet begin analyzed.
	 * @param predicate The predicate associated with the triplet.
	 * @return String The object identifier of the triplet.
	 * @throws TripleStoreException
	 */
	public String getObjectValue(String subject, String predicate)
		throws TripleStoreException
	{
		String val = null;
		BindingIterator bi = null;

		String sparql =
			getFindTriplesSparql(subject, predicate, null);

		try
		{			
			bi = this.twinqlSelect(sparql);
		
			if (bi.hasNext())
			{
				Map cols = bi.nextBinding();
				val = this.getValue(cols, "object");
			}
		}
		finally
		{
			if (bi != null)
				bi.close();
		}

		return val;
	}

	/**
	 * Lookup child elements for a parent element.
	 * @param assetId The asset id required for this lookup.
	 * @return Returns a binding iterator list over the matched element set.
	 * @throws TripleStoreException
	 */
	public BindingIterator lookupChildElements(String assetId)
		throws TripleStoreException
	{

		// Both patterns must match, so a child is listed only when the parent has a title. Each
		// child is paired with each title.
		String sparql = "PREFIX ns: <http://repository.example/ark:/20775/> SELECT ?subject ?title WHERE {ns:PARENT_SUBJECT ns:bb1502546x ?subject . ns:PARENT_SUBJECT ns:bb3652744n ?title}"
				.replace("ns:PARENT_SUBJECT", toIri(assetId));
		return twinqlSelect(sparql);
	}

	public static String getValue(Map cols, String key)
	{
		return (String) cols.get(key);
	}

	/**
	 * Returns a Query for selecting all statements for a specified subject, predicate, and object.
	 * @param subjectId The ark identifier that is the subject of the triplet.
	 * @param predicate The predicate identifier that is the predicate of the triplet.
	 * @param objectId The object identifier that is the object of the triplet.
	 * @return Returns the triplet query we are looking for.
	 */
	public static String getFindTriplesSparql(String subjectId, String predicate,
			String objectId)
	{
		// template for triples query
		String sparql =
			"PREFIX ns: <http://repository.example/ark:/20775/>" +  
			" SELECT ?subject ?predicate ?object " +
			"WHERE {THIS_SUBJECT THIS_PREDICATE THIS_OBJECT}";

		// subject
		if (subjectId != null && subjectId.length()> 0)
		{
			sparql = sparql.replace("?subject ", "");
			sparql = sparql.replace("THIS_SUBJECT", toIri(subjectId));
		}
		else
			sparql = sparql.replace("THIS_SUBJECT", "?subject");

		// predicate
		if (predicate != null && predicate.length()> 0)
		{
			sparql = sparql.replace("?predicate ", "");
			sparql = sparql.replace("THIS_PREDICATE", toIri(predicate));
		}
		else
			sparql = sparql.replace("THIS_PREDICATE", "?predicate");


		// object
		if (objectId != null && objectId.length()> 0)
		{
			sparql = sparql.replace(" ?object", "");
			sparql = sparql.replace("THIS_OBJECT", "\"" + escapeLiteral(objectId) + "\"");
		}
		else
			sparql = sparql.replace("THIS_OBJECT", "?object");

		return sparql;
	}

	/**
	 * Escapes a value for use inside a quoted SPARQL literal.
	 * @param value The raw value, may be null.
	 * @return The escaped value, or null for a null value.
	 */
	private static String escapeLiteral(String value)
	{
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
	}

	/**
	 * Builds a SPARQL IRI reference for an id in the ark namespace.
	 * @param id The id.
	 * @return The IRI reference enclosed in angle brackets.
	 */
	private static String toIri(String id)
	{
		String value = String.valueOf(id);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)
				throw new IllegalArgumentException("Invalid identifier: " + value);
		}
		return "<http://repository.example/ark:/20775/" + value + ">";
	}

	/**
	 * Lookup all the top level item data available for the requested asset Id.
	 * @param assetId The asset id for the lookup.
	 * @return Returns a map of item predicates, and values for the requested asset.
	 * @throws TripleStoreException
	 */
	public Map listTopLevelItemData(String assetId) throws TripleStoreException
	{
		Map dataMap = new HashMap();
		StatementIterator si = null;
		Statement statement = null;
		String preName = null;
		String val = null;
		List vals = null;
		try
		{
			// This outer count keeps the query counted while the iterator is read.
			// listLiteralStatements releases its own count before returning.
			increaseQueryConnections();
			
			// Predicates are shortened to prefixed form, and repeated predicates collect their
			// values in store order.
			si = listLiteralStatements(assetId,null,null);

			while (si.hasNext())
			{
				statement = (Statement) si.next();
				preName = getSubjectIdFromUrl(statement.getPredicate().toString());
				val = statement.getLiteral();
				vals = (List) dataMap.get(preName);
				if (vals != null)
				{
					vals.add(val);
				}
				else
				{
					vals = new ArrayList();
					vals.add(val);
					dataMap.put(preName, vals);
				}
			}
		}
		finally
		{
			decreaseQueryConnections();
			if (si != null)
				si.close();
		}

		return dataMap;
	}

	/**
	 * Removes the literal statements matching the subject, predicate and object.
	 * @param subject The subject id.
	 * @param predicate The predicate id.
	 * @param object The literal value, or null to match any value.
	 * @throws TripleStoreException
	 */
	public void deleteTriples(String subject, String predicate, String object)
			throws TripleStoreException
	{
		try
		{
			this.increaseDeleteConnections();
			ts.removeLiteralStatements(createIdentifier(subject), createIdentifier(predicate), object);
		}
		finally
		{
			decreaseDeleteConnections();
		}
	}

	/**
	 * Pauses one second before every single add and writes into the subject's own graph.
	 */
	public void addLiteralStatements(String subject, String predicate, String literal)
			throws TripleStoreException
	{
		try
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.increaseUpdateConnections(this);

			ts.addLiteralStatement(createIdentifier(subject), createIdentifier(predicate), literal, createIdentifier(subject));
		}
		finally
		{
			decreaseUpdateConnections();
		}
	}

	/**
	 * Inserts a list of statements into the triplestore in bulk.
	 * @param statements The statements to be inserted.
	 * @param graphId The graph the statements are added to.
	 * @throws TripleStoreException
	 */
	public void insertStatements(List statements, Identifier graphId) throws TripleStoreException
	{

		Statement statement = null;
		Identifier subject = null;
		Identifier predicate = null;
		Identifier object = null;
		String literal = null;

		// Wait until no queries are running.
		while(queryConnections>0)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		// The batch holds the log monitor from start to end. Any thread calling
		// increaseQueryConnections or the other counters blocks until the whole list is written.
		// Java monitors are reentrant, so nested counter calls from this thread do not deadlock.
		synchronized(log)
		{
			try
			{
				updateConnections++;
				
				if(updatedCount>MAX_UPDATE_COUNT)
					optimized(this);
				
				for (int i = 0; i < statements.size(); i++)
				{
					statement = (Statement) statements.get(i);
					subject = statement.getSubject();
					predicate = statement.getPredicate();

					// Statements with a null subject or predicate are reported and skipped.
					// Statements with a null literal or object are not written but are still
					// counted in updatedCount.
					if(subject==null || predicate==null)
					{
						System.out.println("XDRE Manager Triplestore Insert NULL " +
							"Error : " + subject + " -> " + predicate);
						continue;
					}

					if (statement.hasLiteralObject()) 
					{
						literal = statement.getLiteral();
						if(literal!=null)
							ts.addLiteralStatement(subject, predicate, literal, graphId);
						else 
							literal = "NULL";
					} 
					else 
					{
						object = statement.getObject();
						if(object!=null)
							ts.addStatement(subject, predicate, object, graphId);
						else 
							System.out.println("Error: NULL identifier found in XDRE Manager " + "Triplestore Insert " + subject + " -> " + predicate + " -> " + object);
					}

					updatedCount++;
				}

			}
			finally
			{
				updateConnections--;
			}
		}
	}

	
	public void deleteStatements(List statements)    throws TripleStoreException
	{

		Statement statement = null;

		// Wait until no queries are running.
		while(queryConnections>0)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		synchronized(log)
		{
			try
			{
				updateConnections++;
				
				// Each removal counts toward the threshold, but this method never starts
				// optimization itself.
				for (int i = 0; i < statements.size(); i++)
				{
					statement = (Statement) statements.get(i);
					if (statement.hasLiteralObject())
					{
						ts.removeLiteralStatements(statement.getSubject(), statement.getPredicate(), statement.getLiteral());
					}
					else
					{
						ts.removeStatements(statement.getSubject(), statement.getPredicate(), statement.getObject());
					}
					updatedCount++;
				}
				

			}
			finally
			{
				updateConnections--;
			}
		}

	}
	/**
	 * Updates a list of statements in the triplestore in bulk.
	 * Checks for an existing subject / predicate;
	 * if exists, does a removeStatements on the subject and predicate (no object), then adds the statement.
	 * @param statements The statements to be updated.
	 * @throws TripleStoreException
	 */
	public void updateTags(List statements) throws TripleStoreException
	{
			Statement statement = null;
			Identifier subject = null;
			Identifier predicate = null;
			Identifier object = null;
			String literal = null;
	
			// Wait until no queries are running.
			while(queryConnections>0)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			synchronized(log)
			{
				try
				{
					updateConnections++;
					
					if(updatedCount>MAX_UPDATE_COUNT)
						optimized(this);
	
					for (int i = 0; i < statements.size(); i++)
					{
					
						statement = (Statement) statements.get(i);
						
						subject = statement.getSubject();
						predicate = statement.getPredicate();
						
						// Delete for update, whether the old value is a literal or a resource.
						StatementIterator values = ts.listStatements(subject, predicate, null);
						boolean hasValue = values.hasNext();
						values.close();
						if(hasValue)
						{
							ts.removeStatements(subject, predicate, null);
							updatedCount++;
						}
						if (statement.hasLiteralObject()) 
						{
							literal = statement.getLiteral();
							if(literal!=null && literal.length()>0)
							{
								ts.addLiteralStatement(subject, predicate, literal, subject);
								updatedCount++;
							}
						} 
						else 
						{
							object = statement.getObject();
							if(object!=null)
							{
								ts.addStatement(subject, predicate, object, subject);
								updatedCount++;
							} 
						}
					}
				}
				finally
				{
					updateConnections--;
				}
			}
	}

	/**
	 * Waits until no queries are counted before deleting. A null object removes every literal of
	 * the predicate. The new value is added in the subject's own graph.
	 */
	public void updateLiteralValue(String assetId, String predicate, String object, String literal)   throws TripleStoreException
	{
		try
		{
			// Wait until no queries are running.
			while(queryConnections>0)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			// deleteTriples adds to updatedCount, and increaseUpdateConnections adds again, so one
			// update counts twice. The update is counted first, so the finally block always has a
			// count to take back.
			this.increaseUpdateConnections(this);
			deleteTriples(assetId, predicate, object);
	
			ts.addLiteralStatement(createIdentifier(assetId), createIdentifier(predicate), literal, createIdentifier(assetId));
		}
		finally
		{
			decreaseUpdateConnections();
		}
	}
	
	public static Identifier createIdentifier(String name)
	{
		if (name.indexOf(':') > 0)
		{
			String urlName = name;
			if (name.indexOf("dc:") >= 0)
				urlName = urlName.replaceAll("dc:", "http://purl.org/dc/elements/1.1/");
			else if (name.indexOf("xdre:") >= 0)
				urlName = name.replaceAll("xdre:", "http://repository.example/ark:/20775/bb3448106g/xdre.rdf#");
			else if (name.indexOf("rdf:") >= 0)
				urlName = name.replaceAll("rdf:", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			else if (name.indexOf("rdfs:") >= 0)
				urlName = name.replaceAll("rdfs:", "http://www.w3.org/2000/01/rdf-schema#");
			return Identifier.publicURI(urlName);
		}
		else
		{
			return Identifier.publicURI("http://repository.example/ark:/20775/" + name);
		}
	}

	/**
	 * Retrieves a subgraph from the triplestore containing a blank node..
	 * @param subjectId The subject whose description is searched.
	 * @param blankNode The identifier of a blank node
	 * @return Returns a list of statements representing the subgraph.
	 * @throws TripleStoreException
	 */
	public List<Statement> listBlankNode(String subjectId, String blankNode) 
		throws TripleStoreException
	{
		String sparql = "DESCRIBE " + toIri(subjectId);
		List statements = new ArrayList();
		StatementIterator iterator = null;
		Statement statement = null;
		Identifier subject = null;

		try
		{
			increaseQueryConnections();
			
			iterator = ts.sparqlDescribe(sparql);
			while (iterator.hasNext())
			{
				statement = (Statement) iterator.next();
				subject = statement.getSubject();
				// Compares the store's raw blank node id, not the key form produced by getBNKey.
				if (subject.isBlankNode())
				{
					if (subject.getId().equals(blankNode))
					{
						statements.add(statement);
					}
				}
			}
		}
		finally
		{
			decreaseQueryConnections();
			if (iterator != null)
				iterator.close();
		}

		return statements;
	}

	/**
	 * Retrieves a list of all statements for the specifided subject.
	 * @param subject The identifier for a subject.
	 * @return Returns the list of statements for the subject.
	 * @throws TripleStoreException
	 */
	public List<Statement> listStatements(Identifier subject)
	throws TripleStoreException
	{
		StatementIterator si = null;
		List statements = new ArrayList();
		try
		{
			increaseQueryConnections();
			
			si = ts.listStatements(subject, null, null);
			while (si.hasNext())
				statements.add(si.nextStatement());
		}
		finally
		{
			if (si != null)
				si.close();
			decreaseQueryConnections();
		}
		return statements;
	}

	public void getAllStatements(Identifier subject, Map<String, List<Statement>> statements) throws TripleStoreException
	{
		// Blank nodes are expanded by following the objects of their statements. Named subjects
		// are loaded with DESCRIBE, and their entries overwrite existing keys of the same name.
		if(subject.isBlankNode())
		{
			List<Statement> sts = listStatements(subject);
			statements.put(getBNKey(subject), sts);
			for (Statement statement : sts)
			{
				Identifier object = statement.getObject();
				if (object != null)
					getAllStatements(object, statements);
			}
		}
		else
		{
			statements.putAll(getAllStatements(getSubjectIdFromUrl(subject.getId())));
		}
	}

	/**
	 * Builds an statements map for the specified subject.
	 * @param subject The subject for the statements map.
	 * @return Returns a map containing lists of statements for the specified
	 * subject and its blank node partitions.
	 * @throws TripleStoreException
	 */
	public Map<String, List<Statement>> getAllStatements(String subject) throws TripleStoreException
	{
		Map<String, List<Statement>> statements = new HashMap<String, List<Statement>>();
		appendStatements(statements, subject);
		return statements;
	}

	/**
	 * Append a map of subjects and associated statements to an existing map.
	 * @param statements The existing map of statements, updated in place.
	 * @param subjectName The subject to be used for the lookup.
	 * @throws TripleStoreException
	 */
	public void appendStatements(Map<String, List<Statement>> statements, String subjectName)
		throws TripleStoreException
	{
		String sparql = "DESCRIBE " + toIri(subjectName);
		StatementIterator iterator = null;
		Statement statement = null;
		List<Statement> list = null;
		Identifier subject = null;
		Identifier object = null;
		String statementKey = null;

		try
		{
			increaseQueryConnections();
			
			iterator = ts.sparqlDescribe(sparql);
			
			while (iterator.hasNext())
			{
				statement = (Statement) iterator.next();
				subject = statement.getSubject();
				// Blank node identifiers are rewritten in place into key form, so callers receive
				// statements whose blank node ids carry the triplestore name, as subjects and as
				// objects.
				if (subject.isBlankNode())
				{
					String id = getBNKey(subject);
					subject.setId(id);
					statementKey = id;
				}
				else
				{
					statementKey = getSubjectIdFromUrl(subject.toString());
				}
				
				if (!statement.hasLiteralObject())
				{
					object = statement.getObject();
					if(object!=null && object.isBlankNode())
						object.setId(getBNKey(object.getId())); 
				}
	
				list = statements.get(statementKey);
				
				if (list == null)
				{
					list = new ArrayList<Statement>();
					statements.put(statementKey, list);
				}
	
				list.add(statement);
			}
		}
		finally
		{
			decreaseQueryConnections();
			if (iterator != null)
				iterator.close();
		}
	}

	/**
	 * Builds a map of blank nodes encountered in the triplestore that name match the
	 * specified subject.
	 * @param subjectName The name of the subject to be used for the lookup.
	 * @return Return a map of blank nodes and identifiers associated with this
	 * lookup.
	 * @throws TripleStoreException
	 */
	public Map<String, Identifier> getAllBlankNodes(String subjectName) throws TripleStoreException
	{
		String sparql = "DESCRIBE " + toIri(subjectName);
		StatementIterator iterator = null;
		Statement statement = null;
		Identifier blankNodeId = null;
		Map<String, Identifier> blankNodeIds = new HashMap<String, Identifier>();

		try
		{
			increaseQueryConnections();
			
			iterator = ts.sparqlDescribe(sparql);
			
			while (iterator.hasNext())
			{
				statement = (Statement) iterator.next();
				blankNodeId = statement.getObject();
				// Only blank nodes found as objects are collected, keyed by getBNKey.
				if (blankNodeId != null && blankNodeId.isBlankNode())
				{
					blankNodeIds.put(getBNKey(blankNodeId), blankNodeId);
				}
			}
		}
		finally
		{
			decreaseQueryConnections();
			if (iterator != null)
				iterator.close();
		}
		return blankNodeIds;
	}

	public long getQueryStartTime()
	{
		return queryStartTime;
	}

	public List<String> listSubjects(String predicate) throws TripleStoreException
	{
		return listSubjects(Identifier.publicURI(predicate));
	}
	
	public List<String> listSubjects(Identifier predicate) throws TripleStoreException
	{
		List subjectList = new ArrayList();
		StatementIterator si = null;
		Statement st = null;
		try
		{
			increaseQueryConnections();
			
			si = ts.listStatements(null, predicate, null);
			while (si.hasNext())
			{
				st = si.nextStatement();
				subjectList.add(getSubjectIdFromUrl(st.getSubject().toString()));
			}
		}
		finally
		{
			if (si != null)
				si.close();
			decreaseQueryConnections();
		}
		return subjectList;
	}

	public void resetQueryStartTime()
	{
		queryStartTime = System.currentTimeMillis();
	}

	public long getQueryTime()
	{
		// Measured from the last resetQueryStartTime; before any reset it equals the current epoch
		// time in milliseconds.
		return System.currentTimeMillis() - queryStartTime;
	}

	public static SimpleDateFormat getDateFormat()
	{
		// A new instance on each call, since SimpleDateFormat is not thread-safe. The pattern
		// carries no time zone.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	public static boolean isOptimizing()
	{
		return optimizing;
	}

	public static void setOptimizing(boolean optimizing)
	{
		StatusTripleStoreUtils.optimizing = optimizing;
	}

	public static long getOptimizingStartTime()
	{
		return optimizingStartTime;
	}

	public static void setOptimizingStartTime(long optimizingStartTime)
	{
		StatusTripleStoreUtils.optimizingStartTime = optimizingStartTime;
	}

	public static synchronized int getQueryConnections()
	{
		return queryConnections;
	}

	public static void increaseQueryConnections()
	{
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

	public static synchronized int getUpdateConnections()
	{
		return updateConnections;
	}

	/**
	 * Optimization starts when the count exceeds 500, that is, on the 501st update, while the log
	 * monitor is held.
	 */
	public static int increaseUpdateConnections(StatusTripleStoreUtils tss) throws TripleStoreException
	{
		tryWait();
			
		synchronized(log)
		{
			updateConnections++;
			
			if(updatedCount>MAX_UPDATE_COUNT)
				optimized(tss);
			
			++updatedCount;
		}

		return updatedCount;

	}

	/**
	 * Runs with the log monitor held by its caller, so every counter change elsewhere blocks until
	 * it returns. The wait below is bounded to ten rounds of 100 ms, about one second, and then
	 * proceeds even if connections remain. Callers have already counted their own update, so the
	 * loop normally runs all ten rounds.
	 */
	private static void optimized(TripleStoreUtils tss) throws TripleStoreException 
	{
		Date startDate = new Date();
		long startTime = startDate.getTime();
		try
		{
			optimizingStartTime = System.currentTimeMillis();
			optimizing = true;
			int count = 0;
			while ((queryConnections>0 || deleteConnections>0 || updateConnections>0)
					&& count++<10)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			System.out.println("TripleStore start optimizing ... ");
			
			TripleStore ts = tss.getTripleStore();
			
			// Full reindexing is done when more than 1000 updates have accumulated or the start
			// time lies outside the bounds set by the inherited time constants. Only this path
			// resets updatedCount. After the lighter optimize() the count stays above 500, so the
			// next counted update triggers this method again. The store must be an
			// AllegrographImpl for the cast to succeed.
			if(updatedCount>1000 || startTime > OFF_TIME ||
				startTime < WORK_TIME || ( startTime>LUNCH_TIME && startTime<LUNCH_END_TIME))
			{
				((AllegrographImpl) ts).indexAllTriples();

				// Reset updated count
				updatedCount = 0;
				
			}
			else
			{
				ts.optimize();
			}
			
			Date endDate = new Date();
			long elapsedTime = (endDate.getTime() - startTime)/1000;
			System.out.println("TripleStore end optimizing: " + elapsedTime + " seconds");
			
		}
		finally
		{
			optimizing = false;
		}
	}
	
	public static void indexTripleStore(StatusTripleStoreUtils tss) throws TripleStoreException 
	{
		// Returns at once if optimization is already in progress. The wait below is capped at
		// about one second.
		if(optimizing)
			return;
			
		int count = 0;
		while ((queryConnections>0 || deleteConnections>0 || updateConnections>0)
				&& count++<10)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
			
		synchronized(log)
		{

			Date startDate = new Date();
			long startTime = startDate.getTime();
			optimizing = true;
			count = 0;
			// This is a single check, so it pauses at most once for 100 ms.
			if ((queryConnections>0)
					&& count++<10)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			System.out.println("TripleStore start optimizing ... ");
			try
			{
				((AllegrographImpl) tss.getTripleStore()).indexAllTriples();

				// Reset updated count
				updatedCount = 0;
				
			}
			finally
			{
				optimizing = false;
			}
			
			Date endDate = new Date();
			long elapsedTime = (endDate.getTime() - startTime)/1000;
			System.out.println("TripleStore end optimizing: " + elapsedTime + " seconds");
		}
	}

	public static void decreaseUpdateConnections()
	{
		synchronized(log)
		{
			updateConnections--;
		}
	}

	/**
	 * Deletes also count toward the optimization threshold.
	 */
	public static void increaseDeleteConnections()
	{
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

	public static synchronized int getUpdatedCount()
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

	/**
	 * Counts the caller as active only when the grant succeeds. releaseShareProcessLock decrements
	 * unconditionally, so it must be called only after this returned true.
	 */
	public static boolean getShareProcessLock()
	{
		synchronized(_lock)
		{
			if(!tsSynchronizing)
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

	/**
	 * Refused while any shared holder is active, another exclusive holder exists, or optimization
	 * is running.
	 */
	public static boolean getExclusiveTSLock()
	{
		synchronized(_lock)
		{
			if (activeProcesses > 0 || tsSynchronizing || optimizing  )
			{
				return false;
			}
			else
			{
				tsSynchronizing = true;
				return true;
			}
		}
	}

	public static void releaseExclusiveTSLock()
	{
		synchronized(_lock)
		{
			tsSynchronizing = false;
		}
	}

	/**
	 * Finds the first subject that holds the value for the predicate.
	 * @param predicate The predicate id.
	 * @param value The literal value.
	 * @return The subject id, or null if none was found.
	 * @throws TripleStoreException
	 */
	public String querySubjectId(String predicate, String value) throws TripleStoreException
	{
		String subjectId = null;
		BindingIterator bi = null;
		try
		{
			bi = twinqlSelect(getFindTriplesSparql(null, predicate, value));
			if (bi.hasNext())
				subjectId = getSubjectIdFromUrl(getValue(bi.nextBinding(), "subject"));
		}
		finally
		{
			if (bi != null)
				bi.close();
		}
		return subjectId;
	}

	/**
	 * Returns the total number of root level objects in a collection.
	 * @param collectionId The assetId of the collection object.
	 * @param predicate The predicate used for the lookup.
	 * @return The number of matching subjects.
	 * @throws TripleStoreException
	 */
	public long countTriples(String collectionId, String predicate) throws TripleStoreException
	{
		
		String sparql = "PREFIX ns: <http://repository.example/ark:/20775/> SELECT DISTINCT ?subject WHERE {?subject ns:bb98644023 COLLECTION_ID . ?subject THIS_PREDICATE  ?object}"
				.replace("COLLECTION_ID", "'" + escapeLiteral(collectionId) + "'");
		sparql = sparql.replace("THIS_PREDICATE", toIri(predicate));
		return sqarqlCount(sparql);
	}
	
	/**
	 * Spins in 100 ms steps for as long as optimizing stays true, with no upper bound. It is
	 * called before the log monitor is taken, so waiting callers do not hold that monitor.
	 */
	private static void tryWait()
	{
		while(optimizing)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	//Utility functions for handling blank nodes in file reports.
	//All blank node ids are converted to a map key (getBNKey)
	//that carries the triplestore name.
	
	/**
	 * Converts the blank node to a map key to be used for reports.
	 * @param node The blank node.
	 * @return The map key.
	 */
	public String getBNKey(Identifier node)
	{
		return getBNKey(node.getId());
	}
	
	/**
	 * Constructs a map key from the blank node identifer.
	 * @param bn The blank node id.
	 * @return The id suffixed with "|" and the triplestore name.
	 */
	public String getBNKey(String bn)
	{
		if(!bn.endsWith(tsName))
			bn += "|" + tsName;
		return bn;
	}
	
	/**
	 * Reverses getBNKey, returning the blank node id portion
	 * of the key.
	 * @param key The map key.
	 * @return The part of the key before "|".
	 */
	public String  getBNIdFromKey(String key)
	{
		String bnId = key;
		
		int idx = key.indexOf("|");
		if(idx>0)
			bnId = key.substring(0,idx);
		else
			bnId = key.substring(0,key.length());
			
		return bnId;
	}

}
