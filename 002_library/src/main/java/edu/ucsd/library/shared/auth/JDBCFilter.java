/*
 * Decides per request whether a client may fetch an object addressed by ark and filename, passing
 * allowed requests down the chain and otherwise redirecting to a login page or answering 403. The
 * configuration is read once in init from a JNDI object and held in fields that every request
 * reads. doFilter tries its checks in a fixed order: client IP range, then a filename whitelist,
 * then a superuser role. If none allows the request, an anonymous user may be sent to log in,
 * based on the object's category and access group from the database. Any other request is finally
 * checked role by role against the access group.
 */
package edu.ucsd.library.shared.auth;

import edu.ucsd.library.shared.DbUtil;
import edu.ucsd.library.shared.IpUtil;
import edu.ucsd.library.util.http.JDBCFilterConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *
 *      A servlet filter that authorizes requests by client IP, filename,
 *      roles and access groups stored in a database.
 *
 */

public class JDBCFilter implements Filter
{
    private String name = null;
    private boolean debug = false;
    private String authorizeURL  = null;
    private String dataSource    = null;
    private String accessGroupQuery = null;
    private String superUser     = null;    
    /**
     * Built from the client-IP setting; a matching address skips every later check.
     */
    private IpUtil ipUtil        = null;
    /**
     * Used by getAccessGroup in place of a database query whenever the category is null.
     */
    private Map<String, String> defaultAccessGroup  = null;
    
    private static Logger log = Logger.getLogger(JDBCFilter.class);


    /**
     *  Filter initialization.  This method relies on a jndi-name being set
     *  on the filter definition and this must correspond to a context variable
     *  containing an instantiated JDBCFilterConfig or Properties value.
     *
     *  config A FilterConfig object
     */
    public void init(FilterConfig config) throws ServletException {
        JDBCFilterConfig fc = null;
        try {
            name = config.getFilterName();
            log.debug("init, name: " + name);
            String jndiName = config.getInitParameter("jndi-name");
            log.debug("jndiName: " + jndiName);
            InitialContext context = new InitialContext();
            // The object bound under the filter's jndi-name must be either a JDBCFilterConfig or
            // Properties that can build one.
            Object o = context.lookup(jndiName);
            if (o instanceof JDBCFilterConfig) fc = (JDBCFilterConfig) o;
            else if (o instanceof Properties) {
                fc = new JDBCFilterConfig((Properties) o);
            } else {
                throw new IOException("Unknown object type: " + o.getClass().getName());
            }
            accessGroupQuery = fc.getAccessGroupQuery();
            log.debug("init, accessGroupQuery: " + accessGroupQuery);
            authorizeURL = fc.getAuthorizeURL();
            log.debug("init, authorizeURL: " + authorizeURL);
            ipUtil = new IpUtil(fc.getClientIp());
            log.debug("init, ipUtil: " + ipUtil.toString());
            dataSource = fc.getDataSource();
            log.debug("init, dataSource: " + dataSource);
            // Parsed as comma-separated name=value pairs; if this step or any earlier one throws,
            // the catch below turns it into a ServletException and the filter does not start.
            defaultAccessGroup = loadAccessGroup(fc.getDefaultAccessGroup());
            log.debug("init, defaultAccessGroup: " + defaultAccessGroup.toString());
            superUser = fc.getSuperUser();
            log.debug("init, supserUser: " + superUser);
        }
        catch (Exception ex) {
            log.warn("Error initializing", ex);
            throw new ServletException("Error initializing", ex);
        }
    }
    
    public void destroy() {

    }

    /**
     *  Executes this filter, testing the current authentication
     *  state and redirecting to an authorization URL as necessary.
     *
     */
    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain) 
        throws IOException, ServletException      
    {
        HttpServletRequest hreq = (HttpServletRequest)request;
        HttpServletResponse hres = (HttpServletResponse)response;
        
        boolean allow = false;
        
        String ark              = null;
        String category         = null;
        String filename         = null;
            
        // Check authorization first by client IP
        String clientIp = hreq.getRemoteAddr();
        if (ipUtil.isIpInRange(clientIp)) {
            allow = true;
            log.debug("allowed by ip: " + clientIp);
        } else {
            log.debug("not allowed by ip: " + clientIp);
        }
        
        /**
         *  The ark is the fifth path segment of the URI and the optional
         *  filename the sixth, with anything from the first '&' stripped.
         */
        String thisURI = hreq.getRequestURI();
        // With a leading slash parts[0] is empty, so "/x/y/z/bb1234/1-2.jpg&q" gives ark "bb1234"
        // and filename "1-2.jpg&q", trimmed below to "1-2.jpg". A URI with fewer than five
        // segments makes parts[4] throw.
        String[] parts = thisURI.split("/");
        
        ark = parts[4];
        filename = "";
        if (parts.length > 5) 
        {
            filename = parts[5];
            filename = filename.replaceAll("&.*", "");
        }
            
        log.debug("thisURI: " + thisURI);
        log.debug("ark: " + ark);
        log.debug("filename: " + filename);
        
        if (!allow)
        {
            // These are substring tests, so an empty filename (the bare ark) or any name that
            // merely contains one of these strings is allowed with no further check.
            if (filename.equals("") || filename.indexOf("mets.xml") != -1
                || filename.indexOf("aem.xml") != -1
                || filename.indexOf("1-2.jpg") != -1
                || filename.indexOf("1-2a.jpg") != -1)
            {
                allow = true;
                log.debug("allowed by filename: " + filename);
            }
        }
        
        // check super user.
        if (!allow && superUser != null && hreq.getRemoteUser() != null 
                 && hreq.isUserInRole(superUser)) 
        {
            allow = true;
            log.debug("allowed by superuser");
        }
        
        Map<String, String> accessGroup = null;
        
        log.debug("getRemoteUser() '" + hreq.getRemoteUser() + "'");
        // Only anonymous users get the login decision; logged-in users go straight to the role
        // checks below.
        if (!allow && hreq.getRemoteUser() == null) 
        {
           boolean needLogin = false;
                   
            if (thisURI.indexOf("/aem.xml&xsl=") != -1)
            {
                needLogin = true;
                log.debug("needLogin: aem.xsl?xsl=");
            }
            else
            {
               
                /**
                 * etd categories always require login
                 */
                if (category == null)
                {
                    // category is still null at this point, so this lookup always runs on this
                    // path.
                    category = lookupCategory(ark);
                    log.debug("category1: " + category);
                }
                    
                if (category != null && (category.equals("etd") || category.equals("etd_xml")))
                {
                    needLogin = true;
                    log.debug("needLogin: etd");
                } 
                else if (category != null)
                {
                    if (accessGroup == null)
                    {
                        // Cached in accessGroup so that the role check further down reuses this
                        // result instead of querying again.
                        accessGroup = getAccessGroup(category);
                        log.debug("accessGroup1: " + accessGroup.toString());
                    }
                    // require login if the file matches any access group
                    for (Iterator it=accessGroup.keySet().iterator(); it.hasNext(); )
                    {
                        String key = (String)it.next();
                        // A key such as "grp_ab" becomes "ab", so a filename containing "1-ab."
                        // needs login; a key with no underscore is used whole, since indexOf
                        // returns -1.
                        key = key.substring(key.indexOf("_")+1);
                        if (filename.contains("1-" + key + "."))
                        {
                            needLogin = true;
                            log.debug("needLogin: " + key);
                        }
                    }
                }
                else
                {
                    /**
                     * No category found: require login.
                     */
                    needLogin = true;
                }
            }
            if (needLogin)
            {
                // Returning here keeps the chain from running after the redirect has been sent.
                needLogin(hres, thisURI);
                return;
            }
        }
        
        /**
         *  We did not allow by IP and/or authorization.
         *  look up information for the category
         */
        if (!allow) 
        {
            if (category == null) 
            {
                // Only logged-in users still have a null category here. Anonymous users with no
                // category were already redirected to log in.
                category = lookupCategory(ark);
                log.debug("category2: " + category);
            }
            
            if (accessGroup == null)
            {
                // When category is null this returns the defaultAccessGroup map itself.
                accessGroup = getAccessGroup(category);
                log.debug("accessGroup2: " + accessGroup.toString());
            }
            
            boolean deny = false;
            String name = null;
            String value = null;
            Map.Entry entry = null;
            /**
             *  Check each attribute
             */
            for (Iterator it=accessGroup.entrySet().iterator(); !deny && it.hasNext(); )
            {
                entry = (Map.Entry)it.next();
                name = (String)entry.getKey();
                value = (String)entry.getValue();
                log.debug("group: " + name + " -> " + value);

                // is this a restricted request?
                String pat = "/1-" + name.substring(name.indexOf('_')+1) + ".";
                if (thisURI.contains(pat))
                {
                    log.debug("group: match");
                    // A null value means the group names no role. Otherwise the first matching
                    // group whose role the user lacks sets deny, and that also ends the loop.
                    if (value != null && !hreq.isUserInRole(value)) 
                    {
                        deny = true;
                        log.debug("denied by role: " + name + " = " + value);
                    }
                }
            }

            // Allowed when no group pattern matched the URI or the user holds every matching
            // group's role.
            if (!deny)
            {
                allow = true;
                log.debug("allowed by group");
            }
        }
        
        if (allow) 
        {
            log.debug("allowed");
            chain.doFilter(request, response);
        } 
        else 
        {
            // A request denied with no known category gets the login redirect, even for a
            // logged-in user, instead of a 403.
            if (category == null)
            {
                needLogin(hres, thisURI);
                return;
            }
            log.debug("denied");
            hres.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }    

    private void needLogin(HttpServletResponse response, String uri)
        throws IOException
    {
        log.debug("forwarding to authorization jsp");
        // Redirect to the authorization page, passing the requested URI
        response.sendRedirect(authorizeURL 
                              + "?redirect=" 
                              + URLEncoder.encode(uri, "UTF-8"));
    }
    
    /**
     * Null gives the default group, and an empty string gives an empty map without a query.
     * Otherwise accessGroupQuery runs with the category as its single parameter, and each row maps
     * attributename to attributevalue; a repeated name keeps the last row's value.
     */
    private Map<String, String> getAccessGroup(String groupCategory) throws ServletException {
        if (groupCategory == null)
        {
            log.debug("null category, using default access group");
            return defaultAccessGroup;
        }
        Map<String, String> accessGroup = new HashMap<String, String>();
        if ((groupCategory != null) && (groupCategory.length() > 0)) 
        {
            Connection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                con = DbUtil.getConnection(dataSource);
                pstmt = con.prepareStatement(accessGroupQuery);
                pstmt.setString(1, groupCategory);
                rs = pstmt.executeQuery();
                while (rs.next()) 
                {
                    accessGroup.put(
                            rs.getString("attributename"),
                            rs.getString("attributevalue"));
                }
            } catch (SQLException e) {
                log.warn("Error loading access group", e);
                // A database failure here fails the whole request, unlike lookupCategory, which
                // only logs.
                throw new ServletException("Error loading access group", e);
            } finally {
                // Runs on both success and failure so the connection, statement and result set are
                // released each time.
                DbUtil.closeConnection(con, pstmt, rs);
            }
        }
        return accessGroup;
    }

    /**
     *  Parse a comma-separated list of name=value pairs into an access group map.
     */
    private Map<String, String> loadAccessGroup(String s) {
        Map<String, String> grp = new HashMap<String, String>();
        // "a_x=r1,b_y=r2" yields {a_x=r1, b_y=r2}. An entry with no '=' throws inside the try, is
        // logged and skipped; "a=b=c" keeps a mapped to b.
        String[] pairs = s.split(",");
        
        for (int i=0; pairs != null && i<pairs.length; i++) {
            try {
                String[] pair = pairs[i].split("=");
                grp.put(pair[0], pair[1]);
            } catch (Exception ex) {
                log.debug("loadAccessGroup: " + s);
            }
        }
        return grp;
    }

    private String lookupCategory(String ark) {
        String category = null;
        
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // Finds the category attribute of the entity whose arkId attribute equals the ark; only
        // the first row is used.
        String sql = 
            "select attributevalue from attribute " +
            "where attributename = 'category' and entityid " +
            "in (select entityid from attribute " +
            "where attributename = 'arkId' and attributevalue = ?)";
        try {
            con = DbUtil.getConnection(dataSource);
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1, ark);
            rs = pstmt.executeQuery();
            if (rs.next()) 
            {
                category = rs.getString("attributevalue");
            }
        } catch (SQLException e) {
            // The error is logged and null is returned, so a database failure looks like an
            // unknown category: anonymous users are sent to log in and others fall back to the
            // default access group.
            log.warn("Error looking up category", e);
        } finally {
            DbUtil.closeConnection(con, pstmt, rs);
        }
        return category;
    }
}
