package edu.ucsd.library.xdre.triplestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class TripleStoreUtil {
    /**
     * Builds the TripleStore named by the property className through its Properties
     * constructor. An error of that constructor (such as a TripleStoreException when the
     * store cannot be opened) comes out as the cause of an InvocationTargetException.
     */
    public static TripleStore getTripleStore(Properties props) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        Class<?> cls = Class.forName(props.getProperty("className"));
        Constructor<?> cons = cls.getConstructor(Properties.class);
        return (TripleStore) cons.newInstance(props);
    }
}
