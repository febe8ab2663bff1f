/*
 * Redirects GET requests by URI prefix: init loads every servlet init parameter into a
 * prefix-to-target map, and doGet looks for a key the request URI starts with, rewrites that
 * prefix and sends a redirect. A URI with no matching prefix gets a 404, and any exception during
 * the lookup gets a 500 carrying the exception text.
 */
package edu.ucsd.library.xdre;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Class which handles redirects based on the servlet's init parameters
 */
public class RedirectServlet extends HttpServlet {

    /**
     * Keys are URI prefixes, values their replacements; filled by init.
     */
    HashMap<String, String> map = null;
    
    private static Logger log = Logger.getLogger(RedirectServlet.class);

    public void init(ServletConfig config) {
        map = new HashMap<String, String>();
        for (Enumeration e = config.getInitParameterNames();e.hasMoreElements();) {
            String key = (String)e.nextElement();
            String value = config.getInitParameter(key);
            log.debug( key + " => " + value );
            map.put(key, value);
        }
    }
    
    public void doGet(HttpServletRequest req, HttpServletResponse res) 
        throws IOException {
        try {
            String uri = req.getRequestURI();
            log.debug("URI: " + uri);
            // HashMap order is unspecified, so when overlapping prefixes such as "/a" and "/a/b"
            // both match, either may win.
            for (Iterator i = map.keySet().iterator(); i.hasNext();) {
                String key = (String)i.next();
                log.debug("KEY: " + key );
                if (uri.startsWith(key)) {
                    String value = map.get(key);
                    // The key acts as a regex and the value as a replacement pattern, so for
                    // "/old" mapped to "/new", "/old/x" becomes "/new/x".
                    String newURI = uri.replaceFirst(key, value);
                    log.debug("New URI: " + newURI);
                    res.sendRedirect(newURI);
                    return;
                }   
            }    
            
            // We get here if we didn't find a match
            log.warn("No matches, 404");
            res.sendError(HttpServletResponse.SC_NOT_FOUND); 
        } catch (Exception ex) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
            log.warn(ex);
        }    
    }
}
