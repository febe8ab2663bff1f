package edu.ucsd.library.util;

/**
 * This class serves as a collection of utility functions relevant to 
 * filtering and manipulating digital assets.
 */
public class FilterUtils 
{
}
