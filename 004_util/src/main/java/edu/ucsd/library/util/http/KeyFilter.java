package edu.ucsd.library.util.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.naming.InitialContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet filter for gated access using a shared secret key.
 */

public class KeyFilter implements Filter {


    private String name = null;
    private String field = null;
    private File keyFile = null;

    private long keysLoaded = 0L;

    private boolean debug = false;

    private volatile ArrayList keys = null;

    private ArrayList<String> filteredParams = null;


    /**
     * init
     *
     * Does initial setup
     *
     */
    public void init(FilterConfig config) {
        try {
        name = config.getFilterName();
        try{
            String debugVal = config.getInitParameter("debug");
            if((debugVal != null) && (debugVal.equals("true")))   {
                debug = true;
            debug("init, debug output enabled");
            }
        } catch (Exception ex) {} // ignore if not found

        // name of the HTTP parameter that has the shared secret

        field = config.getInitParameter("keyParam");
        debug("keyParam: "+field);
        // create list of parameters to remove from request.
        // key parameter should be in the list.
        filteredParams = new ArrayList();
        filteredParams.add(field);

        // name of file containing keys

            String filename = config.getInitParameter("keyFile");
            debug("keyFile: "+filename);
            keyFile = new File(filename);

            if(!keyFile.exists())
            {
                try
                {
                    InitialContext ctx = new InitialContext();

                    String clusterSharedPath =
                        (String)ctx.lookup("java:comp/env/clusterSharedPath");

                    filename = clusterSharedPath + "/" + filename;
                    debug("keyFile: " + filename);

                    keyFile = new File(filename);
                } catch (Exception ex)
                {
                    debug("keyFile param does not exist, and error trying to lookup clusterSharedPath");
                }
            }

            debug("keyFile: " + keyFile.getAbsolutePath());

            loadKeys();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void checkKeys() throws IOException {
        // check timestamp on key file, and reload if necessary

        if (keyFile.lastModified() > keysLoaded) {
            System.err.println("KeyFile updated, reloading keys...");
            loadKeys();
        }
    }

    /*
     * loadKeys
     *
     * Loads keys into memory. Keys taken from key file, one per line.
     *
     */
    private void loadKeys() throws IOException {
        // filled before it replaces the list that other requests are checking
        ArrayList newKeys = new ArrayList();
        BufferedReader buf = new BufferedReader(new FileReader(keyFile));
        String line = null;

        while((line = buf.readLine()) != null) {
            newKeys.add(line);
            debug("key loaded");
        }
        buf.close();
        keys = newKeys;

        keysLoaded = System.currentTimeMillis();
    }

        /**
         *
         * destroy
         *
         * Cleans up
         *
         */
    public void destroy() {
        keys = null;
        debug("keys: null");
    }

        /**
         *
         * @param request ServletRequest
         * @param response ServletResponse
         * @param fchain FilterChain
         * @throws IOException
         * @throws ServletException
         *
         * Actual logic block for filter.
         * If key is found, the session is marked and the request is passed on
         * with the key parameter hidden.
         * If key is not found, 403 error is sent back.
         */
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain fchain) throws IOException, ServletException {

        String key = request.getParameter(field);
        debug("key received");

        checkKeys(); //see if we need to reload keys (timestamp for file has changed)
        if(keys != null && (keys.contains(key))) { // see if key is in our list
            debug("success");
            if(request instanceof HttpServletRequest) {
                debug("Request is an HttpServletRequest");
                HttpServletRequest hreq = (HttpServletRequest)request;

                // mark the session as having passed the key check
                hreq.getSession(true).setAttribute("KeyFilter", Boolean.TRUE);

                ParamFilterRequestWrapper wreq = new ParamFilterRequestWrapper(hreq, filteredParams);


                fchain.doFilter(wreq, response);
            } else {
                debug("Request is not HttpServletRequest");
                fchain.doFilter(request, response);
            }

        }
        else{
            // invalid or missing key - deny the request
            String err = name+": Key "+key+" denied";
            if(response instanceof HttpServletResponse) {
                HttpServletRequest httpReq = (HttpServletRequest)request;
                HttpServletResponse httpRes = (HttpServletResponse)response;

                err = err + " for "+httpReq.getRequestURL().toString();
                httpRes.sendError(HttpServletResponse.SC_FORBIDDEN, escapeHtml(err));
            }

            System.err.println(err);
            return;
    }
    }

    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void debug(String message) {
        if(debug) {
            System.err.println("KeyFilter: "+message);
        }
    }
}
