/*
 * Declares an empty class with no fields or methods.
 */
package edu.ucsd.library.util;

public class BeanUtils {
}
