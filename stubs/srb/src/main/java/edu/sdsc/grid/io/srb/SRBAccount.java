/*
 * Stand-in for the SRB client (Jargon) and the SRB server: an SRB path is kept as a file under
 * the local folder named by the system property srb.root (default "srb" in the working
 * directory), and the metadata of a file in <file>.meta (a properties file) beside it.
 */
package edu.sdsc.grid.io.srb;

/**
 * The settings of one SRB login. The stand-in keeps no users, so only the host, the user name
 * and the home directory (against which relative SRB paths resolve) are used.
 */
public class SRBAccount
{
    private String host;
    private String userName;
    private String homeDirectory;

    public SRBAccount(String host, int port, String userName, String password,
        String homeDirectory, String mdasDomainName, String defaultStorageResource)
    {
        this.host = host;
        this.userName = userName;
        this.homeDirectory = homeDirectory;
    }

    String getHost()
    {
        return host;
    }

    String getUserName()
    {
        return userName;
    }

    String getHomeDirectory()
    {
        return homeDirectory;
    }
}
