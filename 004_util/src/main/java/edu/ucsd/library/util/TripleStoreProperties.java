/*
 * Holds triple store connection settings in two places at once: each setter writes the value into
 * the inherited Properties map under a key equal to the field name, and also into a private field.
 * Getters read only the fields. Values that reach the map through load or a direct put therefore
 * stay invisible to them, and each getter returns null until its setter runs. Code that receives
 * this object as a plain Properties sees only the keys the setters wrote.
 */
package edu.ucsd.library.util;

import java.util.Properties;

public class TripleStoreProperties
	extends Properties {

	private static final long serialVersionUID = 1L;
	/**
	 * Each field mirrors one map entry, starts null and changes only through its setter.
	 */
	private String className = null;
	private String implName = null;
	private String tripleStoreName = null;
	private String universalPredicate = null;
	private String selectLimit = null;
	private String host = null;
	private String port = null;
	private String dataDir = null;
	private String dataSourceType = null;
	private String dataSource = null;
	private String dataSourceDriver = null;
	private String dataSourceURL = null;
	private String dataSourceUser = null;
	private String dataSourcePass = null;
	private String repositoryURL = null;
	private String serverURI = null;

	public String getImplName() {
		return implName;
	}

	/**
	 * Properties is a Hashtable, so put rejects a null value with a NullPointerException. Passing
	 * null here, as in every setter, fails before the field is assigned.
	 */
	public void setImplName(String implName) {
		System.out.println("TripleStoreProperties.setImplName(): " + implName);
		put("implName", implName);
		this.implName = implName;

		// also sets the class name
		put("className", implName);
		className = implName;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * setImplName also writes the class name, so the later of the two calls decides className.
	 * Calling this after setImplName overrides the copied value, and calling setImplName
	 * afterwards overwrites it again.
	 */
	public void setClassName(String className) {
		System.out.println("TripleStoreProperties.setClassName(): " + className);
		put("className", className);
		this.className = className;
	}

	/**
	 * Getters such as this one return the field, not getProperty("tripleStoreName"), so the two
	 * can differ if the map entry was changed directly.
	 */
	public String getTripleStoreName() {
		return tripleStoreName;
	}

	public void setTripleStoreName(String tripleStoreName) {
		put("tripleStoreName", tripleStoreName);
		this.tripleStoreName = tripleStoreName;
	}

	public String getServerURI() {
		return serverURI;
	}

	public void setServerURI(String serverURI) {
		put("serverURI", serverURI);
		this.serverURI = serverURI;
	}

	public String getDataSourceDriver() {
		return dataSourceDriver;
	}

	public void setDataSourceDriver(String dataSourceDriver) {
		put("dataSourceDriver", dataSourceDriver);
		this.dataSourceDriver = dataSourceDriver;
	}

	public String getUniversalPredicate() {
		return universalPredicate;
	}

	public void setUniversalPredicate(String universalPredicate) {
		put("universalPredicate", universalPredicate);
		this.universalPredicate = universalPredicate;
	}

	public String getSelectLimit() {
		return selectLimit;
	}

	public void setSelectLimit(String selectLimit) {
		put("selectLimit", selectLimit);
		this.selectLimit = selectLimit;
	}

	public String getDataDir() {
		return dataDir;
	}

	public void setDataDir(String dataDir) {
		put("dataDir", dataDir);
		this.dataDir = dataDir;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		put("host", host);
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		put("port", port);
		this.port = port;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		put("dataSource", dataSource);
		this.dataSource = dataSource;
	}

	public String getDataSourcePass() {
		return dataSourcePass;
	}

	public void setDataSourcePass(String dataSourcePass) {
		put("dataSourcePass", dataSourcePass);
		this.dataSourcePass = dataSourcePass;
	}

	public String getDataSourceType() {
		return dataSourceType;
	}

	public void setDataSourceType(String dataSourceType) {
		put("dataSourceType", dataSourceType);
		this.dataSourceType = dataSourceType;
	}

	public String getDataSourceURL() {
		return dataSourceURL;
	}

	public void setDataSourceURL(String dataSourceURL) {
		put("dataSourceURL", dataSourceURL);
		this.dataSourceURL = dataSourceURL;
	}

	public String getDataSourceUser() {
		return dataSourceUser;
	}

	public void setDataSourceUser(String dataSourceUser) {
		put("dataSourceUser", dataSourceUser);
		this.dataSourceUser = dataSourceUser;
	}

	public String getRepositoryURL() {
		return repositoryURL;
	}

	public void setRepositoryURL(String repositoryURL) {
		put("repositoryURL", repositoryURL);
		this.repositoryURL = repositoryURL;
	}

}
