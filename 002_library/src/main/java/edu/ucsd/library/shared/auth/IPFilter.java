package edu.ucsd.library.shared.auth;

import edu.ucsd.library.shared.IpUtil;

import java.io.IOException;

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
 *      A servlet filter that only lets requests from configured IP ranges through.
 *
 */

public class IPFilter implements Filter
{
    private String name = null;
    private IpUtil ipUtil = null;
    
    private static Logger log = Logger.getLogger(IPFilter.class);

    /**
     *  Filter initialization.  This method relies on a jndi-name being set
     *  to a JNDI name that contains an IP address list for the configuration.
     *  If this does not exist, the iplist parameter will be retrieved.
     *  config A FilterConfig object
     */
    public void init(FilterConfig config) throws ServletException {
        try {
            name = config.getFilterName();
            log.debug("name: " + name);
            String jndiName = config.getInitParameter("jndi-name");
            String iplist = null;
            if (jndiName != null && !jndiName.trim().equals(""))
            {
                InitialContext ctx = new InitialContext();
                iplist = (String)ctx.lookup(jndiName);
            }
            else
            {
                iplist = config.getInitParameter("iplist");
            }
            ipUtil = new IpUtil(iplist);
            log.debug("ipUtil: " + ipUtil.toString());
        } catch (Exception ex) {
            log.warn("Error initializing", ex);
            throw new ServletException("Error initializing", ex);
        }
    }
    
    public void destroy() {
        ipUtil = null;
    }

    /**
     *  Executes this filter, passing the request on if the client IP
     *  is in range and sending a 403 error otherwise.
     *
     */
    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain) 
        throws IOException, ServletException {
        HttpServletRequest hreq = (HttpServletRequest)request;
        
        String clientIP = hreq.getRemoteAddr();
        
        if (ipUtil.isIpInRange(clientIP)) {
            log.debug("allowed by ip: " + clientIP);
            chain.doFilter(request, response);
        } else {
            log.debug("not allowed by ip: " + clientIP);
            HttpServletResponse hres = (HttpServletResponse)response;
            hres.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden");
        }
    }

}
