/*
 * Holds six string settings for a JDBC-based filter: authorization URL, access-group query, client
 * IP, data source name, default access group and super user. The Properties constructor reads each
 * from the property of the same name and logs it at debug level; a missing property leaves its
 * field null, and the no-argument constructor leaves all of them null for the setters to fill.
 */
package edu.ucsd.library.util.http;

import java.util.Properties;

import org.apache.log4j.Logger;

public class JDBCFilterConfig
{
   private String authorizeURL = null;
   private String accessGroupQuery = null;
   private String clientIp = null;
   private String dataSource = null;
   private String defaultAccessGroup = null;
   private String superUser = null;
	
	private static Logger log = Logger.getLogger(JDBCFilterConfig.class);
	public JDBCFilterConfig()
	{
	}
	
	/**
	 * Any exception while reading is logged as a warning and leaves the remaining fields null;
	 * with a null props this happens at the first read, so no field is set.
	 */
	public JDBCFilterConfig(Properties props)
   {
      try
      {
         accessGroupQuery = props.getProperty("accessGroupQuery");
         log.debug("accessGroupQuery: " + accessGroupQuery);

         authorizeURL = props.getProperty("authorizeURL");
         log.debug("authorizeURL: " + authorizeURL);

         clientIp = props.getProperty("clientIp");
         log.debug("clientIp: " + clientIp);

         dataSource = props.getProperty("dataSource");
         log.debug("dataSource: " + dataSource);
			
			defaultAccessGroup = props.getProperty("defaultAccessGroup");
			log.debug("defaultAccessGroup: " + defaultAccessGroup);
			
			superUser = props.getProperty("superUser");
         log.debug("superUser: " + superUser);
      }
      catch(Exception ex)
      {
         log.warn("Error initializing", ex);
      }
	}
   
   public String getAccessGroupQuery()
   {
      return accessGroupQuery;
   }
   
   public void setAccessGroupQuery(String s)
   {
      accessGroupQuery = s;
   }
   
   public String getAuthorizeURL()
   {
      return authorizeURL;
   }
   
   public void setAuthorizeURL(String s)
   {
      authorizeURL = s;
   }
   
   public String getClientIp()
   {
      return clientIp;
   }
   
   public void setClientIp(String s)
   {
      clientIp = s;
   }
   
   public String getDataSource()
   {
      return dataSource;
   }
   
   public void setDataSource(String s)
   {
      dataSource = s;
   }
	
	public String getDefaultAccessGroup()
	{
		return defaultAccessGroup;
	}
	
	public void setDefaultAccessGroup(String s)
	{
		defaultAccessGroup = s;
	}
   
   public String getSuperUser()
	{
		return superUser;
	}
	
	public void setSuperUser(String s)
	{
		superUser = s;
	}
}
