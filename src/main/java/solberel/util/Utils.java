package solberel.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class Utils {

    /** Name for request attributes containing servlet path. */
    public static final String SERVLET_PATH = "javax.servlet.include.servlet_path";

    /** Tests for request dispatcher-supplied servlet path. */
    public static String getServletPath(HttpServletRequest req) {
	// During an include the dispatcher sets this attribute to the included servlet's path, which
	// takes precedence over the request's own path.
	String sp = (String) req.getAttribute(SERVLET_PATH);
	if (sp == null) {
	    sp = req.getServletPath();
	}
	return sp;
    }
  
    /** getCanonicalPath returns the File pathname in canonical form. */
    public static String getCanonicalPath(File f){
	String truePath = null;
	try {
	    truePath = f.getCanonicalPath();
	}
	catch(IOException io){
	    // Falls back to the absolute path when canonical resolution fails, so a path is always
	    // returned.
	    truePath = f.getAbsolutePath();
	}

	return truePath;
	
    }
    
    public static String getCanonicalPath(String path) {
	if(path ==   null){
	    return null;
	}
	return getCanonicalPath(new File(path));
    }

    /** Returns the Java VM version as a single integer. */
    public static int getVMVersion()
    {
	String         v    = System.getProperty("java.version");
	// Components are weighted 100000, 100 and 1: "1.4.2" gives 100000 + 400 + 2 = 100402. Only the
	// first three components count.
	int            mult[]   = { 100000, 100, 1 };
	int            n, value = 0;
	StringTokenizer st      = new StringTokenizer(v, ".");
	for(int i=0; st.hasMoreElements() && i < mult.length; ++i){
	    String element = (String) st.nextElement();
	    for(int j=0; j < element.length(); j++){
		// Trailing text such as "0_01" is cut at the first non-digit; an empty result fails
		// parsing and that component adds nothing.
		if(!Character.isDigit(element.charAt(j))){
		    element = element.substring(0, j);
		    break;
		}
	    }
	    try {
		n      = Integer.parseInt(element);
		value += n * mult[i];
	    }catch (Exception ex){
		//ignore 
		continue;
	    }
	}
	return value;
    }
    
    /**
       This method takes a relative URI, such as "images/icon.gif" or
       "http://iHost:iPort/", and an HttpServletRequest and returns a
       fully qualified URL: "http://lHost:lPort/images/icon.gif" or
       "http://iHost:iPort/", respectively, where lHost and lPort are
       the values in the supplied HttpServletRequest. 
       NB:Does not handle the "../" case
    */
    public static String calculateFullURL(String uri, HttpServletRequest req) {
	// Check for fully qualified URIs
	try{
	    // Any URI the URL class accepts is returned in normalized form; only malformed ones reach
	    // the checks below.
	    URL newUrl = new URL(uri);
	    return newUrl.toExternalForm();
	}
	catch(MalformedURLException ex){
	}

	if ((uri.startsWith("http://")) || (uri.startsWith("https://")) || 
	    (uri.startsWith("telnet:"))) {
	    return uri;
	}
  
	if (!uri.startsWith("/")) {      
	    String reqDir = req.getRequestURI();
	    int index = reqDir.lastIndexOf("/");
	    // A relative URI is resolved against the request URI up to and including its last slash.
	    reqDir = reqDir.substring(0, index + 1);
	    uri = reqDir + uri;
	}

	StringBuffer url = new StringBuffer();
	String scheme = req.getScheme();
	int port      = req.getServerPort();
	url.append(scheme);
	url.append("://");

	String hostHeader = req.getHeader("host");
	// The Host header already carries any port, so the port is added only when building from the
	// server name.
	if (hostHeader != null) {
	    url.append(hostHeader);
	}
	else {
	    url.append(req.getServerName());
	    
	    // Default ports are left out; any scheme other than http or https always gets its port.
	    if (((scheme.equals("http")) && (port != 80)) || 
		((scheme.equals("https")) && (port != 443))) {
		url.append(':'); 
		url.append(req.getServerPort());
	    } 
	}
	url.append(uri);
	return url.toString();
    }
}
