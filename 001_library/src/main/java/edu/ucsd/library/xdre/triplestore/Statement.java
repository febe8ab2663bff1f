package edu.ucsd.library.xdre.triplestore;

/**
 * A triple whose object is either a literal or an Identifier. Used as a pattern, a null part
 * matches anything; a statement with neither object nor literal matches any object.
 */
public class Statement {
    private Identifier subject;
    private Identifier predicate;
    private Identifier object;
    private String literal;

    public Statement(Identifier subject, Identifier predicate, String literal) {
        this.subject = subject;
        this.predicate = predicate;
        this.literal = literal;
    }

    public Statement(Identifier subject, Identifier predicate, Identifier object) {
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
    }

    public Identifier getSubject() {
        return subject;
    }

    public Identifier getPredicate() {
        return predicate;
    }

    /** The object node, or null when the object is a literal (or any). */
    public Identifier getObject() {
        return object;
    }

    /** The literal text of the object, or null when the object is a node (or any). */
    public String getLiteral() {
        return literal;
    }

    public String toString() {
        return subject + " " + predicate + " " + (literal != null ? "\"" + literal + "\"" : String.valueOf(object));
    }
}
