package edu.ucsd.library.util;

/**
 * This class serves as a collection of utility functions relevant to math
 * This class can be extended to serve the needs of your application, and is 
 * intended to be subclassed or moved wholesale to a project specific location.
 */
 

public class MathUtils
{

}
