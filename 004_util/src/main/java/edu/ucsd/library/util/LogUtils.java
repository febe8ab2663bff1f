package edu.ucsd.library.util;

import java.util.Date;

/**
* This class serves as a collection of utility functions relevant to logging
* and diagnostics.
*/
public class LogUtils
{

    /**
    * Prepend a time/date stamp to whatever you're going to write to stdout
    * for debugging purposes.
    * @param s  The text to write out
    */
    public static void trace(String s) 
    { 
        // Date.toString gives local time to the second, so calls within the same second share a
        // stamp.
        System.out.println( (new Date()) + ": " + s );
    }

}
