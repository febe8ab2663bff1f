package edu.ucsd.library.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Helpers to deal with Text. 
 * 
 */

public class TextUtils {

    /**
     * String replacement method.
     * @param str input string.
     * @param pattern substring that will be replaced.
     * @param replace new substring.
     * @return String containing replaced string; the input itself if it or the pattern is null or empty.
     */
    public static String strReplace(String str, String pattern, String replace) {
	// A null or empty input, or a null or empty pattern, comes back unchanged. Only a non-empty
	// pattern lets the loop below advance.
	int s = 0;
	int e = 0;
	StringBuffer result = new StringBuffer();
	
	if(str == null || str.equals(""))
	    return str;
	if(pattern == null || pattern.equals(""))
	    return str;
	
	// Matches are found left to right without overlap. The search resumes after each match, so
	// replacement text is never rescanned: replacing "aa" with "b" in "aaa" gives "ba".
	while ((e = str.indexOf(pattern, s)) >= 0) {
	    result.append(str.substring(s, e));
	    result.append(replace);
	    s = e+pattern.length();
	}
	// Copies the tail after the last match, or the whole string when nothing matched.
	result.append(str.substring(s));
        return result.toString();
    }
    
    /**
     * String replacement method.
     * @param input input string buffer.
     * @param searchStr substring that will be replaced.
     * @param replaceStr new substring.
     * @return String buffer containing replaced string.
     */
    public static StringBuffer strReplace(StringBuffer input, String searchStr, String replaceStr) {
	// Returns a new buffer and leaves the input buffer unchanged.
	return new StringBuffer((strReplace(input.toString(), searchStr, replaceStr)));	
    }
    
    public static String strReplace(String str, char pattern, String replace) {
	// The char overloads wrap each char as a one-character string and use the string version.
	return strReplace(str, new Character(pattern).toString(), replace);
    }
    
    public static String strReplace(String str, String pattern, char replace) {
	return strReplace(str, pattern, new Character(replace).toString());
    }
    
    public static String strReplace(String str, char pattern, char replace) {
	return strReplace(str, new Character(pattern).toString(), new Character(replace).toString());
    }
    
    /** 
     * Crop input string between string1 and string2. If string1/2 is found multiple
     * times in the string, only crop the first ocurrance.
     * @param inStr 	Input string.
     * @param str1 	String that the crop string header.
     * @param str2	String that the crop string tail.
     * @param keepTag 	true if keep str1/2 in the return value.
     * @return 		Cropped string, if str1/2 is not found, returns null.
     */
    public static String cropString(String inStr, String str1, String str2, boolean keepTag) {
	int loc1 = inStr.indexOf(str1);
	// The search for str2 starts after the end of str1.
	int loc2 = inStr.indexOf(str2, loc1+str1.length());
	
	// Both searches run before this check, so a missing str1 gives null whatever the str2 search
	// found.
	if(loc1 == -1 || loc2 == -1)
	    return null;
	else {
	    // Without the tags the start moves past str1; with them the end moves past str2. For
	    // "a[b]c" with "[" and "]", false gives "b" and true gives "[b]".
	    if(!keepTag)
		loc1 = loc1 + str1.length();
	    else
		loc2 = loc2 + str2.length();
	    return inStr.substring(loc1, loc2);
	}
    }
    
    /** 
     * Crop input string between string1 and string2. If string1/2 is found multiple
     * times in the string, only crop the first ocurrance.
     * @param inStr 	Input string.
     * @param str1 	String that the crop string header.
     * @param str2	String that the crop string tail.
     * @param keepTag 	true if keep str1/2 in the return value.
     * @param init_loc	Location where start searching, can be used to crop the same string multiple
     * 					times
     * @return 		Cropped string, if str1/2 is not found, returns null.
     */
    public static String cropString(String inStr, String str1, String str2, boolean keepTag, int init_loc) {
	// To crop repeated sections, pass an init_loc past the previous str1 on each call.
	int loc1 = inStr.indexOf(str1, init_loc);
	int loc2 = inStr.indexOf(str2, loc1+str1.length());
	
	if(loc1 == -1 || loc2 == -1)
	    return null;
	else {
	    if(!keepTag)
		loc1 = loc1 + str1.length();
	    else
		loc2 = loc2 + str2.length();
	    return inStr.substring(loc1, loc2);
	}
    }
    
    /**
     * Given a string, return the substring with the given number of characters.
     * Each character outside Basic Latin reduces the remaining length by 3 more.
     * 
     * @param s
     * @param len
     * @return
     */
    public static String limitLength(String s, int len) {
		char[] chars = s.toCharArray();
		StringBuffer sb = new StringBuffer();
		// Each character outside Basic Latin lowers len by 3, so it uses four units of the limit.
		// For "éab" with len 5, é drops len to 2 and the result is "éa".
		for ( int i = 0; i < chars.length && i < len ; i++ ) {
			char c = chars[i];
			Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
			if (!block.equals(Character.UnicodeBlock.BASIC_LATIN)) {
				// reduce the length if this is a multi byte character
				len -=3; 
			}
			// A character that lowers len can fall outside the new limit and is then left out. A
			// len that drops below zero yields an empty string.
			if (i < len) {
				sb.append(c);
			}
		}
		
		return sb.toString();
	}
    	    
    public static String removeDuplicates(Reader r) throws IOException {


		// The sorted set keeps one copy of each trimmed line and returns the lines in natural
		// string order, not input order. All blank lines collapse into one.
		TreeSet lines = new TreeSet();
		// The reader is read to its end but not closed here.
		BufferedReader br = new BufferedReader(r);
		String line;
		while ((line = br.readLine()) != null){
		    lines.add(line.trim());
		}			
		StringBuffer sb = new StringBuffer();
		for (Iterator it = lines.iterator(); it.hasNext();) {
			sb.append(it.next());
			// Every line ends with a newline, the last one included.
			sb.append("\n");
		}
		return sb.toString();
	}
    
    public static String xmlString(String s){
		// The ampersand goes first so the entities added by the later steps are not escaped again.
		// A null input comes back as null.
		s = strReplace(s, "&", "&amp;");
		s = strReplace(s, "'", "&apos;");
		s = strReplace(s, ">", "&gt;");
		s = strReplace(s, "<", "&lt;");
		return s;
	}
    
    /**
     * Remove all instances of whitespace in the input and return the result.
     * 
     * @param in
     * @return
     */
    public static String removeWhiteSpace(String in) {
        // An empty input returns at once. A null input passes through each strReplace call and
        // comes back null; the same holds for the three methods below.
        if ("".equals(in)) return in;
        // Only space, tab and newline are removed; carriage returns and other whitespace stay.
        final String whiteSpaceChars = " \t\n";
        for (int i=0; i<whiteSpaceChars.length(); ++i) {
            in = strReplace(in, whiteSpaceChars.charAt(i), "");
        }
        return in;
    }
    
    /**
     * Remove all instances of the letters A-Z and a-z in the input and return the result.
     * 
     * @param in
     * @return
     */
    public static String removeAlphabet(String in) {
        if ("".equals(in)) return in;
        // Only ASCII letters are removed; accented letters stay.
        final String alphabetChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i=0; i<alphabetChars.length(); ++i) {
            in = strReplace(in, alphabetChars.charAt(i), "");
        }
        return in;
    }
    
    /**
     * Remove all instances of various punctuation in the input and return the result.
     * 
     * @param in
     * @return
     */
    public static String removePunctuation(String in) {
        if ("".equals(in)) return in;
        // The escapes in this literal stand for a double quote and a backslash.
        final String punctChars = ",.:;'/\"\\!@#$%^&*()_+-[]{}|?<>`~=";
        for (int i=0; i<punctChars.length(); ++i) {
            in = strReplace(in, punctChars.charAt(i), "");
        }
        return in;
    }
    
    /**
     * Remove all instances of the digits 0-9 in the input String.
     * 
     * @param in
     * @return
     */
    public static String removeNumerics(String in) {
        if ("".equals(in)) return in;
        // Only the ASCII digits are removed.
        final String numericChars = "1234567890";
        for (int i=0; i<numericChars.length(); ++i) {
            in = strReplace(in, numericChars.charAt(i), "");
        }
        return in;         
    }	
    
    /**
     * Given a text file, remove all lines that are completely blank.  Write final to original file name.
     * 
     * 
     * @param filename
     */
    public static void removeBlank(String filename) throws IOException{
    	StringBuffer sb = new StringBuffer();
    	try{
    		String line = "";
    		// The whole file is read into memory first, because opening the output stream on the
    		// same name truncates it.
    		BufferedReader input = new BufferedReader(new FileReader(filename));
    		while((line = input.readLine()) != null){
    			// Only lines that are exactly empty are dropped; a line holding spaces is kept.
    			// Every kept line is written with a newline ending.
    			if(!line.equals("")){
    				sb.append(line+"\n");
    			}
    		}
    		input.close();
    		PrintWriter out = new PrintWriter(new FileOutputStream(filename));
    		out.write(sb.toString());
    		out.close();
    		// PrintWriter keeps write errors to itself; checkError reports them.
    		if(out.checkError()) throw new IOException("could not write " + filename);
    	}catch(IOException ex){
    		ex.printStackTrace();
    		// Any read or write failure is passed on to the caller.
    		throw ex;
    	}
    }
    
    /**
     * Get a boolean property or default to false
     * @param props is properties file
     * @param name is the name of the property in the file
     * @return the boolean value 
     */
    public static boolean getBoolean(Properties props, String name) {
        // A missing property gives null, which Boolean.valueOf turns into false. Only "true", in
        // any letter case, gives true.
        return Boolean.valueOf(props.getProperty(name)).booleanValue();
    }
    
    /**
     * Parse a string to a long with a default value if not parseable
     * @param s string to parse
     * @param def default if s is unparseable
     * @return parsed value
     */
    public static long getLong(String s, long def) {
        long l;
        try {
            // A null, non-numeric or out-of-range string throws here and yields def.
            l = Long.parseLong(s);
        } catch (NumberFormatException ex) {
            l = def;
        }
        return l;
    }
  
	/**
	 * <strong>LAME</strong> diacritics remover that removes all diacritics
	 * non-destructively. Method converts all diacritic characters 
	 * to the appropriate non-diacritic characters. Method is destructive
	 * in the case that any transcoding of multi byte characters
	 * occurs.
	 * 
	 * @param s
	 * 		string to remove diacritics 
	 * @return 
	 * 		string without diacritics
	 * 
	 * convert all accents into non-accent characters 
	 */
	public static String removeAccentsUnicode(String s) throws IOException{
		return removeAccents(s,"utf8");
	}
	
    public static String removeAccents(String s, String enc) throws IOException {
        // The text is encoded and decoded with enc, so it survives the round trip whatever the
        // platform default charset is; characters enc cannot encode become '?'.
        InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(s.getBytes(enc)), enc);
        StringBuffer sb = new StringBuffer();
        int bufLength = 256;
        int charsRead = 0;
        char[] buf = new char[bufLength];
        while ( in.ready() ){
            charsRead = in.read(buf, 0, bufLength);
            sb.append(buf, 0, charsRead);
        }
        // decode the bytes in the given encoding
        s = sb.toString();  
        // The decoded text then has its Latin-1 accents mapped through the translation table.
        return TextUtils.removeAccentsLatin1(s);
    }
	
	/**
	 * Best effort to remove all accents in a ISO-LATIN-1 string
	 * subsidiary to removeAccentsUnicode
	 * 
	 * @param s
	 * 		input ISO-LATIN-1 string
	 * @return
	 * 		String with diacritics removed
	 * 
	 */
	public static String removeAccentsLatin1(String s) {
		StringBuffer sb = new StringBuffer();
		// The table is rebuilt on every call.
		HashMap trans = loadTranslationTable();
		char[] chars = s.toCharArray();
		for ( int i = 0; i < chars.length; i++ ) {
			char c = chars[i];
			int intValue = c;
			// Characters with a code of 257 or more are dropped entirely. Codes without a table
			// entry, such as plain ASCII, pass through unchanged, so "Ça€" becomes "Ca".
			if (intValue < 257 ) {
				String newValue = (String)trans.get(new Integer(intValue));
				if (newValue != null) {
					sb.append(newValue);
				} else {
					sb.append(c);
				}
			} 	
		}
		return sb.toString();
	}
	
	private static HashMap loadTranslationTable() {
		// Holds 65 entries, for codes 192 through 256. Keys must be Integer objects to match the
		// lookup in removeAccentsLatin1.
		HashMap table = new HashMap(65);
		
		// mapping of characters
		
		// Upper Case
		table.put(new Integer(192), "A");
		table.put(new Integer(193), "A");
		table.put(new Integer(194), "A");
		table.put(new Integer(195), "A");
		table.put(new Integer(196), "A");
		table.put(new Integer(197), "A");
		table.put(new Integer(198), "AE");
		table.put(new Integer(199), "C");
		table.put(new Integer(200), "E");
		table.put(new Integer(201), "E");
		table.put(new Integer(202), "E");
		table.put(new Integer(203), "E");
		table.put(new Integer(204), "I");
		table.put(new Integer(205), "I");
		table.put(new Integer(206), "I");
		table.put(new Integer(207), "I");
		table.put(new Integer(208), "TH"); // Capital ETH
		table.put(new Integer(209), "N");
		table.put(new Integer(210), "O");
		table.put(new Integer(211), "O");
		table.put(new Integer(212), "O");
		table.put(new Integer(213), "O");	
		table.put(new Integer(214), "O");
		// An empty value removes the character from the output.
		table.put(new Integer(215), "");   // Multiplication sign -- same character
		table.put(new Integer(216), "O");
		table.put(new Integer(217), "U");
		table.put(new Integer(218), "U");
		table.put(new Integer(219), "U");
		table.put(new Integer(220), "U");   
		table.put(new Integer(221), "Y");  // Y with acute accent
		table.put(new Integer(222), "TH"); // Capital THORN
		table.put(new Integer(223), "SS");  // Sharp s | German
		
		// Lower Case
		table.put(new Integer(224), "a");
		table.put(new Integer(225), "a");
		table.put(new Integer(226), "a");
		table.put(new Integer(227), "a");
		table.put(new Integer(228), "a");
		table.put(new Integer(229), "a");
		table.put(new Integer(230), "ae");
 		table.put(new Integer(231), "c");
		table.put(new Integer(232), "e");
		table.put(new Integer(233), "e");
		table.put(new Integer(234), "e");
		table.put(new Integer(235), "e");
		table.put(new Integer(236), "i");
		table.put(new Integer(237), "i");
		table.put(new Integer(238), "i");
		table.put(new Integer(239), "i");
		table.put(new Integer(240), "th");
		table.put(new Integer(241), "n");
		table.put(new Integer(242), "o");
		table.put(new Integer(243), "o");
		table.put(new Integer(244), "o");
		table.put(new Integer(245), "o");
		table.put(new Integer(246), "o");
		table.put(new Integer(247), "");  // Division sign -- same
		table.put(new Integer(248), "o"); // o with a slash through it
		table.put(new Integer(249), "u");
		table.put(new Integer(250), "u");
		table.put(new Integer(251), "u");
		table.put(new Integer(252), "u");
		table.put(new Integer(253), "y");
		table.put(new Integer(254), "th"); // THORN
		table.put(new Integer(255), "y");
		table.put(new Integer(256), "");
		
		return table;
	}
    
    /**
     * <p>Return a string that is at least len characters long.  Leading characters will be added until 
     * the desired length is achieved.  </p>
     * @param in	input String to which characters will be added.
     * @param ch	the leading character to use if length needed
     * @param len	the desired length of the output string
     * @return 	a string _at least_ len characters long.
     */
    public static String addLeadingChars(String in, char ch, int len) {
        in = in.trim();
        // The input is trimmed first. An input already len or longer comes back without being cut.
        // Padding "42" with '0' to 5 gives "00042".
        while (in.length() < len) {
 			in = ch + in;
        }
        return in;
    }
    
    /**
     * <p>Return a string from an integer that is at least len characters long.  Leading characters will 
     * be added until the desired length is achieved.  </p>
     * @param value	integer to use as the base to create the String.
     * @param ch	the leading character to user if length needed.
     * @param len   the desired length of the output String.
     * @return	a String _at least_ len characters long, with leading characters if needed.
     */
    public static String addLeadingChars(int value, char ch, int len) {
 		String in = new Integer(value).toString();  
		in = in.trim();
        // Padding goes before any minus sign: -7 with '0' and len 4 gives "00-7".
        while (in.length() < len) {
 			in = ch + in;
        }
        return in;
    }
    

}
