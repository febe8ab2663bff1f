/*
 * Extends Properties so that each setter stores its value under a fixed key in the table and also
 * caches it in a field. The matching getter returns only that field, so values added through put
 * or load directly are invisible to the getters. A setter given null throws NullPointerException
 * from the table's put before the field is assigned, which leaves both the table and the field
 * unchanged.
 */
package edu.ucsd.library.util;

import java.util.Properties;

public class FileStoreProperties extends Properties
{
    /**
     * Fixes the serialization version, because Properties is Serializable through Hashtable.
     */
    private static final long serialVersionUID = 1L;
    
	/**
	 * Backs two setter and getter pairs, setClassName/getClassName and setImplName/getImplName.
	 */
	private String className = null;
    private String orgCode = null;
    private String baseDir = null;
    private String authURL;
    private String timeout;
    private String host;
    private String port;
    private String username;
    private String home;
    private String domain;
    private String zone;
    private String resource;
    private String root;
    private String encryptedPassword;
    private String plaintextPassword;

    public void setClassName(String className) { put("className", className); this.className = className; }
    public String getClassName() { return className; }

    /**
     * Writes the same "className" key and field as setClassName, so whichever of the two setters
     * is called last wins.
     */
    public void setImplName(String className) { put("className", className); this.className = className; }
    public String getImplName() { return className; }

    public void setOrgCode(String orgCode) { put("orgCode", orgCode); this.orgCode = orgCode; }
    public String getOrgCode() { return orgCode; }

    public void setBaseDir(String baseDir) { put("baseDir", baseDir); this.baseDir = baseDir; }
    public String getBaseDir() { return baseDir; }

    public void setHost(String host) { put("host", host); this.host = host; }
    public String getHost() { return host; }

    /**
     * The port is kept as the given string with no parsing, so a non-numeric value is accepted.
     */
    public void setPort(String port) { put("port", port); this.port = port; }
    public String getPort() { return port; }

    public void setUsername(String username) { put("username", username); this.username = username; }
    public String getUsername() { return username; }

    public void setHome(String home) { put("home", home); this.home = home; }
    public String getHome() { return home; }
    
    public void setDomain(String domain) { put("domain", domain); this.domain = domain; }
    public String getDomain() { return domain; }
    
    public void setZone(String zone) { put("zone", zone); this.zone = zone; }
    public String getZone() { return zone; }
    
    public void setResource(String resource) { put("resource", resource); this.resource = resource; }
    public String getResource() { return resource; }
    
    public void setRoot(String root) { put("root", root); this.root = root; }
    public String getRoot() { return root; }

    /**
     * The encrypted and plaintext passwords are stored under separate keys, and neither setter
     * changes the other.
     */
    public void setEncryptedPassword(String encryptedPassword) { put("encryptedPassword", encryptedPassword); this.encryptedPassword = encryptedPassword; }
    public String getEncryptedPassword() { return encryptedPassword; }

    public void setPlaintextPassword(String plaintextPassword) { put("plaintextPassword", plaintextPassword); this.plaintextPassword = plaintextPassword; }
    public String getPlaintextPassword() { return plaintextPassword; }

    public void setAuthURL(String authURL) { put("authURL", authURL); this.authURL = authURL; }
    public String getAuthURL() { return authURL; }

    /**
     * The timeout is stored unparsed, like the port, so any string is accepted.
     */
    public void setTimeout(String timeout) { put("timeout", timeout); this.timeout = timeout; }
    public String getTimeout() { return timeout; }

}
