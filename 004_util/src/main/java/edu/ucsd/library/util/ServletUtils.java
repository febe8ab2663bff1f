/*
 * Declares a class with only a public no-argument constructor.
 */
package edu.ucsd.library.util;

public class ServletUtils {

    public ServletUtils() { }

}
