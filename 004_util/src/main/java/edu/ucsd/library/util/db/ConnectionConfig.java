/*
 * Holds the settings for one database connection as five string properties, each with a plain
 * getter and setter. Every field starts null and no setter checks or derives anything, so a caller
 * must cope with any subset left unset; LibraryTest sets a data source reference together with a
 * driver and URL.
 */
package edu.ucsd.library.util.db;

/**
 * The properties of a database connection: a data source reference, or a driver, URL and login.
 */
public class ConnectionConfig
{
   /**
    * Each field stays null until its setter runs, and a setter may store null again.
    */
   private String dataSourceRef = null;
   private String driver = null;
   private String url = null;
   private String username = null;
   private String password = null;

   public String getDataSourceRef()
   {
      return dataSourceRef;
   }

   public void setDataSourceRef(String s)
   {
      dataSourceRef = s;
   }

   public String getDriver()
   {
      return driver;
   }

   public void setDriver(String s)
   {
      driver = s;
   }

   public String getUrl()
   {
      return url;
   }

   public void setUrl(String s)
   {
      url = s;
   }

   public String getUsername()
   {
      return username;
   }

   public void setUsername(String s)
   {
      username = s;
   }

   public String getPassword()
   {
      return password;
   }

   public void setPassword(String s)
   {
      password = s;
   }
}
