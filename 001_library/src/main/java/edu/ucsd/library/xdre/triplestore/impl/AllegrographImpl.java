/*
 * Adapts an AllegroGraph server to the TripleStore interface. The constructor enables a connection
 * and opens the named store. sparqlSelect, addStatement, removeStatements and listStatements each
 * call checkConnected first, so they all throw once close has run. SELECT queries are run by
 * pulling the projected variable names out of the query text, handing them to the server, and
 * turning each returned row into a map from variable name to text. Statement patterns are turned
 * into AllegroGraph nodes and literals, and a null part is passed on as null.
 */
package edu.ucsd.library.xdre.triplestore.impl;

import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Literal;
import com.franz.ag.Node;
import com.franz.ag.ValueObject;

import edu.ucsd.library.xdre.triplestore.BindingIterator;
import edu.ucsd.library.xdre.triplestore.Identifier;
import edu.ucsd.library.xdre.triplestore.Statement;
import edu.ucsd.library.xdre.triplestore.StatementIterator;
import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * TripleStore over an AllegroGraph server. The properties name the store (tripleStoreName),
 * the server (host) and the store's folder on the server (dataDir); the store is opened here.
 */
public class AllegrographImpl implements TripleStore {
    private static Logger log = Logger.getLogger(AllegrographImpl.class);

    // the projection of a SELECT, up to WHERE or the opening brace
    private static final Pattern SELECT_CLAUSE = Pattern.compile("(?is)\\bSELECT\\b(.*?)(\\bWHERE\\b|\\{)");
    /**
     * Matches a variable written with either ? or $; group 1 is the bare name, so ?title and
     * $title both give title.
     */
    private static final Pattern VARIABLE = Pattern.compile("[?$](\\w+)");

    private Properties props;
    private AllegroGraphConnection conn;
    /**
     * store is set only when the open succeeds and is set back to null by close, so isConnected
     * and checkConnected need only test it; props is kept for getProperties and for the store name
     * in messages.
     */
    private AllegroGraph store;

    public AllegrographImpl(Properties props) throws TripleStoreException {
        this.props = props;
        String name = props.getProperty("tripleStoreName");
        String dataDir = props.getProperty("dataDir");
        conn = new AllegroGraphConnection();
        conn.setHost(props.getProperty("host"));
        try {
            conn.enable();
            store = conn.open(name, dataDir);
        } catch (AllegroGraphException e) {
            // The connection was enabled before the open failed, so it is disabled here before
            // rethrowing; the AllegroGraph error stays attached as the cause.
            conn.disable();
            throw new TripleStoreException("Unable to open triple store " + name + " in " + dataDir + ": " + e.getMessage(), e);
        }
        // This is reached only after a successful open, so store is non-null here.
        log.info("Opened triple store " + name + " with " + store.numberOfTriples() + " triples");
    }

    public BindingIterator sparqlSelect(String query) throws TripleStoreException {
        checkConnected();
        // Variables given with $ are listed to the server with ?, because the list below is always
        // rebuilt with ? from the bare names. For example SELECT ?s $title WHERE … gives the list
        // "?s ?title".
        List<String> vars = selectVariables(query);
        StringBuffer varList = new StringBuffer();
        for (int i = 0; i < vars.size(); i++)
            varList.append(i > 0 ? " ?" : "?").append(vars.get(i));
        ValueObject[][] rows = null;
        try {
            rows = store.twinqlSelect(query, varList.toString(), 0, 0);
        } catch (AllegroGraphException e) {
            throw new TripleStoreException(e.getMessage(), e);
        }
        List<Map<String, String>> bindings = new ArrayList<Map<String, String>>();
        for (int i = 0; i < rows.length; i++) {
            Map<String, String> binding = new HashMap<String, String>();
            // Column j of a row belongs to vars[j]. The loop stops at whichever of the two is
            // shorter and skips null cells, so an unbound variable is missing from the map rather
            // than mapped to null.
            for (int j = 0; j < vars.size() && j < rows[i].length; j++) {
                if (rows[i][j] != null)
                    binding.put(vars.get(j), valueText(rows[i][j]));
            }
            // A row with no bound variables still adds an empty map, so the iterator yields one
            // binding per returned row.
            bindings.add(binding);
        }
        return new BindingIterator(bindings);
    }

    public void addStatement(Statement statement) throws TripleStoreException {
        checkConnected();
        try {
            // toObject prefers the statement's literal over its object identifier, so a statement
            // carrying both is stored with the literal.
            store.addStatement(toNode(statement.getSubject()), toNode(statement.getPredicate()), toObject(statement));
        } catch (AllegroGraphException e) {
            throw new TripleStoreException("Unable to add " + statement + ": " + e.getMessage(), e);
        }
    }

    public void removeStatements(Statement pattern) throws TripleStoreException {
        checkConnected();
        try {
            store.removeStatements(toNode(pattern.getSubject()), toNode(pattern.getPredicate()), toObject(pattern));
        } catch (AllegroGraphException e) {
            throw new TripleStoreException("Unable to remove " + pattern + ": " + e.getMessage(), e);
        }
    }

    public StatementIterator listStatements(Statement pattern) throws TripleStoreException {
        checkConnected();
        // Each returned row holds subject, predicate and object in columns 0 to 2. A literal
        // object comes back as a Statement carrying the literal's text; any other object comes
        // back as an Identifier built from the node's string.
        ValueObject[][] rows = store.getStatements(toNode(pattern.getSubject()), toNode(pattern.getPredicate()), toObject(pattern));
        List<Statement> statements = new ArrayList<Statement>();
        for (int i = 0; i < rows.length; i++) {
            Identifier subject = new Identifier(rows[i][0].toString());
            Identifier predicate = new Identifier(rows[i][1].toString());
            if (rows[i][2] instanceof Literal)
                statements.add(new Statement(subject, predicate, ((Literal) rows[i][2]).getLabel()));
            else
                statements.add(new Statement(subject, predicate, new Identifier(rows[i][2].toString())));
        }
        return new StatementIterator(statements);
    }

    public boolean isConnected() {
        return store != null;
    }

    public void close() throws TripleStoreException {
        // A second close finds store null and does nothing, so close can be called more than once.
        if (store != null) {
            store.closeTripleStore();
            // Clearing store before disabling the connection makes every later call fail in
            // checkConnected with a "closed" message rather than reaching a disabled connection.
            store = null;
            conn.disable();
            log.info("Closed triple store " + props.getProperty("tripleStoreName"));
        }
    }

    public Properties getProperties() {
        return props;
    }

    private void checkConnected() throws TripleStoreException {
        if (store == null)
            throw new TripleStoreException("Triple store " + props.getProperty("tripleStoreName") + " is closed");
    }

    /**
     * The variables a SELECT returns, in order, without '?'. For SELECT * these are all the
     * variables of the query in the order they first appear.
     */
    private static List<String> selectVariables(String query) throws TripleStoreException {
        // The reluctant group stops at the first WHERE or opening brace. In "SELECT ?s ?o WHERE {
        // ?s <p> ?o }" group 1 is " ?s ?o ", which gives [s, o].
        Matcher m = SELECT_CLAUSE.matcher(query);
        // Without a SELECT keyword the query is rejected here, before the server is contacted.
        if (!m.find())
            throw new TripleStoreException("Not a SELECT query: " + query);
        Set<String> vars = new LinkedHashSet<String>();
        Matcher v = VARIABLE.matcher(m.group(1));
        while (v.find())
            vars.add(v.group(1));
        // For SELECT * the projection holds no variables, so the rest of the query is scanned
        // instead. "SELECT * WHERE { ?s ?p ?s }" gives [s, p], and the LinkedHashSet drops the
        // second s while keeping first-seen order.
        if (vars.isEmpty()) {
            v = VARIABLE.matcher(query.substring(m.end()));
            while (v.find())
                vars.add(v.group(1));
        }
        return new ArrayList<String>(vars);
    }

    // a URI bare, a literal as its text
    private static String valueText(ValueObject value) {
        // The label is the literal's lexical text, so a caller gets Maps rather than a quoted
        // form.
        if (value instanceof Literal)
            return ((Literal) value).getLabel();
        return value.toString();
    }

    private static ValueObject toNode(Identifier id) {
        // A null part of a pattern is passed to the server as null.
        return id == null ? null : new Node(id.toString());
    }

    private static ValueObject toObject(Statement statement) {
        if (statement.getLiteral() != null)
            return new Literal(statement.getLiteral());
        return toNode(statement.getObject());
    }
}
