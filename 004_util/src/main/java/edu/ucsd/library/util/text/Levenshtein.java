/*
 * Measures how alike two strings are by their Levenshtein edit distance, after optionally removing
 * case, whitespace, punctuation, digits or letters from both. The ignore/use switches only record
 * choices; filterInput applies them to s1 and s2 once, on the first call to getDistance, reorder,
 * allowSubset or allowWordEquivalence, so switches changed after that have no effect. reorder,
 * allowSubset and allowWordEquivalence rewrite s1 and s2 in place to line up their words.
 * computePercentage turns the distance into a 0–100 score and keeps the better of the scores for
 * the current and the pre-reorder s2.
 */
package edu.ucsd.library.util.text;

import edu.ucsd.library.util.FileUtils;
import edu.ucsd.library.util.TextUtils;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Levenshtein {

    String s1;
    String s2;
    /**
     * Filled by reorder(float) with s2 as it was before rearranging; while it stays empty,
     * computePercentage scores only the current s2.
     */
    String s2_old = "";
    
    public Levenshtein( String s1, String s2) {
        this.s1 = s1;
        this.s2 = s2;
    }
    
    boolean removeCase = false;
    boolean removeWhiteSpace = false;
    boolean removePunctuation = false;
    boolean removeNumerics = false;
    boolean removeAlphabet = false;
    boolean alreadyFiltered = false;
    
    public void ignoreCase() {
        removeCase = true;
    }
    
    public void useCase() {
        removeCase = false;
    }
    
    public void ignoreWhiteSpace() {
        removeWhiteSpace = true;
    }
    
    public void useWhiteSpace() {
        removeWhiteSpace = false;
    }
    
    public void ignorePunctuation() {
        removePunctuation = true;
    }
    
    public void usePunctuation() {
        removePunctuation = false;
    }
    
    public void ignoreNumerics() {
        removeNumerics = true;
    }
    
    public void useNumerics() {
        removeNumerics = false;
    }
    
    public void ignoreAlphabet() {
        removeAlphabet = true;
    }
    
    public void useAlphabet() {
        removeAlphabet = false;
    }
    
    // reduce both strings to their common words when one is a subset of the other
    public void allowSubset(float percentage ) {
        // Filtering first means the common words are found in the filtered text, for example
        // lowercased when ignoreCase was set.
        filterInput();
        String common = wordsInCommon(s1,s2);
        // reorder lays out a string's words in the order of the common words, so the trimmed
        // result equals common only when that string's words line up with the common words.
        String s1_tmp = reorder(common,s1,percentage).trim();
        String s2_tmp = reorder(common,s2,percentage).trim();
        
        // When s1 is the subset, both strings become the common words, because s1_tmp equals
        // common here.
        if (s1_tmp.equals(common)) {
            s1 = common;
            s2 = s1_tmp;
        }

        if (s2_tmp.equals(common)) {
            s1 = common;
            s2 = s2_tmp;
        }
        // In every case, s2's words are then arranged to follow s1's order, with 90 as the
        // near-match threshold; s2_old is not set here.
        s2 = reorder(s1,s2,90.0F);
    }

    /**
     * Returns the tokens of s1 that also occur in s2, in s1's order. A token is added once for
     * each equal token in s2, so "a b" and "b b" give "b b"; the result is empty when no token is
     * shared.
     */
    private String wordsInCommon(String s1, String s2) {
        StringTokenizer st1 = new StringTokenizer(s1," ");
        StringBuffer returnStr = new StringBuffer("");
        String token1;
        String token2;
        while (st1.hasMoreTokens()) {
            token1 = st1.nextToken();
            StringTokenizer st2 = new StringTokenizer(s2," ");
            while (st2.hasMoreTokens()) {
                token2 = st2.nextToken();
                if (token1.equals(token2)) {
                   returnStr.append(token1+" ");
                }
            }
        }
        return returnStr.toString().trim();
    }
    
    /**
     * Implements the Filtering of characters in String according to
     * clients settings.
     */
    private void filterInput() {
        // no reason to do it again...
        if (alreadyFiltered) {
            return;
        }
        // Steps run in a fixed order (case, whitespace, punctuation, digits, letters), and each is
        // applied to both strings.
        if (removeCase) {
            s1 = s1.toLowerCase();
            s2 = s2.toLowerCase();
        }
        if (removeWhiteSpace) {
            s1 = TextUtils.removeWhiteSpace(s1);
            s2 = TextUtils.removeWhiteSpace(s2);
        }
        if (removePunctuation) {
            s1 = TextUtils.removePunctuation(s1);
            s2 = TextUtils.removePunctuation(s2);
        }
        if (removeNumerics) {
            s1 = TextUtils.removeNumerics(s1);
            s2 = TextUtils.removeNumerics(s2);
        }
        if (removeAlphabet) {
            s1 = TextUtils.removeAlphabet(s1);
            s2 = TextUtils.removeAlphabet(s2);
        }
        alreadyFiltered = true;
    }
 
    
    private int Minimum (int a, int b, int c) {
        int mi = a;
        if (b < mi) {
            mi = b;
        }
        if (c < mi) {
            mi = c;
        }
        return mi;
    }
    
    /**
     * Tells whether the similarity of the two strings, as computed by
     * computePercentage(), is greater than the given minimum.
     * @return boolean true if the similarity exceeds min.
     */
    public boolean isSimilar( float min ) {
        
        // The comparison is strict, so a score exactly equal to min counts as not similar.
        if ( computePercentage() > min ) {
            return true;
        }
        return false;
    }
    
    /**
     * Computes how similar the two strings are in percent, based on the
     * edit distance relative to the length of the longer string.
     */
        public float computePercentage(  ) {
        int maxLength = 0;
        int distance = getDistance();
        if (s1.length() >= s2.length() ) {
            maxLength = s1.length();
        }
        if (s2.length() > s1.length() ) {
            maxLength = s2.length();
        }
        // Example: "kitten" against "sitting" has distance 3 and a longer length of 7, giving 100
        // - 3/7*100 ≈ 57.14.
        float percent1 = 100.0F - (((float)distance / (float)maxLength )* 100.0F);
        float percent2 = 0.0F;
        
        // Once reorder(float) has saved an earlier s2, that version is also scored against s1, and
        // the higher score is returned. Reordering therefore never lowers the result below the
        // earlier form's score.
        if (!s2_old.equals("") ) {
            //swap them in memory
            String newS2 = new String(s2);
            s2 = s2_old;
            // The earlier s2 is scored with its own distance and length.
            percent2 = 100.0F - (((float)getDistance() / (float)Math.max(s1.length(), s2.length()) )* 100.0F);
            s2 = newS2;
        }      
        
        if (percent1 > percent2) {
            return percent1;
        }
        return percent2;
    }
    
    /**
     * Computes the Levenshtein edit distance between the two strings.
     */
    public int getDistance() {

        filterInput();
      
        int n = s1.length(); 
        int m = s2.length();
        
        int i; // iterates through s1
        int j; // iterates through s2
        char s_i; // ith character of s1
        char t_j; // jth character of s2
        int cost; 

        if (n == 0) return m; 
        if (m == 0) return n; 
        // d[i][j] holds the distance between the first i characters of s1 and the first j of s2;
        // row and column 0 are the cost of inserting or deleting all of them.
        int[][] d = new int[n+1][m+1]; 

        for (i = 0; i <= n; i++) d[i][0] = i; 
        for (j = 0; j <= m; j++) d[0][j] = j; 

        for (i = 1; i <= n; i++) { 
            s_i = s1.charAt (i - 1); 
            for (j = 1; j <= m; j++) { 
                t_j = s2.charAt (j - 1); 
                if (s_i == t_j) cost = 0; 
                    else cost = 1; 
                    // Each cell takes the cheapest of deleting a character of s1, inserting one of
                    // s2, or substituting, which is free when the two are equal; "ab" against "b"
                    // ends with d[2][1] = 1.
                    d[i][j] = Minimum (d[i-1][j]+1, d[i][j-1]+1, d[i-1][j-1] + cost); 
                } 
         } 
         return d[n][m]; 
    } 


    /**
     * Saves the filtered s2 before rearranging its words to follow s1, so that computePercentage
     * can score both forms; percent is the near-match threshold.
     */
    public void reorder(float percent) {
        
        filterInput(); 
        s2_old = new String(s2);  //save old version
        s2 = reorder(s1,s2,percent);
    }
   
    /**
     * Returns s2's words laid out in s1's word order, with punctuation removed from both. For each
     * s1 word, an exact match among the unused s2 words fills that slot. A near match, scored
     * ignoring case and punctuation at or above percent, can fill it only when no exact match
     * follows in the list. The remaining s2 words then fill empty slots from the left. Example: s1
     * "red big house" with s2 "house red big" gives "red big house".
     */
    private String reorder(String s1,String s2, float percent) {
        
        s1 = TextUtils.removePunctuation(s1);
        s2 = TextUtils.removePunctuation(s2);
        String current;
        String[] retAry = null;
        int tokenPosition = -1;
        int numTokensS1 = new StringTokenizer(s1," ").countTokens();
        int numTokensS2 = new StringTokenizer(s2," ").countTokens();
        
        if (numTokensS1 > numTokensS2) {
           retAry =  new String[numTokensS1];
        } else {
           retAry =  new String[numTokensS2];
        }
        
        Vector vec = new Vector();
        StringTokenizer st2 = new StringTokenizer(s2," ");
        while (st2.hasMoreTokens()) {
            vec.addElement(st2.nextToken());
        }
        StringTokenizer st1 = new StringTokenizer(s1," ");
        while (st1.hasMoreTokens()) {
            current = st1.nextToken();
            tokenPosition++;
            for (int i = 0; i < vec.size();i++) {
              
                if (((String)vec.elementAt(i)).equals(current)) {
                    retAry[tokenPosition] = current;
                    vec.removeElementAt(i);
                    break;
                } else {
                    boolean doWeSkip = false;
                    // Looks from i onward for an exact match of current; if one exists, fuzzy
                    // matching at i is skipped so that the exact word can take this slot.
                    for (int j = i;j < vec.size(); j++) {
                        if (((String)vec.elementAt(j)).equals( current )) {
                            doWeSkip = true;
                            break;
                        }
                    }
                    if (!doWeSkip) {
                        Levenshtein lev = new Levenshtein(
                            (String)vec.elementAt(i), current);
                        lev.ignoreCase();
                        lev.ignorePunctuation();
            
                        // The slot must still be empty, so the first near match at or above
                        // percent wins.
                        if (lev.computePercentage() >= percent &&
                            retAry[tokenPosition]==null) {
                            retAry[tokenPosition] = (String)vec.elementAt(i);
                            vec.removeElementAt(i);
                        }
                    }
                }
            }
        } 
        for (int i = 0; i < retAry.length; i++ ) {
            
            if (vec.size() > 0 && vec.elementAt(0)!=null && retAry[i]==null) {       
                retAry[i] = (String) vec.elementAt(0);
                vec.removeElementAt(0);
            }
        } 
       
        StringBuffer retString = new StringBuffer("");
        for (int ii = 0 ; ii < retAry.length; ii++) {
            if (retAry[ii] != null) {
                retString.append(retAry[ii]+" ");
            }
        }
        return retString.toString().trim(); 
    }
    
    /**
     * Replaces each token that has a mapped value; runs of spaces collapse to one space, and the
     * result keeps a trailing space.
     */
    private String doReplace(Hashtable ht, String inStr) {
        StringTokenizer st = new StringTokenizer(inStr," ");
        StringBuffer sb = new StringBuffer("");
        String thisToken;
        while (st.hasMoreTokens()) {
            thisToken = st.nextToken();
            String translated= (String) ht.get(thisToken);
            if (translated!=null) {
                sb.append(translated+" ");
            } else {
                sb.append(thisToken+" ");
            }
        }
        return sb.toString();
    }
    
    /**
     * Each non-blank line of the file gives a canonical word first, followed by words to treat as
     * equal to it; both strings get those words replaced by the canonical one. A word listed on
     * several lines maps to the value from the last of them. Filtering runs first, so the words in
     * the file must match the filtered text.
     */
    public void allowWordEquivalence(String fileName) {
        filterInput();
        Hashtable hashtable = new Hashtable();
        Vector myVec = null;
        // Any exception while reading the file is swallowed, and s1 and s2 stay unchanged.
        try {
            myVec = FileUtils.readFileToVector(fileName);
            for (int i = 0; i < myVec.size(); i++) {
                String line = ((String) myVec.elementAt(i)).trim();
                if (!line.equals("")) {
                    StringTokenizer st = new StringTokenizer(line," ");
                    String value = st.nextToken();
                    String thisToken;
                    
                    while (st.hasMoreTokens()) {
                        thisToken = st.nextToken();
                        hashtable.put(thisToken,value);
                    }
                }
            }
                        
            s1 = doReplace(hashtable, s1);
            s2 = doReplace(hashtable, s2);
        } catch (Exception e) {
            // do nothing
        }
    }
}
