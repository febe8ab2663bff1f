/*
 * Lets an HTTP request through only when the user's role list contains at least one configured
 * role, and answers 403 otherwise. init reads the header name, the JNDI data source name, a
 * comma-separated role list and a role query from the filter parameters. The HTTP doFilter first
 * looks for a role list cached in the session. When none is found, it resolves the DataSource
 * once, reads the username from the configured header and runs the query through
 * SecurityUtil.authorize. Roles are stored in the session only after a successful check, so a
 * denied user is queried again on each request.
 */
package edu.ucsd.library.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

public class AuthorizationFilter implements Filter
{
  /**
   * Filled in on the first request that needs a query and reused after that; init and destroy
   * reset it to null.
   */
  DataSource ds;
  String authHeader;
  String dataSource;
  String[] roleList;
  String roleQuery;
  boolean debug = false;
 
  public void init(FilterConfig config)
  {
    this.ds = null;
    this.authHeader = config.getInitParameter("authHeader");
    this.dataSource = config.getInitParameter("dataSource");
    // "a,b" gives ["a","b"]. Entries are not trimmed, so "a, b" yields " b", which must match a
    // role exactly, leading space included.
    this.roleList = config.getInitParameter("roleList").split(",");
    this.roleQuery = config.getInitParameter("roleQuery");

    String debugStr = config.getInitParameter("debug"); 
    // Debug output turns on only for the exact string "true"; "TRUE" or any other value leaves it
    // off.
    if ( debugStr != null && debugStr.equals("true")) this.debug = true;
  }

  public void destroy()
  {
    this.ds = null;
    this.authHeader = null;
    this.dataSource = null;
    this.roleList = null;
    this.roleQuery = null;
  }

  public void doFilter( ServletRequest request, ServletResponse response, 
                        FilterChain filterChain )
    throws IOException,ServletException
  {
    // The casts below are needed to reach headers and the session; non-HTTP traffic ends in an
    // exception, not a 403.
    if ( !(request instanceof HttpServletRequest) ||
         !(response instanceof HttpServletResponse) )
    {
      throw new ServletException("Unsupported request and/or response: " +
        request.getClass().getName() + "/" + response.getClass().getName());
    }

    doFilter( (HttpServletRequest) request,
              (HttpServletResponse) response,
              filterChain);
  }

  public void doFilter( HttpServletRequest request, HttpServletResponse response,
                        FilterChain filterChain )
    throws IOException,ServletException
  {
    List roles = new ArrayList();
    HttpSession session = null;
    try{ 
      // look for a list of roles in the session (to prevent repeated auth queries)
      session = request.getSession();
      // getSession() creates a session if there is none. Any failure, including a cast error on a
      // non-List attribute, gives null roles, which forces a fresh query.
      roles = (List) session.getAttribute("AuthorizationFilterRoles"); 
    } catch (Exception ex){ roles = null; }

    if (roles == null)
    {
      // if no role list, use header and datasource to get a list
      if (this.ds == null)
      {
        try{ 
          javax.naming.InitialContext ctx = new javax.naming.InitialContext();
          // The configured name is relative to the component environment, so dataSource
          // "jdbc/auth" is looked up as "java:comp/env/jdbc/auth".
          this.ds = (DataSource) ctx.lookup("java:comp/env/" + this.dataSource);
        } catch ( Exception ex ) {
          sendError(response,"Error accessing the authorization datasource");
          return;
      }}

      try{
        String username = request.getHeader(this.authHeader);
        List<Object> params = new ArrayList<Object>();
        params.add(username);
        // Any exception from reading the header or running the query leaves roles null, which ends
        // in a 403 "No roles found".
        roles = SecurityUtil.authorize(this.ds, this.roleQuery, params);
      } catch ( Exception ex ) { roles = null; }
    }

    if (roles == null)
    {
      sendError(response,"No roles found");
      return;
    }

    if (this.debug)
    {
      System.err.println("AuthorizationFilter: "+roles.size()+" roles");
      for (int i=0; i<roles.size(); i++)
      {
        String role = (String) roles.get(i);
        System.err.println("AuthorizationFilter: role="+role);
      }
    }

    boolean authorized = false;
    // The loop stops at the first configured role the user holds. An empty role list never matches
    // and ends in "Not authorized".
    for (int i=0; !authorized && i<this.roleList.length; i++)
    {
      authorized = roles.contains(this.roleList[i]);
      System.err.println("AuthorizationFilter: "+this.roleList[i]+"? "+authorized);
    }
    if (authorized)
    {
      // if authorized, cache the roles in the session
      if (session != null) session.setAttribute("AuthorizationFilterRoles",roles);
       filterChain.doFilter(request, response);
    }else{
      sendError(response, "Not authorized");
    }
  }

  /**
   * Every denial and failure here uses status 403. If sending the error throws, the exception is
   * only printed and the request still stops.
   */
  private static void sendError(HttpServletResponse response, String msg)
  {
    try{ 
      response.sendError( HttpServletResponse.SC_FORBIDDEN, msg );
    } catch (Exception ex)
    {
      System.err.println("Error trying to output error message: "+msg);
      ex.printStackTrace();
    }
  }

}
