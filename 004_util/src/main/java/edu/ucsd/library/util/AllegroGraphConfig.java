/*
 * Holds three connection strings (host, path and tsname), set through setters or read from a map,
 * and renders them as XML elements or as a colon-joined log string.
 */
package edu.ucsd.library.util;

import java.util.Map;

/**
* Value object for transactions of AllegroGraph access parameters.
*/
public class AllegroGraphConfig
{

    private String host;
    private String path;
    private String tsname;

    public AllegroGraphConfig() { }
    /**
     * Reads the "host", "path" and "tsname" keys. A missing key leaves that field null, and a
     * value that is not a String throws ClassCastException at the cast.
     */
    public AllegroGraphConfig( Map m ) {
        setHost((String)m.get("host"));
        setPath((String)m.get("path"));
        setTsname((String)m.get("tsname"));
    }

    public void setHost(String host) { this.host = host; }
    public void setPath(String path) { this.path = path; }
    public void setTsname(String tsname) { this.tsname = tsname; }

    public String getHost() { return host; }
    public String getPath() { return path; }
    public String getTsname() { return tsname; }

    public String toXML() {
        StringBuffer buf = new StringBuffer();
        // The elements are concatenated with no enclosing root element, and a null field appears
        // as the text null.
        buf.append("<host>"+host+"</host>");
        buf.append("<path>"+path+"</path>");
        buf.append("<tsname>"+tsname+"</tsname>");
        return buf.toString();
    }

    /**
     * @return A representation of the values in this object suitable for logging.
     */
    public String toString() { return host+":"+path+":"+tsname; }
}
