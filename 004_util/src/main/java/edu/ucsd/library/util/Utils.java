package edu.ucsd.library.util;

/**
* Class Utility Methods.
* 
* stuff that doesn't fit somewhere else
*
*/
public class Utils {
}
