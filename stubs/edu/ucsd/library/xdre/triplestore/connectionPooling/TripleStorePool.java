/*
 * Stand-in for the triplestore client library (not served by any registry): the pools of
 * triplestore connections, one per name, each made on first use from the java.util.Properties
 * bound in JNDI at java:comp/env/NAME, whose className names the connection class.
 */
package edu.ucsd.library.xdre.triplestore.connectionPooling;

import edu.ucsd.library.xdre.triplestore.TripleStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class TripleStorePool {

	private static final int POOL_SIZE = 10;
	private static final Map<String, GenericObjectPool> POOLS = new HashMap<String, GenericObjectPool>();

	/** The pool of the named triplestore, or null when nothing is bound under its name. */
	public static synchronized GenericObjectPool getPool(String name) {
		GenericObjectPool pool = POOLS.get(name);
		if (pool == null) {
			Properties props;
			try {
				props = (Properties) new InitialContext().lookup("java:comp/env/" + name);
			} catch (NamingException e) {
				return null;
			}
			pool = new GenericObjectPool(new BasePoolableObjectFactory() {
				@Override
				public Object makeObject() throws Exception {
					return Class.forName(props.getProperty("className"))
							.getConstructor(Properties.class).newInstance(props);
				}

				@Override
				public void destroyObject(Object ts) {
					((TripleStore) ts).close();
				}
			});
			pool.setMaxIdle(POOL_SIZE);
			POOLS.put(name, pool);
		}
		return pool;
	}

	/** The number of idle connections that a pool keeps. */
	public static int getPoolSize() {
		return POOL_SIZE;
	}
}
