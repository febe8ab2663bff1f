/*
 * Fetches a new ARK identifier from a minting URL over one shared HttpClient, and logs in through
 * a form post when the reply is not an ARK. The constructor stores the URLs and credentials and
 * then calls initConnection, which sets JVM-wide SSL properties and builds the client. mintArk
 * issues a GET and, when the reply is not valid, alternates doLogin with a repeat of the GET. The
 * login and the retried GET use the same HttpClient, so a session cookie set by the login goes out
 * with the retry.
 */
package edu.ucsd.library.resources;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * This class generates ARK identifier
 */
public class ARKMinter {

    public static final String keystorefile = "keystore/keystore";
    public static String keystorepass = "KEYSTORE_PASSWORD";

    /**
     * 30*1000 = 30000 ms, applied only as the connection timeout.
     */
    protected static int kbDefaultTimeout = 30*1000; // default connection timeout is 30 seconds
    protected static int maxConnections = 3;
    protected MultiThreadedHttpConnectionManager connectionManager;
    protected HttpClient httpClient = null;

    private String username = null;
    private String password = null;
    private String authFormUrl = null;
    private String arkMinterUrl = null;

    public ARKMinter (String arkMinterUrl, String authFormUrl, String username, String password ){
        this.arkMinterUrl = arkMinterUrl;
        this.authFormUrl = authFormUrl;
        this.username = username;
        this.password = password;
        initConnection();
    }
    protected void initConnection() {
        String keystorefile = "conf/.keystore";
        String keystorepass = "KEYSTORE_PASSWORD";

        // These are System properties, so they affect every SSL connection in the JVM, and the
        // same file serves as both key store and trust store.
        System.setProperty("javax.net.ssl.keyStore", keystorefile);
        System.setProperty("javax.net.ssl.trustStore", keystorefile);
        System.setProperty("javax.net.ssl.keyStorePassword", keystorepass);
        // Create an instance of HttpClient.
        connectionManager = new MultiThreadedHttpConnectionManager();
        // With maxConnections at 3, this allows 5 simultaneous connections per host.
        connectionManager.getParams().setDefaultMaxConnectionsPerHost(maxConnections+2);
        httpClient = new HttpClient(connectionManager);

        // connection timeout
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(kbDefaultTimeout);
        
        // Uses browser-compatible cookie handling for the session cookie that doLogin receives.
        httpClient.getParams().setCookiePolicy("compatibility");
    }
    
    /**
     * Returns the text that follows the "20775" marker, or null when no reply carries it. The
     * offset arkIndex+6 skips the five marker characters plus the character after them.
     */
    public String mintArk (){
        String responseBody = null;
        // Create a method instance.
        GetMethod authget = new GetMethod(arkMinterUrl);
        
        try {
            // A failure here only prints the stack trace and leaves responseBody null, which sends
            // control to the login branch below.
            httpClient.executeMethod(authget);
            responseBody = authget.getResponseBodyAsString();
            System.out.println(responseBody);
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int arkIndex = -1;
        int numTry = 0;
        boolean login = true;
        try {
            // A valid reply starts with "Ark:" or "id:". Any other reply, or none, is treated as
            // needing a login first.
            if (responseBody != null && (responseBody.startsWith("Ark:") || responseBody.startsWith("id:"))) {
                arkIndex = responseBody.indexOf("20775");
            } else {
                // not a valid ARK response: log in and retry up to 3 times
                while (numTry++ < 3 && login ) {
                    doLogin();
                    httpClient.executeMethod(authget);
                    responseBody = authget.getResponseBodyAsString();
                    if (responseBody != null && (responseBody.startsWith("Ark:") || responseBody.startsWith("id:")))
                    {
                        arkIndex = responseBody.indexOf("20775");
                        // A reply with a valid prefix but no marker does not return here. The loop
                        // retries, and after three such passes arkIndex is -1, so the method
                        // returns null.
                        if ( arkIndex >=0 )
                        {
                            // The finally block still releases the GET connection before this
                            // value reaches the caller.
                            return responseBody.substring(arkIndex+6).trim();
                        }
                    }
                }
            }

        } catch (HttpException httpe) {
            // Either exception ends the attempt and is printed with the same prefix; the method
            // then returns null.
            System.out.println("HttpException: " + httpe.getMessage());
        } catch (IOException ioe) {
            System.out.println("HttpException: " + ioe.getMessage());
        } finally {
            authget.releaseConnection();
        }
        
        // arkIndex is non-negative here only when the first reply was valid and held the marker.
        // For example, with the marker at index 5, the text from index 11 onward is trimmed and
        // returned.
        return arkIndex >= 0 ? responseBody.substring(arkIndex+6).trim() : null;
    }

    /**
     * Posts the stored credentials as the j_username and j_password form fields. The response is
     * not checked, so success is judged only by the next GET in mintArk. Exceptions propagate to
     * that caller.
     */
    public void doLogin() throws HttpException, IOException
    {
        NameValuePair [] data = new NameValuePair[2];
        data[0] = new NameValuePair("j_username", username);
        data[1] = new NameValuePair("j_password", password);
        PostMethod authpost = new PostMethod(authFormUrl);
        authpost.setRequestBody(data);
        try {
            httpClient.executeMethod(authpost);
        } finally {
            // Releasing the connection in finally returns it to the manager even when the post
            // throws.
            authpost.releaseConnection();
        }
    }

}
