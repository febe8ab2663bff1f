/*
 * Wraps an HTTP request so that the parameters named in a given list seem absent: their names are
 * left out of the name enumeration and the map, and lookups of them give null. Every other
 * parameter is read from the wrapped request. The list is held by reference, so later changes to
 * it by its owner affect later calls.
 */
package edu.ucsd.library.util.http;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ParamFilterRequestWrapper extends HttpServletRequestWrapper {
    private List<String> filteredParams;
    private HttpServletRequest req;

    public ParamFilterRequestWrapper(HttpServletRequest req, List<String> filteredParams) {
        super(req);
        this.req = req;
        this.filteredParams = filteredParams;
    }

    public Enumeration getParameterNames() {
        Vector v = new Vector();

        for(Enumeration e=req.getParameterNames(); e.hasMoreElements();) {
            String param = (String)e.nextElement();

            if(!filteredParams.contains(param)) {
                v.add(param);
            }
        }

        return v.elements();
    }

    public String getParameter(String name) {
        if(filteredParams.contains(name)) {
            return null;
        } else {
            return req.getParameter(name);
        }
    }

    public String[] getParameterValues(String name) {
        if(filteredParams.contains(name)) {
            return null;
        } else {
            return req.getParameterValues(name);
        }
    }

    /**
     * A new HashMap is built on each call from the filtered names, so adding or removing its keys
     * does not touch the request.
     */
    public java.util.Map getParameterMap() {
        Map m = new HashMap();

        for(Enumeration e = getParameterNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();

            if(!filteredParams.contains(name)) {
                m.put(name, req.getParameterValues(name));
            }
        }

        return m;
    }
}
