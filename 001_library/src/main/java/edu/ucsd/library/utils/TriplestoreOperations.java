package edu.ucsd.library.utils;

import edu.ucsd.itd.dams.utilities.share.TripleStoreUtils;
import edu.ucsd.library.xdre.triplestore.BindingIterator;
import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Triplestore Operations Class
 * This class loads the collections from the TripleStore
 * and looks up collection names and ARKs.
 */

public class TriplestoreOperations {
    public static String GET_COLLECTIONS_SPARQL = "SELECT ?TITLE ?SUBJECT WHERE {?SUBJECT " +
            "<http://libraries.ucsd.edu/ark:/20775/bb98644023> \"bb36527497\". " +
            "?SUBJECT <http://libraries.ucsd.edu/ark:/20775/bb3652744n> ?TITLE.}";

    private static TreeMap collectionTypeMap = null;
    private TreeMap collectionNameToArkMap = new TreeMap();
    private static HashMap collectionArkToNameMap = new HashMap();

    private TripleStoreUtils tsUtil;
    private ArrayList collectionList = new ArrayList();
    private TripleStore ts;

    /**
     * Loads the collections once, here. If the query fails, the error is printed and thrown.
     */
    public TriplestoreOperations(TripleStore ts) throws TripleStoreException {
        try {
            this.ts = ts;
            BindingIterator iter = ts.sparqlSelect(GET_COLLECTIONS_SPARQL);
            while (iter.hasNext()) {
                Map<String, String> binding = iter.nextBinding();
                String title = binding.get("TITLE");
                String ark = binding.get("SUBJECT");
                ark = ark.substring(ark.lastIndexOf("/") + 1, ark.length());
                // If a title appears twice, the list holds it twice, but the map keeps only the
                // last ark.
                collectionList.add(title);
                collectionNameToArkMap.put(title, ark);
            }
        } catch (TripleStoreException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public boolean isCollectionName(String collectionName) {
        return collectionList.contains(collectionName);
    }

    /**
     * Returns the internal list itself, so a caller's changes affect later lookups.
     */
    public ArrayList getCollectionList() {
        return collectionList;
    }

    // returns the first path segment, split on backslashes or slashes, that is a collection name
    public String getCollection(String path) {
        // Runs of separators produce no empty tokens.
        StringTokenizer tokenizer = new StringTokenizer(path, "\\/");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (collectionList.contains(token))
                return token;
        }
        return null;
    }

    /**
     * Returns null for any name the query did not load.
     */
    public String getCollectionArk(String collectionName) {
        Object objectArk = collectionNameToArkMap.get(collectionName);
        if (objectArk == null) {
            return null;
        }
        return (String) objectArk;
    }
}
