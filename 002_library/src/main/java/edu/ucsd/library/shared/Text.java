package edu.ucsd.library.shared;

/**
 *
 * Various text manipulation methods
 *
 */

 
public class Text 
{

    /**
     *  Returns a pairpath for the given string taking 2 digits at a
     *  time and separated by /.
     *
     *  @param s Input string
     *
     *  @return A pairpath structure, e.g. ab/cd/ef/gh for abcdefgh
     */
    public static String pairpath(String s) {
        if (s == null) return null;
        String pp = "";
        int idx = 0;
        for (idx=0; idx < s.length()-1; idx+=2) {
            if (!pp.equals("")) pp += "/";
            pp += s.substring(idx, idx+2);
        }
        if (s.length() > idx) {
            if (!pp.equals("")) pp += "/";
            pp += s.substring(idx);
        }
        return pp;
    }
    
}
