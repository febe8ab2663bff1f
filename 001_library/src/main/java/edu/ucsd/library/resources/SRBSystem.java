package edu.ucsd.library.resources;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.IOException;

public class SRBSystem {
    /**
     * The settings are fixed here, but the account may come from the system properties srb.user
     * and srb.password, and every call builds a new SRBFileSystem. Nothing is cached between calls.
     */
    public static SRBFileSystem getSRBFileSystem() throws NullPointerException, IOException {
        // Connecting to SRB
        String host = "srb.example";
        int port = 7744;
        String username = System.getProperty("srb.user", "dataload");
        String passwd = System.getProperty("srb.password", "SRB_PASSWORD");
        String homedir = "/development/home/dataload.ucsd";
        String srbroot = "development/";
        String mdasDomain = "ucsd";
        String resource = "demoResc";

			return new SRBFileSystem(new SRBAccount(host, port, username, passwd, homedir, mdasDomain, resource));
    }
}
