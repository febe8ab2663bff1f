/*
 * Stand-in for the AllegroGraph 3 client and its server: each triple store is kept as an
 * N-Triples file <dir>/<name>.nt (under the folder named by the system property
 * allegrograph.root, when set) and queried through Apache Jena.
 */
package com.franz.ag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.AnonId;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

/** An open triple store. Every change is written back to the store's file at once. */
public class AllegroGraph
{
    private final File file;
    private final Model model = ModelFactory.createDefaultModel();

    AllegroGraph(File file) throws AllegroGraphException
    {
        this.file = file;
        try
        {
            RDFDataMgr.read(model, file.getAbsolutePath(), Lang.NTRIPLES);
        }
        catch (RuntimeException ex)
        {
            throw new AllegroGraphException("Cannot read " + file, ex);
        }
    }

    /**
     * Run a SPARQL SELECT. vars names the columns, separated by spaces; empty gives all the
     * query's variables. A limit or offset of 0 leaves the query's own.
     */
    public ValueObject[][] twinqlSelect(String query, String vars, int limit, int offset)
        throws AllegroGraphException
    {
        try
        {
            Query q = QueryFactory.create(query);
            if (limit > 0)
                q.setLimit(limit);
            if (offset > 0)
                q.setOffset(offset);
            try (QueryExecution qe = QueryExecutionFactory.create(q, model))
            {
                ResultSet rs = qe.execSelect();
                List<String> names = (vars == null || vars.trim().length() == 0)
                    ? rs.getResultVars() : Arrays.asList(vars.trim().split("\\s+"));
                List<ValueObject[]> rows = new ArrayList<ValueObject[]>();
                while (rs.hasNext())
                {
                    QuerySolution sol = rs.next();
                    ValueObject[] row = new ValueObject[names.size()];
                    for (int i = 0; i < row.length; i++)
                        row[i] = toValue(sol.get(names.get(i).replaceFirst("^[?]", "")));
                    rows.add(row);
                }
                return rows.toArray(new ValueObject[rows.size()][]);
            }
        }
        catch (RuntimeException ex)
        {
            throw new AllegroGraphException("Query failed: " + ex.getMessage(), ex);
        }
    }

    /** The statements matching the pattern (null matches any), each as subject, predicate, object. */
    public ValueObject[][] getStatements(ValueObject s, ValueObject p, ValueObject o)
    {
        List<ValueObject[]> rows = new ArrayList<ValueObject[]>();
        StmtIterator it = match(s, p, o);
        while (it.hasNext())
        {
            Statement st = it.next();
            rows.add(new ValueObject[] {
                toValue(st.getSubject()), toValue(st.getPredicate()), toValue(st.getObject())});
        }
        return rows.toArray(new ValueObject[rows.size()][]);
    }

    public void addStatement(ValueObject s, ValueObject p, ValueObject o) throws AllegroGraphException
    {
        model.add((Resource)toNode(s), toProperty(p), toNode(o));
        save();
    }

    /** Remove the statements matching the pattern; null matches any. */
    public void removeStatements(ValueObject s, ValueObject p, ValueObject o) throws AllegroGraphException
    {
        model.remove(match(s, p, o).toList());
        save();
    }

    public long numberOfTriples()
    {
        return model.size();
    }

    public void closeTripleStore()
    {
        model.close();
    }

    private StmtIterator match(ValueObject s, ValueObject p, ValueObject o)
    {
        return model.listStatements((Resource)toNode(s), toProperty(p), toNode(o));
    }

    private void save() throws AllegroGraphException
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            RDFDataMgr.write(out, model, Lang.NTRIPLES);
        }
        catch (IOException ex)
        {
            throw new AllegroGraphException("Cannot write " + file, ex);
        }
    }

    private Property toProperty(ValueObject v)
    {
        return v == null ? null : model.createProperty(v.toString());
    }

    private RDFNode toNode(ValueObject v)
    {
        if (v == null)
            return null;
        if (v instanceof Literal)
            return model.createLiteral(((Literal)v).getLabel());
        if (v instanceof BlankNode)
            return model.createResource(AnonId.create(((BlankNode)v).getID()));
        return model.createResource(v.toString());
    }

    private static ValueObject toValue(RDFNode n)
    {
        if (n == null)
            return null;
        // Only the lexical form is kept here, so a literal read back loses any datatype or
        // language tag, and toNode likewise writes every literal as a plain string; RDF stores
        // such as AllegroGraph keep both as part of the literal.
        if (n.isLiteral())
            return new Literal(n.asLiteral().getLexicalForm());
        if (n.isAnon())
            return new BlankNode(n.asResource().getId().getLabelString());
        return new Node(n.asResource().getURI());
    }
}
