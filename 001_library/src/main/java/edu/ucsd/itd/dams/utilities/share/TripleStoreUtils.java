package edu.ucsd.itd.dams.utilities.share;

import edu.ucsd.library.xdre.triplestore.BindingIterator;
import edu.ucsd.library.xdre.triplestore.Identifier;
import edu.ucsd.library.xdre.triplestore.Statement;
import edu.ucsd.library.xdre.triplestore.StatementIterator;
import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;
import edu.ucsd.library.xdre.triplestore.TripleStoreUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A triple store with its name, and the statement operations the upload programs use. Subjects
 * and predicates are given by their ids and become URIs in the ARK namespace below.
 */
public class TripleStoreUtils {
    private static Logger log = Logger.getLogger(TripleStoreUtils.class);

    public static final String ARK_NAMESPACE = "http://libraries.ucsd.edu/ark:/20775/";

    private TripleStore ts;
    private String tsName;

    public TripleStoreUtils(TripleStore ts, String tsName) {
        this.ts = ts;
        this.tsName = tsName;
    }

    public TripleStore getTripleStore() {
        return ts;
    }

    public String getTripleStoreName() {
        return tsName;
    }

    public void insertStatements(List<Statement> statements) throws TripleStoreException {
        for (int i = 0; i < statements.size(); i++)
            ts.addStatement(statements.get(i));
    }

    /**
     * Removes each statement; a null object (or predicate) matches any.
     */
    public void deleteStatements(List<Statement> statements) throws TripleStoreException {
        for (int i = 0; i < statements.size(); i++)
            ts.removeStatements(statements.get(i));
    }

    /**
     * Whether the subject has any statement with the predicate.
     */
    public boolean hasPredicate(String subjectId, String predicateId) throws TripleStoreException {
        StatementIterator sit = ts.listStatements(new Statement(createIdentifier(subjectId), createIdentifier(predicateId), (Identifier) null));
        try {
            return sit.hasNext();
        } finally {
            sit.close();
        }
    }

    public BindingIterator twinqlSelect(String sparql) throws TripleStoreException {
        return ts.sparqlSelect(sparql);
    }

    /**
     * The statements of the subject with the predicate and this literal as object.
     */
    public StatementIterator listLiteralStatements(String subjectId, String predicateId, String literal) throws TripleStoreException {
        return ts.listStatements(new Statement(createIdentifier(subjectId), createIdentifier(predicateId), literal));
    }

    public boolean isConnected() {
        return ts != null && ts.isConnected();
    }

    /**
     * Reconnects: closes the store if it is still open and builds a new one from the same
     * properties.
     */
    public void refresh() throws TripleStoreException {
        Properties props = ts.getProperties();
        if (ts.isConnected())
            ts.close();
        try {
            ts = TripleStoreUtil.getTripleStore(props);
        } catch (InvocationTargetException e) {
            throw new TripleStoreException("Unable to reconnect to " + tsName + ": " + e.getCause(), e.getCause());
        } catch (Exception e) {
            throw new TripleStoreException("Unable to reconnect to " + tsName + ": " + e, e);
        }
        log.info("Reconnected to triple store " + tsName);
    }

    public static Identifier createIdentifier(String id) {
        return new Identifier(ARK_NAMESPACE + id);
    }

    /**
     * The id after the last '/' of a subject URI, angle brackets stripped:
     * "<http://libraries.ucsd.edu/ark:/20775/bb12345678>" gives "bb12345678".
     */
    public static String getSubjectIdFromUrl(String url) {
        if (url.startsWith("<") && url.endsWith(">"))
            url = url.substring(1, url.length() - 1);
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
