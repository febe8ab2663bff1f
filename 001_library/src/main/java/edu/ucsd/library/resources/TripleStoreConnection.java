/*
 * Builds a fixed set of properties that name a triple store implementation class, a store name, a
 * host and a data directory. It hands them to TripleStoreUtil.getTripleStore and lets that
 * method's checked exceptions through unchanged.
 */
package edu.ucsd.library.resources;

import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class TripleStoreConnection {
    /**
     * Nothing is cached, so each call builds new properties and asks TripleStoreUtil for a store
     * again.
     */
    public static TripleStore getTripleStore() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        Properties stPro = new Properties();
        stPro.put("className","edu.ucsd.library.xdre.triplestore.impl.AllegrographImpl");
        stPro.put("tripleStoreName","loadRDF2");
        stPro.put("host","triplestore.example");
        stPro.put("dataDir","/pub/data1/ag");
        stPro.put("universalPredicate", "http://libraries.ucsd.edu/ark:/20775/bb98644023");

        return TripleStoreUtil.getTripleStore(stPro);
    }
}
