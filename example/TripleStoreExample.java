/*
 * A short example of the library as a web application calls it. The servlet container's part,
 * binding the triplestores in JNDI, is done here in simple-jndi's in-memory context.
 */
import edu.ucsd.itd.dams.utilities.share.TripleStoreConstants;
import edu.ucsd.itd.dams.utilities.share.TripleStoreManager;
import edu.ucsd.itd.dams.utilities.share.TripleStoreUtils;
import edu.ucsd.library.xdre.triplestore.BindingIterator;
import edu.ucsd.library.xdre.triplestore.Identifier;
import edu.ucsd.library.xdre.triplestore.RelationalTripleStore;
import edu.ucsd.library.xdre.triplestore.Statement;
import edu.ucsd.library.xdre.triplestore.impl.AllegrographImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TripleStoreExample {

	public static void main(String[] args) throws Exception {
		// The container's part: three Allegrograph pools, named as the default, tag and status
		// stores, and one relational pool.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		// Sharing makes every new InitialContext see the same in-memory bindings, so the lookups
		// TripleStoreManager makes later find what main binds here.
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		// With "/" as separator a name such as "ts/dams" is read as the subcontext "ts" and the
		// entry "dams" bound below.
		System.setProperty("jndi.syntax.separator", "/");
		Context env = new InitialContext().createSubcontext("java:comp").createSubcontext("env");
		// These three entries hold pool names as plain strings; each names a set of properties
		// bound under "ts" just after.
		env.bind("tsDefault", "ts/dams");
		env.bind("tsTag", "ts/tags");
		env.bind("tsStatus", "ts/status");
		Context ts = env.createSubcontext("ts");
		for (String name : new String[] {"dams", "tags", "status"})
			ts.bind(name, store(AllegrographImpl.class, name));
		// The relational pool is bound under "sts", so the name "relational" resolves to the pool
		// "sts/relational".
		env.createSubcontext("sts").bind("relational", store(RelationalTripleStore.class, "relational"));

		// Write a small record to the default store.
		String id = "bb1000000x";
		// The name "ts" gives the default pool, bound above as "ts/dams"; the connection it
		// borrows stays out until clear at the end of main.
		TripleStoreUtils utils = TripleStoreManager.getTripleStoreUtils("ts");
		utils.addLiteralStatements(id, TripleStoreConstants.TITLE_ARK, "Example collection");
		utils.addLiteralStatements(id, TripleStoreConstants.CATEGORY_ARK, TripleStoreConstants.COLLECTION_ARK);
		// The tag's value is the current time, so calling this again refreshes the stamp instead
		// of adding a second one.
		utils.addOrUpdateTag(id, TripleStoreConstants.SOLR_INDEXED_ARK);
		Identifier subject = TripleStoreUtils.createIdentifier(id);
		Identifier note = utils.createBlankNode();
		// The note hangs off a blank node: the record points at the node and the node carries the
		// text, and both go into the record's graph.
		utils.insertStatements(Arrays.asList(
				new Statement(subject, TripleStoreUtils.createIdentifier(TripleStoreConstants.MODS_NOTE_ARK), note),
				new Statement(note, TripleStoreUtils.createIdentifier(TripleStoreConstants.RDF_VALUE_ARK),
						"A note on a blank node")), subject);

		// Read it back.
		System.out.println("Title: " + utils.getLiteralValue(id, TripleStoreConstants.TITLE_ARK));
		// Maps each predicate id to its list of literal values; resource objects such as the blank
		// node are left out.
		System.out.println("Values: " + utils.listTopLevelItemData(id));
		System.out.println("Statements:");
		// Keys are the record id and, for each blank node, its key from getBNKey.
		for (Map.Entry<String, List<Statement>> entry : utils.getAllStatements(id).entrySet()) {
			for (Statement stmt : entry.getValue()) {
				System.out.println("  " + entry.getKey() + " "
						+ TripleStoreUtils.getSubjectIdFromUrl(stmt.getPredicate().toString()) + " "
						+ (stmt.hasLiteralObject() ? "\"" + stmt.getLiteral() + "\"" : stmt.getObject()));
			}
		}

		// One of the shipped lookups: the titles of the collections.
		BindingIterator rows = utils.twinqlSelect(TripleStoreConstants.LOOKUP_COLLECTION_ATTRIBUTES_SPARQL
				.replace("COLLECTION_ID", TripleStoreConstants.COLLECTION_ARK)
				.replace("THIS_PREDICATE", "ns:" + TripleStoreConstants.TITLE_ARK));
		// Each row maps a query variable name to its value; the subject is a full IRI and is
		// shortened before printing.
		while (rows.hasNext()) {
			Map<String, String> row = rows.nextBinding();
			System.out.println("Collection " + TripleStoreUtils.getSubjectIdFromUrl(row.get("subject"))
					+ ": " + row.get("object"));
		}
		rows.close();

		System.out.println("Triplestores: " + TripleStoreManager.listTriplestores().keySet());
		Element root = DocumentHelper.createElement("tripleStores");
		TripleStoreManager.appendTripleStoreInfo(root, "ts/dams", "default");
		System.out.println(root.asXML());

		// Gives the connection back; it comes last because utils is used up to here.
		TripleStoreManager.clear(utils);
	}

	/**
	 * The two properties from which the pool builds a store: the implementation class and its
	 * triplestore name.
	 */
	private static Properties store(Class<?> className, String tripleStoreName) {
		Properties props = new Properties();
		props.put("className", className.getName());
		props.put("tripleStoreName", tripleStoreName);
		return props;
	}
}
