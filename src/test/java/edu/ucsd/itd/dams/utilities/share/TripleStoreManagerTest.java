/*
 * Tests how TripleStoreManager turns a name into a pool and a Utils class, refuses a pool that was
 * never bound, takes connections back on clear, invalidate and reflesh, and lists and describes
 * the configured stores as XML. TestStores binds the JNDI entries once before any test, and each
 * test hands back what it opens so pool counts stay as the next test expects.
 */
package edu.ucsd.itd.dams.utilities.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;
import edu.ucsd.library.xdre.triplestore.connectionPooling.TripleStorePool;
import edu.ucsd.library.xdre.triplestore.impl.AllegrographImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

public class TripleStoreManagerTest {

	@BeforeClass
	public static void bindJndi() throws Exception {
		TestStores.bind();
	}

	@Test
	public void namesPickThePoolAndTheUtilsClass() throws Exception {
		// Each row gives the name asked for, the pool name the Utils reports and its class: "ts"
		// alone is the default pool, and a bare "relational" gains the "sts/" prefix.
		String[][] expected = {
				{"ts", "ts/dams", "AGTripleStoreUtils"},
				{"ts/tags", "ts/tags", "TagTripleStoreUtils"},
				{"ts/status", "ts/status", "StatusTripleStoreUtils"},
				{"relational", "sts/relational", "GenericTripleStoreUtils"}};
		for (String[] row : expected) {
			TripleStoreUtils utils = TestStores.open(row[0]);
			assertEquals(row[1], utils.getTripleStoreName());
			assertEquals(row[2], utils.getClass().getSimpleName());
			TripleStoreManager.clear(utils);
		}
		// A connection that tests as disconnected is dropped, and the next good one is handed out.
		GenericObjectPool pool = TripleStorePool.getPool("ts/tags");
		// Two connections are borrowed so both are out at once; the closed one is returned after
		// the good one, and getTriplestore is expected to drop it and hand out the good one.
		TripleStore good = (TripleStore) pool.borrowObject(), closed = (TripleStore) pool.borrowObject();
		closed.close();
		pool.returnObject(good);
		pool.returnObject(closed);
		TripleStore store = TripleStoreManager.getTriplestore("ts/tags");
		assertSame(good, store);
		assertTrue(store instanceof AllegrographImpl);
		// Returned straight to the pool, since it came from getTriplestore and not through a Utils
		// object.
		pool.returnObject(store);
	}

	@Test
	public void aPoolThatIsNotConfiguredIsRefused() throws Exception {
		try {
			TestStores.open("nothing");
			fail();
		} catch (TripleStoreException e) {
			// An unknown name is looked up under "sts", the same prefix that "relational"
			// receives.
			assertEquals("Triplestore pool sts/nothing isn't initialized.", e.getMessage());
		}
	}

	@Test
	public void clearHandsTheStoreToTheNextCaller() throws Exception {
		for (String name : new String[] {"ts", "relational"}) {
			TripleStoreUtils first = TestStores.open(name);
			// A value written through one connection must be readable through the next one after
			// clear, by a direct read, a raw SELECT whose subject binds to the full IRI, a count
			// and getAllStatements.
			first.addLiteralStatements("bbclear", "bb3652744n", "Kept");
			TripleStoreManager.clear(first);
			TripleStoreUtils next = TestStores.open(name);
			assertEquals("Kept", next.getLiteralValue("bbclear", "bb3652744n"));
			String query = "SELECT ?subject WHERE {?subject ?predicate 'Kept'}";
			assertEquals(TestStores.id(next, "bbclear").getId(), next.twinqlSelect(query).nextBinding().get("subject"));
			assertEquals(1, next.sqarqlCount(query));
			assertEquals(1, next.getAllStatements("bbclear").get("bbclear").size());
			if (name.equals("ts")) {
				assertSame(first.getTripleStore(), next.getTripleStore());
			} else {
				// A relational connection is discarded instead of pooled.
				assertFalse(first.getTripleStore().isConnected());
				assertNotSame(first.getTripleStore(), next.getTripleStore());
			}
			TripleStoreManager.clear(next);
		}
	}

	@Test
	public void invalidateAndRefleshDropConnections() throws Exception {
		TripleStoreUtils utils = TestStores.open("ts/status");
		TripleStoreManager.invalidate(utils);
		assertFalse(utils.getTripleStore().isConnected());

		utils = TestStores.open("ts/status");
		TripleStoreManager.clear(utils);
		// After clear the connection waits idle in the pool; reflesh empties the idle set and
		// disconnects the store held by utils.
		assertTrue(TripleStorePool.getPool("ts/status").getNumIdle() > 0);
		TripleStoreManager.refleshTripleStore(utils);
		assertEquals(0, TripleStorePool.getPool("ts/status").getNumIdle());
		assertFalse(utils.getTripleStore().isConnected());
	}

	@Test
	public void listsTheConfiguredStores() throws Exception {
		// The four pools TestStores binds, as full pool names.
		assertEquals(List.of("sts/relational", "ts/dams", "ts/status", "ts/tags"),
				new ArrayList<String>(TripleStoreManager.listTriplestores().keySet()));
	}

	@Test
	public void describesAStoreFromItsProperties() throws Exception {
		Element root = DocumentHelper.createElement("stores");
		TripleStoreManager.appendTripleStoreInfo(root, "ts/dams", "default");
		// The element takes the given type and each bound property of the pool as attributes.
		Element info = root.element(TripleStoreManager.ELEM_TRIPLESTORE);
		assertEquals("default", info.attributeValue("type"));
		assertEquals(AllegrographImpl.class.getName(), info.attributeValue("className"));
		assertEquals("dams", info.attributeValue("tripleStoreName"));
		assertEquals("dams", TripleStoreManager.retrieveTripleStoreProperty("ts/dams", "tripleStoreName"));
		// A child named "note" holding the given text is added to root.
		TripleStoreManager.createElement(root, "note", null, "text");
		assertEquals("text", root.elementText("note"));
	}

	@Test
	public void builtInStoresNeedNoLookup() throws Exception {
		Element root = DocumentHelper.createElement("stores");
		// No JNDI entry exists for this name, yet it is described with six attributes, type first.
		TripleStoreManager.appendTripleStoreInfo(root, "ts/loadRDF4", "sync");
		Element info = root.element(TripleStoreManager.ELEM_TRIPLESTORE);
		assertEquals("type", info.attribute(0).getName());
		assertEquals(6, info.attributeCount());
		assertEquals("loadRDF4", info.attributeValue("tripleStoreName"));
		assertEquals("/pub/data1/ag", info.attributeValue("dataDir"));
		// Whatever property is asked for, a built-in store answers its host.
		assertEquals("triplestore-host.example", TripleStoreManager.retrieveTripleStoreProperty("ts/darSync", "dataDir"));
	}
}
