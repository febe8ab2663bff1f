package edu.ucsd.library.util.xml;

import edu.ucsd.library.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Accepts an input dom4j Element and a List of terms.  Changes all search term occurrences
 * in element content to sub-elements with a tag name to be provided by the caller, and an optional
 * attribute whose name and value are provided the same way. Example:
 *
 * Src: <htm>The red house was built in 1971</htm>
 *
 * Search terms: red, 1971
 * Element name: "span"
 * attribute: "class", value: "searchword"
 *
 * Result: <htm>The <span class="searchword">red</span> house was built in <span class="searchword">1971</span></htm>
 */
public class Highlighter {

    /**
     * Stripped from the lower-cased copy before matching, so "red," matches the term "red".
     */
    private static Pattern punct = Pattern.compile("[,.;:\"'\\[\\]]");
    /**
     * Prefix marking words to be wrapped. It is removed before the text is written.
     */
    private static String TAG = "<span>";

    public static Element highlight(Element e, List terms,
        String elementName, String attName, String attValue) {

		boolean debug = false;

        // Get matching patterns.
        List patterns = new ArrayList();
        for (int i = 0; i < terms.size(); i++) {
            String term = (String) terms.get(i);
            // Terms are inserted as unquoted regular expressions and must match a whole word.
            // Words are lower-cased, so literal upper-case letters in a term never match.
            Pattern pat = Pattern.compile("\\b" + term + "\\b");
            patterns.add(pat);
        }
        // Get all text nodes within e.
        List textElements = e.selectNodes(".//text()");
        for (int i = 0; i < textElements.size(); i++) {
            Node t = (Node) textElements.get(i);
            Element n = t.getParent();
            String s = t.getText().trim();
            if (s.equals("")) continue;
            String s2 = s.toLowerCase();
            Matcher punctMatches = punct.matcher(s2);
            s2 = punctMatches.replaceAll("");
            String display[] = null;
            String splitPat = " ";
            // display is split from s the same way. Lower-casing and punctuation removal keep the
            // spaces, so index j names the same word in both.
            String words[] = s2.split(splitPat);
            for (int j = 0; j < words.length; j++) {
                boolean wordMatch = false;
                // Stop at the first matching term so each word is marked only once.
                for (int k = 0; !wordMatch && k < patterns.size(); k++) {
                    Pattern pat = (Pattern) patterns.get(k);
                    Matcher mat = pat.matcher(words[j]);
                    if (mat.matches()) {
                        if (display == null) {
                            display = s.split(splitPat);
                        }
                        display[j] = TAG + display[j];
                        wordMatch = true;
                    }
                }
            }
            if (display != null) {
	
				if (debug) {
					System.out.println("xml: " + n.asXML());
					System.out.println("text: " + s);
					for (int x=0; x<display.length; x++)
						System.out.println(x + ": " + display[x]);
                }
                // Rebuilds the text in the place of the text node, keeping the space around it, with
                // single spaces between words, wrapping matched words in new elements that keep their
                // original case and punctuation.
                List content = n.content();
                int at = content.indexOf(t);
                t.detach();
                int lead = t.getText().indexOf(s);
                content.add(at++, DocumentHelper.createText(t.getText().substring(0, lead)));
                for (int k = 0; k < display.length; k++) {
                    if (k > 0) content.add(at++, DocumentHelper.createText(" "));
                    if (display[k] != null && display[k].startsWith(TAG)) {
                        // added to n for n's default namespace, then moved into place
                        Element wrap = n.addElement(elementName);
                        if (attName != null && !attName.equals("")) {
                            wrap.addAttribute(attName, attValue);
                        }
                        wrap.setText(display[k].substring(TAG.length()));
                        content.add(at++, wrap.detach());
                    } else {
                        content.add(at++, DocumentHelper.createText(display[k]));
                    }
                }
                content.add(at, DocumentHelper.createText(t.getText().substring(lead + s.length())));
            }
        }

        return e;
    }

    public static void main(String[] args) throws Exception {
        String txt = FileUtils.fileToString(args[0]);
        List terms = new ArrayList();
        for (int i = 1; i < args.length; i++) {
            terms.add(args[i]);
        }
        Document doc = DocumentHelper.parseText(txt);
        Element e = highlight(doc.getRootElement(), terms, "span", "class", "searchword");
        System.out.println(e.asXML());
    }


}
