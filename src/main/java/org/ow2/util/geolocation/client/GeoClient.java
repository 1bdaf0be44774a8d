/*
 * Builds a PUT request URL from a product name, version and email plus the local JVM and OS
 * properties, then sends it once from its own thread, optionally through an HTTP proxy. The
 * constructor stores the proxy settings, loads the URL prefix from the classpath resource
 * url.properties and builds the full URL; start() then runs run(), which passes that URL to
 * sendInfo. The proxy fields and url are set only in the constructor and only read afterwards.
 * main configures log4j appenders and must run before the client is created for its log output to
 * reach files.
 */
package org.ow2.util.geolocation.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelMatchFilter;
import org.apache.log4j.varia.NullAppender;

public class GeoClient extends Thread
{
    /**
     * Milliseconds, used both as the connect timeout and as the socket read timeout.
     */
    private static final int TIMEOUT                    = 5000;
    private static final Logger LOGGER_EZB = Logger.getLogger(GeoClient.class);
    private static final Logger LOGGER_HTTP = Logger.getLogger("org.apache.commons.httpclient");
    private static final Logger LOGGER_HTTP_WIRE = Logger.getLogger("httpclient");
    
    /**
     * The "url" value has the query pairs appended straight after it, so the prefix must already
     * end where "product=" can follow.
     */
    private Properties clientProperties = null;
        
    /**
     * Null or empty values turn off the proxy or its credentials in sendInfo.
     */
    private String proxyaddress = null;
    private String proxyport = null;
    private String proxyuser = null;
    private String proxypwd = null;
    
    private String url = null;
    
    public GeoClient(String product, String version, String email, String proxyAddress, String proxyPort, String proxyUser, String proxyPwd)
    {
        this.proxyaddress = proxyAddress;
        this.proxyport = proxyPort;
        this.proxyuser = proxyUser;
        this.proxypwd = proxyPwd;
        /* Opening http access properties */
        try {
            // A missing resource yields a null stream, and Properties.load(null) throws
            // NullPointerException; that escapes openPropertiesFile's catches, lands in this catch
            // and exits the JVM.
            this.clientProperties = openPropertiesFile("url.properties");
        } catch (Exception e) {
            LOGGER_EZB.log(Level.INFO, "Error while reading properties file at url.properties");
            LOGGER_EZB.log(Level.ERROR, e);
            System.exit(-1);
        }
        /*Construct the complete url.*/
        url = this.clientProperties.getProperty("url") + "product="+product+ "&version="+version+"&email="+email;
        /* Adds the informations about the runtime environment */
        url+="&numProc=" + String.valueOf(Runtime.getRuntime().availableProcessors()) +
        "&jreVersion=" + System.getProperty("java.version") +
        "&jreVendor=" + System.getProperty("java.vendor") +
        "&jvmVersion=" + System.getProperty("java.vm.version") +
        "&jvmVendor=" + System.getProperty("java.vm.vendor") +
        "&jvmName=" + System.getProperty("java.vm.name") + 
        "&osName=" + System.getProperty("os.name") + 
        "&osArch=" + System.getProperty("os.arch") +
        "&osVersion=" + System.getProperty("os.version");
        // Only spaces are encoded; for example an os.name of "Mac OS X" becomes "Mac%20OS%20X",
        // while other characters are passed through as they are.
        url = url.replace(" ", "%20");
    }
    
    /**
     * This method is executed by this thread and calls the method which sends the data
     */
    @Override
    public void run() {
        // Runs on the new thread once start() is called, so the caller is not blocked by the
        // network timeouts.
        sendInfo(url);
    }
    
    
    /**
     * This method loads into the {@link Properties} format the given resource from the classpath.
     * 
     * @param fileName The name of the resource to open and read
     * @return The resultant {@link Properties} file.
     */
    public synchronized Properties openPropertiesFile(String fileName)
    {
        Properties properties = new Properties();
        try
        {
            properties.load(GeoClient.class.getClassLoader().getResourceAsStream(fileName));
        }
        catch (FileNotFoundException e)
        {
            LOGGER_EZB.log(Level.ERROR, e);
        }
        catch (IOException e)
        {
            LOGGER_EZB.log(Level.ERROR, e);
        }
        return properties;
    }

    /**
     * This method will send the information about the user by a http URL and is based on the httpclient library
     * of apache. 
     */
    public synchronized void sendInfo(String targeturl){
        HttpMethod method = null;     
        /** instanciate an http client 3 */
        HttpClient client = new HttpClient();
        HttpConnectionManagerParams httpConnectionManagerParams = new HttpConnectionManagerParams();
        httpConnectionManagerParams.setConnectionTimeout(TIMEOUT);
        httpConnectionManagerParams.setSoTimeout(TIMEOUT);
        client.getHttpConnectionManager().setParams(httpConnectionManagerParams);
        /* Is there a proxy in this configuration ? */
        boolean hasProxyScope = false;
        boolean hasProxyCredentials = false;
        /* Checking the proxy informations and adding them if there is */
        if(this.proxyaddress != null && this.proxyport != null) {
            // The proxy is used only when both address and port are non-empty; an empty string
            // from main gives false here without logging an error.
            hasProxyScope = !this.proxyaddress.equals("") && !this.proxyport.equals("");
        }
        if(this.proxyuser != null && this.proxypwd != null)
            hasProxyCredentials = !this.proxyuser.equals("") && !this.proxypwd.equals("");
        
        if(this.proxyaddress != null && this.proxyport != null) {
            if(hasProxyScope) {
                HostConfiguration hostConfig = client.getHostConfiguration();
                
                try{
                   // A non-numeric port throws NumberFormatException before setProxy, so no proxy
                   // is configured and the request is attempted directly after logging.
                   int proxyport = Integer.valueOf(this.proxyport).intValue();
                   hostConfig.setProxy(this.proxyaddress, proxyport);
                   // The credentials apply only to this proxy host and port, for any realm.
                   client.getState().setProxyCredentials(new AuthScope(this.proxyaddress, proxyport,AuthScope.ANY_REALM), new UsernamePasswordCredentials(this.proxyuser,this.proxypwd));    
                   
                }catch( Exception e )
                    {
                        LOGGER_EZB.log(Level.ERROR, "Bad proxy port parameter");
                    }
                }
        }
        else
            LOGGER_EZB.log(Level.ERROR, "Unknown proxy scope parameters");

        /** instanciate the http PUT method */
        method = new PutMethod(targeturl);  
        /* Specify the information to proxy services if exists*/
        if(this.proxyuser != null && this.proxypwd != null) {
            if(hasProxyCredentials) {
                // Lets the PUT answer a proxy authentication challenge using the credentials
                // stored on the client state.
                method.setDoAuthentication(true);
            }
        }
        else 
            LOGGER_EZB.log(Level.ERROR, "Unknown proxy credentials parameters");
        try { 
               // Failures are only logged; the code still reads the response and releases the
               // connection below.
               client.executeMethod(method);
        }
        catch (HttpException e)
        {
            LOGGER_EZB.log(Level.ERROR,e);
        }
        catch (IOException e)
        {
            LOGGER_EZB.log(Level.ERROR,e);
        } 

        try {
            String responseBody = method.getResponseBodyAsString();
            // Logged at ERROR, which the console filters in main reject, so the response body
            // reaches only the geoclient log file.
            LOGGER_EZB.log(Level.ERROR, responseBody);
        }
        catch(Exception  e) {
            LOGGER_EZB.log(Level.ERROR, e);
        }
        /* We're done with this connection */
        try {
            // Returns the connection to the client's connection manager whatever happened above.
            method.releaseConnection();
        }
        catch(Exception e) {
            LOGGER_EZB.log(Level.ERROR, "Error while writing data in destination file : " + e);
        }
    }
    

    /**
     * The geolocation will be opened through this method
     * 
     * @param args the arguments of the geolocation client
     */
    public static void main(String[] args)
    {
        
        /* Defining the entry format */
        PatternLayout entryFormat = new PatternLayout("%d %p - %F:%L - %m%n");
        PatternLayout errorFormat = new PatternLayout("%m%n");
            
         /* Creating the console appender. */
        ConsoleAppender console = new ConsoleAppender(errorFormat);
        // Given to the "httpclient" wire logger.
        NullAppender wireNullAppender = new NullAppender();
            // Hilight level filters
        LevelMatchFilter debugFilter = new LevelMatchFilter();
        LevelMatchFilter errorFilter = new LevelMatchFilter();
        LevelMatchFilter fatalFilter = new LevelMatchFilter();

        // A LevelMatchFilter with acceptOnMatch false denies its level and stays neutral
        // otherwise, so the console prints INFO and WARN but not DEBUG, ERROR or FATAL.
        errorFilter.setLevelToMatch("ERROR");
        debugFilter.setLevelToMatch("DEBUG");
        fatalFilter.setLevelToMatch("FATAL");
        errorFilter.setAcceptOnMatch(false);
        debugFilter.setAcceptOnMatch(false);
        fatalFilter.setAcceptOnMatch(false);

        console.addFilter(debugFilter);
        console.addFilter(errorFilter);
        console.addFilter(fatalFilter);

        /* Creating the file appender.*/
        FileAppender defaultFile = null;
        FileAppender httpClientOutputFile = null;
        try {
            // The first argument is prepended to the file names with no separator added, so
            // "logs/" gives "logs/geoclient.log".
            if (args.length != 0){
                defaultFile = new FileAppender(entryFormat, "" + args[0] + "geoclient.log");
                httpClientOutputFile = new FileAppender(entryFormat, "" + args[0] + "HttpClient.log");
            }
            else{    
                defaultFile = new FileAppender(entryFormat, "geoclient.log");
                httpClientOutputFile = new FileAppender(entryFormat, "HttpClient.log");
            }
            LOGGER_EZB.addAppender(defaultFile);
            LOGGER_EZB.addAppender(console);
            LOGGER_HTTP.addAppender(httpClientOutputFile);
            LOGGER_HTTP_WIRE.addAppender(wireNullAppender);
        }
        catch (IOException e1)
        {
            // If a file cannot be opened, none of the appenders are attached, and the program
            // carries on with log4j's default setup.
            e1.printStackTrace();
        }
        /* Checking given arguments */
        if (args.length < 3) {
            LOGGER_EZB.log(Level.ERROR, "Bad argument at launching time");
            System.exit(-1);
        }
        else{
            String product = args[0];
            String version = args[1];
            String email = args[2];
            // Absent proxy arguments default to empty strings, which sendInfo treats as no proxy.
            String proxyaddress = "";
            String proxyport = "";
            String proxyuser = "";
            String proxypwd = "";
            // Proxy settings are positional, so giving a user requires giving address and port
            // first.
            if(args.length >= 4)
                proxyaddress = args[3];
            if(args.length >= 5)
                proxyport = args[4];
            if(args.length >= 6)
                proxyuser = args[5];
            if(args.length >= 7)
                proxypwd = args[6];
            /* Now let's call the thread */
            GeoClient client = new GeoClient(product, version, email, proxyaddress, proxyport, proxyuser, proxypwd);
            // start() returns at once; the JVM stays alive until this non-daemon thread finishes
            // sending.
            client.start();
        }
    }
}
