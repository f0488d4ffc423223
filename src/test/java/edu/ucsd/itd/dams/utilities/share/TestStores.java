package edu.ucsd.itd.dams.utilities.share;

import edu.ucsd.library.xdre.triplestore.Identifier;
import edu.ucsd.library.xdre.triplestore.RelationalTripleStore;
import edu.ucsd.library.xdre.triplestore.impl.AllegrographImpl;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Binds in JNDI what the servlet container binds in production, once, before TripleStoreManager
 * is first used, and opens the stores as a caller does.
 */
final class TestStores {

	/** The default store, the tag store, the status store and a relational one. */
	static final String[] KINDS = {"ts", "ts/tags", "ts/status", "relational"};

	interface Job {
		void run(TripleStoreUtils utils) throws Exception;
	}

	private static boolean bound = false;

	static synchronized void bind() throws NamingException {
		if (!bound) {
			Context env = new InitialContext().createSubcontext("java:comp").createSubcontext("env");
			env.bind("tsDefault", "ts/dams");
			env.bind("tsTag", "ts/tags");
			env.bind("tsStatus", "ts/status");
			Context ts = env.createSubcontext("ts");
			for (String name : new String[] {"dams", "tags", "status"})
				ts.bind(name, props(AllegrographImpl.class, name));
			env.createSubcontext("sts").bind("relational", props(RelationalTripleStore.class, "relational"));
			bound = true;
		}
	}

	static Properties props(Class<?> className, String tripleStoreName) {
		Properties props = new Properties();
		props.put("className", className.getName());
		props.put("tripleStoreName", tripleStoreName);
		return props;
	}

	static TripleStoreUtils open(String name) throws Exception {
		bind();
		return TripleStoreManager.getTripleStoreUtils(name);
	}

	/** Runs the job on a connection of each kind, given back afterwards. */
	static void onEveryKind(Job job) throws Exception {
		for (String name : KINDS) {
			TripleStoreUtils utils = open(name);
			try {
				job.run(utils);
			} catch (AssertionError e) {
				throw new AssertionError(utils.getClass().getSimpleName() + ": " + e.getMessage(), e);
			} finally {
				TripleStoreManager.clear(utils);
			}
		}
	}

	/** The id as an IRI of the kind's own namespace. */
	static Identifier id(TripleStoreUtils utils, String id) {
		if (utils instanceof StatusTripleStoreUtils)
			return StatusTripleStoreUtils.createIdentifier(id);
		if (utils instanceof GenericTripleStoreUtils)
			return GenericTripleStoreUtils.createIdentifier(id);
		return TripleStoreUtils.createIdentifier(id);
	}
}
