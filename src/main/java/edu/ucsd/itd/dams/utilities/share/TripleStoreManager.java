/*
 * Hands out pooled triplestore connections by pool name, wraps them in a Utils object chosen by
 * pool, and later returns or discards them. The default, tag and status pool names are read once
 * from JNDI in the static initializer, and the borrow, counter and Utils-selection code all
 * compare against them. A caller gets a connection through getTripleStoreUtils or getTriplestore
 * and then releases it through clear or invalidate. It also builds dom4j XML descriptions of
 * triplestore settings and lists the JNDI-registered pool names.
 */
package edu.ucsd.itd.dams.utilities.share;

import edu.ucsd.library.xdre.triplestore.BindingIterator;
import edu.ucsd.library.xdre.triplestore.RelationalTripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;
import edu.ucsd.library.xdre.triplestore.connectionPooling.TripleStorePool;
import edu.ucsd.library.xdre.triplestore.impl.AllegrographImpl;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The tag and status names stay null if their JNDI lookup fails, and String.equals(null) is false,
 * so every Allegrograph pool then takes the AG branch.
 */
public class TripleStoreManager {
	
	public static final String ELEM_TRIPLESTORE = "tripleStore";
	public static String DEFAULT_TRIPLESTORE = null;
	public static String TAG_TRIPLESTORE = null;
	public static String STATUS_TRIPLESTORE = null;
	
	static {
		try {
			Context initContext = new InitialContext();
			DEFAULT_TRIPLESTORE = (String) initContext.lookup("java:comp/env/tsDefault");
			TAG_TRIPLESTORE = (String) initContext.lookup("java:comp/env/tsTag");
			STATUS_TRIPLESTORE = (String) initContext.lookup("java:comp/env/tsStatus");	
		}
		catch (NamingException ne) { ne.printStackTrace(); }
	}
	
	/**
	 * Retrieves a triplestore connection.
	 * @param tripleStore
	 * @return
	 * @throws Exception
	 */
	public static synchronized TripleStore getTriplestore(String tripleStore) 
			throws Exception {
		
		// Stays null unless a borrowed connection passes the connectivity test and the connected
		// check; a null here at the end makes the method throw.
		TripleStore ts = null;
		
		// Holds the text of the most recent exception and becomes the message of the thrown
		// TripleStoreException.
		String failureMessage = "";
		
		GenericObjectPool gop = TripleStorePool.getPool(tripleStore);	
		if (gop != null) {
			// Sized from the idle count. A stale-connection loop with 2 idle tries at i=0,1,2,3,
			// four borrows, before the condition 3<=2 ends it.
			int retries = gop.getNumIdle();
			int i = 0;
			boolean isValid = true;
			BindingIterator resultIterator = null;
			do {
				try {				
					// The counter picked by pool name must match the one decremented in the
					// finally block, or the open-query counts drift. The same name test picks the
					// Utils class in getTripleStoreUtils. Each borrow is tested afresh.
					isValid = true;
					ts = (TripleStore)gop.borrowObject();
					if (ts instanceof AllegrographImpl) {
				        if (tripleStore.equals(TAG_TRIPLESTORE)) {
				        	TagTripleStoreUtils.increaseQueryConnections();	
				        }
				        else if (tripleStore.equals(STATUS_TRIPLESTORE)) {
			        		StatusTripleStoreUtils.increaseQueryConnections();	
			        	}
				        else {
							AGTripleStoreUtils.increaseQueryConnections();
				        }
						// The select only proves the connection answers; its rows are never read
						// and the iterator is closed in the finally block.
						try {
							// Connectivity test query
							 resultIterator = ts.sparqlSelect("PREFIX ns: <http://libraries.ucsd.edu/ark:/20775/> "
					        		+ "SELECT ?object WHERE {ns:bb36527497 ns:bb3652744n ?object} LIMIT 1");		
						}
						finally {
							if (ts instanceof AllegrographImpl) {
						        if (tripleStore.equals(TAG_TRIPLESTORE)) {
						        	TagTripleStoreUtils.decreaseQueryConnections();
						        }
						        else if (tripleStore.equals(STATUS_TRIPLESTORE)) {
					        		StatusTripleStoreUtils.decreaseQueryConnections();
					        	}
						        else {
									AGTripleStoreUtils.decreaseQueryConnections();
						        }
							}
				        	try { if (resultIterator != null) resultIterator.close(); } catch (Exception e) {}
				        	resultIterator = null;
						}
					}
					// Connections that fail the connected check are invalidated rather than
					// returned, so the pool does not hand them out again.
					if (ts != null && !ts.isConnected()) {
						isValid = false;
						if (ts != null) {
							try {
								gop.invalidateObject(ts);
							} catch (Exception e) {}
							ts = null;
						}
					}
				}
				catch (Exception e) {
					isValid = false;
					
					String tripleStoreErrorMessage = e.getMessage() != null? e.getMessage() : "";
                    String cause = e.getCause() != null && e.getCause().getMessage() != null? e.getCause().getMessage() : "";
                    // Joins the message and the cause's message, for example "Connection refused"
                    // and "timeout" become "Connection refused. timeout"; a missing message leaves
                    // just the cause.
                    tripleStoreErrorMessage = tripleStoreErrorMessage + (tripleStoreErrorMessage.length() > 0? (". ") : "") + cause;
                    
                    failureMessage = "Failed to initialize triplestore connection: " + tripleStoreErrorMessage;
                    System.out.println("Error initialize to Triplestore " + tripleStore + ".");

					if (ts != null) {
						try {
							gop.invalidateObject(ts);
						} catch (Exception e2) {}
						ts = null;
					}
					// Dropping the idle connections after an error makes the next borrow build a
					// fresh one instead of reusing ones likely broken the same way.
					gop.clear();
					// With retries at 0, the while condition allows exactly one more borrow after
					// the first exception, since 0<=0 passes and then 1<=0 fails.
					retries = 0;
					
					// A server connection-limit error is not retried, because another borrow would
					// only add another connection attempt.
					if (tripleStoreErrorMessage != null && tripleStoreErrorMessage.indexOf("Too many connections") >= 0) {
						break;
					}
				}
			} while (!isValid && i++ <= retries);
		}
		else {
			throw new TripleStoreException("Triplestore pool " + tripleStore + " isn't initialized.");
		}
		if (ts == null) {
			throw new TripleStoreException(failureMessage);
		}
		
		return ts;
	}
	
	/**
	 * Clears a triplestore connection to the available connection pool.
	 * @param tripleStoreUtils
	 * @throws Exception
	 */
	public static synchronized void clear(TripleStoreUtils tripleStoreUtils) throws Exception {
		// Uses the pool for the name the Utils object was created with, so the connection returns
		// to the pool it came from.
		GenericObjectPool gop = TripleStorePool.getPool(tripleStoreUtils.getTripleStoreName());
		TripleStore ts = tripleStoreUtils.getTripleStore();
		// A connection goes back into the pool only while the idle count is within the configured
		// pool size; beyond that it is destroyed to keep the pool from growing.
		if (gop.getNumIdle() <= TripleStorePool.getPoolSize()) { 
			if (ts instanceof RelationalTripleStore) {
				// Relational triplestore connections are discarded instead of returned to the pool.
				gop.invalidateObject(ts);
			}
			else {
				gop.returnObject(ts);
			}
		}
		else {
			gop.invalidateObject(ts);
		}
	}
	
	/**
	 * Invalidates a triplestore connection from connection pool.
	 * @param tripleStoreUtils
	 * @throws Exception
	 */
	public static synchronized void invalidate(TripleStoreUtils tripleStoreUtils) throws Exception {
		String tripleStore = tripleStoreUtils.getTripleStoreName();
		GenericObjectPool gop = TripleStorePool.getPool(tripleStore);
		TripleStore ts = tripleStoreUtils.getTripleStore();
		// Without a pool there is nothing to invalidate against, so the connection is closed
		// directly instead.
		if (gop != null) {
			if (ts != null) {
				gop.invalidateObject(ts);
			}
			else {
				System.out.println("Invalidated triplestore ts null " + tripleStore);
			}
		}
		else {
			if (ts != null) {
				ts.close(); ts = null;
			}
			System.out.println("Invalidated triplestore pool null " + tripleStore);
		}
	}
	
	/**
	 * Refleshes the triplestore connection pool.
	 * @param tripleStoreUtils
	 */
	public static void refleshTripleStore(TripleStoreUtils tripleStoreUtils) throws Exception {
		GenericObjectPool gop = TripleStorePool.getPool(tripleStoreUtils.getTripleStoreName());
		// Destroys the idle connections of that pool; connections currently borrowed are not
		// affected.
		gop.clear();
	}
	
	/**
	 * Appends a TripleStore Information element to an XML node.
	 * @param parentElement
	 * @param tripleStore
	 * @param role
	 * @throws NamingException 
	 */
	@SuppressWarnings("unchecked")
	public static void appendTripleStoreInfo(Element parentElement, String tripleStore, String role) throws NamingException {
		// The two names below use fixed settings; every other name must be bound in JNDI under
		// java:comp/env to a Properties object.
		Properties tsProp = null;
		if (tripleStore.equalsIgnoreCase("ts/loadRDF4"))
		{
			tsProp = new Properties();
			tsProp.put("className", "edu.ucsd.library.xdre.triplestore.impl.AllegrographImpl");
			tsProp.put("tripleStoreName", "loadRDF4");
			tsProp.put("host", "triplestore-host.example");
			tsProp.put("dataDir", "/pub/data1/ag");
			tsProp.put("universalPredicate", "http://libraries.ucsd.edu/ark:/20775/bb98644023");				
		}
		else if (tripleStore.equalsIgnoreCase("ts/darSync"))
		{
			tsProp = new Properties();
			tsProp.put("className", "edu.ucsd.library.xdre.triplestore.impl.AllegrographImpl");
			tsProp.put("tripleStoreName", "darSync");
			tsProp.put("host", "triplestore-host.example");
			tsProp.put("dataDir", "/pub/data1/ag");
			tsProp.put("universalPredicate", "http://libraries.ucsd.edu/ark:/20775/bb98644023");				
		}
		else {			
	        Context initContext = new InitialContext();
			Object tripleStoreObj = initContext.lookup("java:comp/env/" + tripleStore);
			// Prints the bound object's class for diagnosis; the cast below then throws
			// ClassCastException for anything that is not a Properties.
			if (!(tripleStoreObj instanceof Properties)) {
				System.out.println(tripleStoreObj.getClass().getName());
			}
			tsProp = (Properties)tripleStoreObj;
		}
    	
		Iterator itr = tsProp.entrySet().iterator();
		Map.Entry<String, String> tsEntry = null;
		String name = null;
    	String value = null;
    	List<Attribute> attrs = new ArrayList<Attribute>();
		// The role goes first as the type attribute, and the properties follow in the Properties
		// table's hash order, not their configured order.
		attrs.add(DocumentHelper.createAttribute(parentElement, 
				StringEscapeUtils.escapeXml("type"), 
				role));

		while (itr.hasNext()) {
			tsEntry = (Map.Entry<String, String>)itr.next();
			name = tsEntry.getKey();
			value = tsEntry.getValue();
			
			attrs.add(DocumentHelper.createAttribute(parentElement, 
    				StringEscapeUtils.escapeXml(name), 
    				value));
		}
		
		// Produces one child element, for example a role of "source" gives a tripleStore element
		// with type="source" plus one attribute per property such as className and host.
		createElement(parentElement, ELEM_TRIPLESTORE, attrs, null);		
	}
	
	public static String retrieveTripleStoreProperty(String tripleStore, String propertyName)
	    throws NamingException
	{
		// For these two names the fixed host is returned whatever propertyName asks for.
		if (tripleStore.equalsIgnoreCase("ts/loadRDF4") || 
				tripleStore.equalsIgnoreCase("ts/darSync"))
		{
			return "triplestore-host.example";
		}

		Context initContext = new InitialContext();
		Object obj = initContext.lookup("java:comp/env/" + tripleStore);
		if (!(obj instanceof Properties)) {
			System.out.println(obj.getClass().getName());
		}
    	Properties prop = (Properties)obj;

    	// Returns null when the property is not set.
    	return (String)prop.get(propertyName);
	}

	public static TripleStoreUtils getTripleStoreUtils(String tripleStoreName) throws Exception {
		TripleStoreUtils tripleStoreUtils = null;
		// Normalizes the name: "ts" maps to the JNDI default, a bare name such as "foo" becomes
		// "sts/foo", and names already under ts/ or sts/ are kept.
		if (tripleStoreName.equals("ts")) {
			tripleStoreName = TripleStoreManager.DEFAULT_TRIPLESTORE;
		}
		else if (!tripleStoreName.startsWith("ts/") && !tripleStoreName.startsWith("sts/")) {
			tripleStoreName = "sts/" + tripleStoreName;
		}
		// Throws rather than returning null when the pool is missing or no valid connection is
		// obtained, so the null branch only returns null if no connection came back.
		TripleStore triplestore = TripleStoreManager.getTriplestore(tripleStoreName);
		if (triplestore != null) {
			if (triplestore instanceof AllegrographImpl) {
				// Select the appropiate Utils service depending on the TS pool configured
				if (tripleStoreName.equals(TAG_TRIPLESTORE)) {
					tripleStoreUtils = new TagTripleStoreUtils(triplestore, tripleStoreName);
				}
				else if (tripleStoreName.equals(STATUS_TRIPLESTORE)) {
					tripleStoreUtils = new StatusTripleStoreUtils(triplestore, tripleStoreName);
				}
				else {
					tripleStoreUtils = new AGTripleStoreUtils(triplestore, tripleStoreName);
				}
			}
			else {
				tripleStoreUtils = new GenericTripleStoreUtils(triplestore, tripleStoreName);
			}
		}
		return tripleStoreUtils;
	}
	
	public static synchronized Map<String, String> listTriplestores() 
			throws NamingException, UnsupportedEncodingException {
		// A TreeMap keeps the names sorted, and each name is both key and value so the map can
		// feed a name-to-label list directly.
		Map<String, String> tripleStores = new TreeMap<String, String>();
		String key = null;

		Context context = new InitialContext();
		// Throws NamingException if the ts context is not bound, before the sts names are read.
		NamingEnumeration<NameClassPair> list = context.list("java:comp/env/ts");
		while (list.hasMore()) {
			NameClassPair ncp = list.next();
			key = "ts/" + ncp.getName();
			tripleStores.put(key, key);
		}
		list = context.list("java:comp/env/sts");
		while (list.hasMore()) {
			NameClassPair ncp = list.next();
			key = "sts/" + ncp.getName();
			tripleStores.put(key, key);
		}
		
		return tripleStores;
	}
	
	/**
	 * Creates an XML element with text value.
	 * @param parent
	 * @param elementName
	 * @param attrs
	 * @param value
	 * @return
	 */
	public static Element createElement(Element parent, String elementName, List<Attribute> attrs, String value) {
		Element elem = null;
		// With no parent the element is created detached, for the caller to attach or use as a
		// root.
		if (parent == null) {
			elem = DocumentHelper.createElement(elementName);
		}
		else {
			elem = parent.addElement(elementName);
		}
		if (attrs != null)
		{
			// setAttributes replaces any attributes the element already had with the given list.
			elem.setAttributes(attrs);
		}
		if (value != null) {
			elem.addText(value);
		}
		return elem;
	}

}
