/*
 * Stand-in for the triplestore client library (not served by any registry): a connection to a
 * triplestore. The project's servers can't run here, so every connection works on an in-memory
 * Apache Jena graph, which the connections of one tripleStoreName share. The graph (context)
 * argument of the writes is accepted, and the queries read all graphs together, as the stores'
 * default graph does, so one graph holds them all.
 */
package edu.ucsd.library.xdre.triplestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.shared.JenaException;
import org.apache.jena.sparql.graph.GraphFactory;

public abstract class TripleStore {

	private static final Map<String, Graph> STORES = new HashMap<String, Graph>();

	private final Graph graph;
	private final Model model;
	private boolean connected = true;
	/** At most this many rows from sparqlSelect; 0 means no limit. */
	protected int selectLimit = 0;

	protected TripleStore(Properties props) {
		synchronized (STORES) {
			graph = STORES.computeIfAbsent(props.getProperty("tripleStoreName"),
					name -> GraphFactory.createGraphMem());
		}
		model = ModelFactory.createModelForGraph(graph);
	}

	public BindingIterator sparqlSelect(String query) throws TripleStoreException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		synchronized (graph) {
			try (QueryExecution qe = QueryExecutionFactory.create(query, model)) {
				ResultSet results = qe.execSelect();
				while (results.hasNext() && (selectLimit <= 0 || rows.size() < selectLimit)) {
					QuerySolution solution = results.next();
					Map<String, String> row = new HashMap<String, String>();
					solution.varNames().forEachRemaining(
							name -> row.put(name, text(solution.get(name).asNode())));
					rows.add(row);
				}
			} catch (JenaException e) {
				throw new TripleStoreException(e.getMessage(), e);
			}
		}
		return new BindingIterator(rows);
	}

	/** The number of rows of a SELECT query. */
	public long sparqlCount(String query) throws TripleStoreException {
		synchronized (graph) {
			try (QueryExecution qe = QueryExecutionFactory.create(query, model)) {
				return ResultSetFormatter.consume(qe.execSelect());
			} catch (JenaException e) {
				throw new TripleStoreException(e.getMessage(), e);
			}
		}
	}

	/** The triples of a DESCRIBE query: the subject's own, with those of its blank nodes. */
	public StatementIterator sparqlDescribe(String query) throws TripleStoreException {
		synchronized (graph) {
			try (QueryExecution qe = QueryExecutionFactory.create(query, model)) {
				return new StatementIterator(statements(qe.execDescribe().getGraph().find().toList()));
			} catch (JenaException e) {
				throw new TripleStoreException(e.getMessage(), e);
			}
		}
	}

	/** A null subject, predicate or object matches anything. */
	public StatementIterator listStatements(Identifier subject, Identifier predicate, Identifier object)
			throws TripleStoreException {
		synchronized (graph) {
			return new StatementIterator(statements(
					graph.find(node(subject), node(predicate), node(object)).toList()));
		}
	}

	/** Matches literal objects only; a null literal matches every literal. */
	public StatementIterator listLiteralStatements(Identifier subject, Identifier predicate, String literal)
			throws TripleStoreException {
		synchronized (graph) {
			return new StatementIterator(statements(literalTriples(subject, predicate, literal)));
		}
	}

	public void addStatement(Identifier subject, Identifier predicate, Identifier object, Identifier graphId)
			throws TripleStoreException {
		synchronized (graph) {
			graph.add(node(subject), node(predicate), node(object));
		}
	}

	public void addLiteralStatement(Identifier subject, Identifier predicate, String literal, Identifier graphId)
			throws TripleStoreException {
		synchronized (graph) {
			graph.add(node(subject), node(predicate), NodeFactory.createLiteralString(literal));
		}
	}

	/** A null subject, predicate or object removes every value there. */
	public void removeStatements(Identifier subject, Identifier predicate, Identifier object)
			throws TripleStoreException {
		synchronized (graph) {
			graph.remove(node(subject), node(predicate), node(object));
		}
	}

	/** Removes literal objects only; a null literal removes every literal value. */
	public void removeLiteralStatements(Identifier subject, Identifier predicate, String literal)
			throws TripleStoreException {
		synchronized (graph) {
			literalTriples(subject, predicate, literal).forEach(graph::delete);
		}
	}

	public Identifier blankNode() throws TripleStoreException {
		return identifier(NodeFactory.createBlankNode());
	}

	public boolean isConnected() {
		return connected;
	}

	public void close() {
		connected = false;
	}

	/** An in-memory graph keeps its own indexes up to date, so there is nothing to rebuild. */
	public void optimize() throws TripleStoreException {
	}

	private List<Triple> literalTriples(Identifier subject, Identifier predicate, String literal) {
		Node object = literal == null ? Node.ANY : NodeFactory.createLiteralString(literal);
		return graph.find(node(subject), node(predicate), object).filterKeep(t -> t.getObject().isLiteral())
				.toList();
	}

	private static Node node(Identifier id) {
		if (id == null)
			return Node.ANY;
		return id.isBlankNode() ? NodeFactory.createBlankNode(id.getId()) : NodeFactory.createURI(id.getId());
	}

	private static Identifier identifier(Node node) {
		return new Identifier(text(node), node.isBlank());
	}

	private static String text(Node node) {
		if (node.isURI())
			return node.getURI();
		return node.isLiteral() ? node.getLiteralLexicalForm() : node.getBlankNodeLabel();
	}

	private static List<Statement> statements(List<Triple> triples) {
		List<Statement> statements = new ArrayList<Statement>();
		for (Triple t : triples) {
			Identifier subject = identifier(t.getSubject());
			Identifier predicate = identifier(t.getPredicate());
			statements.add(t.getObject().isLiteral()
					? new Statement(subject, predicate, t.getObject().getLiteralLexicalForm())
					: new Statement(subject, predicate, identifier(t.getObject())));
		}
		return statements;
	}
}
