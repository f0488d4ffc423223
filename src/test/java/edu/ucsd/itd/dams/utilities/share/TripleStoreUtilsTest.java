/*
 * Exercises the TripleStoreUtils API on every store kind through onEveryKind, which opens each
 * kind in turn, runs the lambda and gives the connection back. Ids go through TestStores.id so
 * each kind builds IRIs in its own namespace, and each test writes under its own subject ids
 * because data survives clear and the stores are shared between tests. Static helpers are checked
 * directly, and the shipped lookups run on the default store.
 */
package edu.ucsd.itd.dams.utilities.share;

import static edu.ucsd.itd.dams.utilities.share.TestStores.id;
import static edu.ucsd.itd.dams.utilities.share.TestStores.onEveryKind;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.library.xdre.triplestore.BindingIterator;
import edu.ucsd.library.xdre.triplestore.Identifier;
import edu.ucsd.library.xdre.triplestore.Statement;
import edu.ucsd.library.xdre.triplestore.StatementIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.junit.Test;

public class TripleStoreUtilsTest {

	/**
	 * The predicate id used as the title in the tests below.
	 */
	private static final String TITLE = "bb3652744n";

	@Test
	public void selectsAndCountsWithALimit() throws Exception {
		onEveryKind(u -> {
			Identifier s = id(u, "bbselect");
			u.insertStatements(List.of(new Statement(s, id(u, TITLE), "sel-a"),
					new Statement(s, id(u, TITLE), "sel-b"), new Statement(s, id(u, TITLE), "sel-c")), s);
			// The filter keeps only the three literals this test wrote, so other data in the
			// shared store doesn't change the count of 3.
			String query = "SELECT ?object WHERE {?subject ?predicate ?object FILTER(STRSTARTS(?object, 'sel-'))}";
			assertEquals(3, u.sqarqlCount(query));
			// A limit of 2 cuts the Allegrograph-backed kinds to two rows; the relational kind
			// ignores it and still returns all three.
			u.setLimit(2);
			// Only an Allegrograph store takes the limit.
			assertEquals(u instanceof GenericTripleStoreUtils ? 3 : 2, rows(u.twinqlSelect(query)).size());
			// Zero gives all three rows again.
			u.setLimit(0);
			assertEquals(3, rows(u.twinqlSelect(query)).size());
		});
	}

	@Test
	public void readsARecordsValues() throws Exception {
		onEveryKind(u -> {
			Identifier s = id(u, "bbread");
			// The record gets one literal and one resource value, so listStatements counts two
			// while listTopLevelItemData keeps only the literal.
			u.addLiteralStatements("bbread", TITLE, "Title");
			u.insertStatements(List.of(new Statement(s, id(u, "bb1502546x"), id(u, "bbreadc"))), s);
			assertEquals("Title", u.getLiteralValue("bbread", TITLE));
			assertTrue(u.hasPredicate("bbread", TITLE));
			assertFalse(u.hasPredicate("bbread", "bb0819944p"));
			assertTrue(u.hasPredicate(s, id(u, TITLE)));
			// getObjectValue answers with the object's full IRI, not its short id.
			assertEquals(id(u, "bbreadc").getId(), u.getObjectValue("bbread", "bb1502546x"));
			assertEquals(Map.of(TITLE, List.of("Title")), u.listTopLevelItemData("bbread"));
			assertEquals(2, u.listStatements(s).size());
			assertEquals("Title", u.listStatements(s, id(u, TITLE), null).nextStatement().getLiteral());
			assertTrue(u.listLiteralStatements(null, null, "Title").hasNext());
		});
	}

	@Test
	public void findsRecords() throws Exception {
		// The title holds quotes and a backslash, which the queries must escape.
		String title = "O'Neil \"Parent\" \\ title";
		// getFindTriplesSparql doubles the backslash first and then escapes each quote, giving
		// O\'Neil \"Parent\" \\ title; escaping quotes first would double the backslashes they
		// add.
		onEveryKind(u -> {
			Identifier parent = id(u, "bbfind"), child = id(u, "bbfindc"), marker = id(u, "bbfindp");
			// The parent links to the child through bb1502546x; the child carries a title, a
			// collection value and a marker predicate found only on it.
			u.insertStatements(List.of(new Statement(parent, id(u, "bb1502546x"), child),
					new Statement(parent, id(u, TITLE), title), new Statement(child, id(u, TITLE), "Child"),
					new Statement(child, id(u, "bb98644023"), "findcoll"), new Statement(child, marker, "x")), parent);
			assertEquals("bbfind", u.querySubjectId(TITLE, title));
			BindingIterator rows = u.lookupChildElements("bbfind");
			// The child row carries the parent's title, not the child's own, and it is the only
			// row.
			assertEquals(Map.of("subject", child.getId(), "title", title), rows.nextBinding());
			assertFalse(rows.hasNext());
			assertEquals(List.of("bbfindc"), u.listSubjects(marker));
			// listSubjects takes the predicate as an Identifier or as its IRI string and answers
			// short ids either way.
			assertEquals(List.of("bbfindc"), u.listSubjects(marker.getId()));
			assertEquals(1, u.countTriples("findcoll", TITLE));
		});
	}

	@Test
	public void writesOneValue() throws Exception {
		onEveryKind(u -> {
			String tag = "bb1229513j";
			u.addLiteralStatements("bbwrite", TITLE, "First");
			u.addOrUpdateTag("bbwrite", tag);
			// The tag's value is a timestamp in yyyy-MM-ddTHH:mm:ss form; a second call replaces
			// it, so one statement remains.
			assertTrue(u.getLiteralValue("bbwrite", tag).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
			u.addOrUpdateTag("bbwrite", tag);
			assertEquals(1, count(u.listLiteralStatements("bbwrite", tag, null)));
			// The update swaps First for Second, and deleting a value the record doesn't hold
			// leaves Second in place.
			u.updateLiteralValue("bbwrite", TITLE, "First", "Second");
			u.deleteTriples("bbwrite", TITLE, "Other");
			assertEquals(List.of("Second"), u.listTopLevelItemData("bbwrite").get(TITLE));
			// A null object deletes every value of the predicate; a named object deletes just that
			// one.
			u.deleteTriples("bbwrite", tag, null);
			assertFalse(u.hasPredicate("bbwrite", tag));
			u.deleteTriples("bbwrite", TITLE, "Second");
			assertFalse(u.hasPredicate("bbwrite", TITLE));
		});
	}

	@Test
	public void writesABatch() throws Exception {
		onEveryKind(u -> {
			Identifier s = id(u, "bbbatch"), title = id(u, TITLE), note = id(u, "bb0819944p");
			u.insertStatements(List.of(new Statement(s, title, "One"), new Statement(s, note, "Note")), s);
			u.deleteStatements(List.of(new Statement(s, note, "Note")));
			assertFalse(u.hasPredicate("bbbatch", "bb0819944p"));
			// updateTags replaces whatever values the predicate had with the one in the statement.
			u.updateTags(List.of(new Statement(s, title, "Two")));
			assertEquals(List.of("Two"), u.listTopLevelItemData("bbbatch").get(TITLE));
			// An old value that is a resource is replaced as well.
			u.insertStatements(List.of(new Statement(s, note, id(u, "bbbatchc"))), s);
			u.updateTags(List.of(new Statement(s, note, "Three")));
			assertEquals(1, count(u.listStatements(s, note, null)));
			// An empty literal removes the value and adds nothing.
			u.updateTags(List.of(new Statement(s, title, "")));
			assertFalse(u.hasPredicate("bbbatch", TITLE));
		});
	}

	@Test
	public void readsARecordWithItsBlankNodes() throws Exception {
		onEveryKind(u -> {
			Identifier s = id(u, "bbblank"), node = u.createBlankNode();
			u.insertStatements(List.of(new Statement(s, id(u, "bb0819944p"), node),
					new Statement(node, id(u, "bb5564025j"), "A note"),
					new Statement(s, id(u, "bb1502546x"), id(u, "bbblankc"))), s);
			String key = u.getBNKey(node);
			// Keys carry the store's name, but for a relational store.
			assertEquals(node.getId() + (u instanceof GenericTripleStoreUtils ? "" : "|" + u.getTripleStoreName()), key);
			// getBNKey leaves an existing key unchanged and getBNIdFromKey recovers the bare id,
			// so the two round-trip.
			assertEquals(key, u.getBNKey(key));
			assertEquals(node.getId(), u.getBNIdFromKey(key));
			Map<String, List<Statement>> all = u.getAllStatements("bbblank");
			// One entry for the record and one for the blank node, each holding its own
			// statements.
			assertEquals(Set.of("bbblank", key), all.keySet());
			assertEquals("A note", all.get(key).get(0).getLiteral());
			// Only blank nodes take the key form; a named object keeps its IRI.
			assertTrue(all.get("bbblank").stream().anyMatch(st -> id(u, "bbblankc").getId().equals(st.getObject().getId())));
			Map<String, List<Statement>> appended = new HashMap<String, List<Statement>>();
			u.appendStatements(appended, "bbblank");
			// appendStatements fills a caller's map with the same keys, and getAllStatements from
			// the node alone reaches its statements under the same key.
			assertEquals(all.keySet(), appended.keySet());
			Map<String, List<Statement>> fromNode = new HashMap<String, List<Statement>>();
			u.getAllStatements(node, fromNode);
			assertEquals("A note", fromNode.get(key).get(0).getLiteral());
			assertEquals(Set.of(key), u.getAllBlankNodes("bbblank").keySet());
			assertEquals(1, u.listBlankNode("bbblank", node.getId()).size());
		});
	}

	@Test
	public void turnsIdsIntoIrisAndBack() throws Exception {
		// A bare id gets the ark prefix; a prefixed one gets its namespace base.
		assertEquals(TripleStoreConstants.ARK_URL_PREFIX + "bb1", TripleStoreUtils.createIdentifier("bb1").getId());
		assertEquals(TripleStoreConstants.XDRE_BASE + "note", TripleStoreUtils.createIdentifier("xdre:note").getId());
		List<Function<String, Identifier>> creates = List.of(TripleStoreUtils::createIdentifier,
				TagTripleStoreUtils::createIdentifier, StatusTripleStoreUtils::createIdentifier,
				GenericTripleStoreUtils::createIdentifier);
		List<UnaryOperator<String>> shortens = List.of(TripleStoreUtils::getSubjectIdFromUrl,
				TagTripleStoreUtils::getSubjectIdFromUrl, StatusTripleStoreUtils::getSubjectIdFromUrl,
				GenericTripleStoreUtils::getSubjectIdFromUrl);
		for (int i = 0; i < creates.size(); i++) {
			// For each class, every namespace survives the trip to an IRI and back.
			for (String id : List.of("bb1", "xdre:note", "dc:title", "rdf:type", "rdfs:label"))
				assertEquals(id, shortens.get(i).apply(creates.get(i).apply(id).toString()));
		}
		// The key is cut at the underscore: abc_1 gives abc.
		assertEquals("abc", TagTripleStoreUtils.getSubjectIdFromKey("abc_1"));
		// The stamp is the label, a space, then a time in getDateFormat's pattern;
		// getDateFormatAlt writes the same time month first, then day, then year.
		String stamp = AGTripleStoreUtils.getCurrentTimestamp("A");
		assertTrue(stamp.startsWith("A "));
		AGTripleStoreUtils.getDateFormat().parse(stamp.substring(2));
		assertEquals("01-02-2026 03:04:05", AGTripleStoreUtils.getDateFormatAlt()
				.format(AGTripleStoreUtils.getDateFormat().parse("2026-01-02T03:04:05")));
	}

	@Test
	public void findTriplesSparqlKeepsMissingFieldsAsVariables() {
		String prefix = "PREFIX ns: <" + TripleStoreConstants.ARK_URL_PREFIX + "> ";
		// Null and empty fields both leave their variable, so all three stay in the SELECT list.
		assertEquals(prefix + "SELECT ?subject ?predicate ?object WHERE {?subject ?predicate ?object}",
				TripleStoreUtils.getFindTriplesSparql(null, "", null));
		// The given subject drops ?subject from the list and its space becomes %20 inside the IRI.
		assertEquals(prefix + "SELECT ?predicate ?object WHERE {<" + TripleStoreConstants.ARK_URL_PREFIX
				+ "bb%201> ?predicate ?object}", TripleStoreUtils.getFindTriplesSparql("bb 1", null, ""));
	}

	@Test
	public void runsTheShippedLookups() throws Exception {
		TripleStoreUtils u = TestStores.open("ts");
		Identifier coll = id(u, "bblookup"), child = id(u, "bblookupc");
		// A collection with a title and a child; the child belongs to lookupcoll and carries a
		// tag.
		u.insertStatements(List.of(new Statement(coll, id(u, "bb98644023"), "bb36527497"),
				new Statement(coll, id(u, TITLE), "Collection"), new Statement(coll, id(u, "bb1502546x"), child),
				new Statement(child, id(u, "bb98644023"), "lookupcoll"),
				new Statement(child, id(u, "bb1229513j"), "2026-01-01T00:00:00")), coll);
		assertTrue(rows(u.twinqlSelect(TripleStoreConstants.LOOKUP_COLLECTIONS_SPARQL))
				.contains(Map.of("subject", coll.getId(), "title", "Collection")));
		// The children lookup, with PARENT_SUBJECT filled in, returns the child with the
		// collection's title.
		assertEquals(List.of(Map.of("subject", child.getId(), "title", "Collection")), rows(u.twinqlSelect(
				TripleStoreConstants.LOOKUP_CHILDREN_SPARQL.replace("PARENT_SUBJECT", "bblookup"))));
		// The collection id goes in as a quoted literal, and the one child with the tag predicate
		// counts.
		assertEquals(1, u.sqarqlCount(TripleStoreConstants.COUNT_COLLECTION_TAGS_SPARQL
				.replace("COLLECTION_ID", "'lookupcoll'").replace("THIS_PREDICATE", "ns:bb1229513j")));
		TripleStoreManager.clear(u);
	}

	private static int count(StatementIterator it) {
		int n = 0;
		for (; it.hasNext(); it.next())
			n++;
		return n;
	}

	private static List<Map<String, String>> rows(BindingIterator it) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		while (it.hasNext())
			rows.add(it.nextBinding());
		return rows;
	}
}
