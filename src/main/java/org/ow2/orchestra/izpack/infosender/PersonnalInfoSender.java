package org.ow2.orchestra.izpack.infosender;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelMatchFilter;
import org.ow2.util.geolocation.client.GeoClient;

/**
 * This class is called at launch time by the final users which install a distribution of the applicative server 
 * or related tools. It starts a background task which sends the installation informations read from
 * orchestra.properties through a {@link GeoClient}.
 * 
 */
public class PersonnalInfoSender
{
    private static final Logger LOG          = Logger.getLogger(PersonnalInfoSender.class.getName());
    
    private Properties orchestraProperties = null;
    private FileInputStream readProperties = null;
    
    /**
     * installDir is joined to the file name with no separator, so it must end with one:
     * "/opt/orc/" gives "/opt/orc/orchestra.properties".
     */
    public PersonnalInfoSender(String installDir) {
        try {
            // A missing or unreadable file is only logged inside openPropertiesFile and yields
            // empty Properties, so this catch does not fire for it. Every key below then reads as
            // null.
            this.orchestraProperties = openPropertiesFile(installDir + "orchestra.properties");
        } catch (Exception e) {
            LOG.log(Level.INFO, "Error while reading properties file at " + installDir
                    + "orchestra.properties");
            LOG.log(Level.ERROR, e);
            System.exit(-1);
        }

        GeoClient client = new GeoClient("Orchestra",
                (String) orchestraProperties.get("version"),
                (String) orchestraProperties.get("email"),
                (String) orchestraProperties.get("proxyaddress"),
                (String) orchestraProperties.get("proxyport"),
                (String) orchestraProperties.get("proxyuser"),
                (String) orchestraProperties.get("proxypwd"));
        // The send runs on its own thread, so the constructor returns before the request
        // completes.
        client.start();
        
    }
    
    /**
     * This method allows the user to open into the {@link Properties} format the configuration file
     * destinated to orchestra engine install.
     * 
     * @param fileName The name of the configuration file to open and read
     * @return The resultant {@link Properties} file.
     */
    public synchronized Properties openPropertiesFile(String fileName)
    {
        Properties properties = new Properties();
        try
        {
            // The opened stream is kept in a field, and the method is synchronized on this
            // instance.
            this.readProperties = new FileInputStream(fileName);
            properties.load(this.readProperties);
        }
        catch (FileNotFoundException e)
        {
            LOG.log(Level.ERROR, e);
        }
        catch (IOException e)
        {
            LOG.log(Level.ERROR, e);
        }
        return properties;
    }
    
    public static void main(String[] args)
    {
        
        /* Defining the entry format */
        PatternLayout entryFormat = new PatternLayout("%d %p - %F:%L - %m%n");
        PatternLayout errorFormat = new PatternLayout("%m%n");
            
         /* Creating the console appender. */
        ConsoleAppender console = new ConsoleAppender(errorFormat);
            // Hilight level filters
        LevelMatchFilter debugFilter = new LevelMatchFilter();
        LevelMatchFilter errorFilter = new LevelMatchFilter();
        LevelMatchFilter fatalFilter = new LevelMatchFilter();

        errorFilter.setLevelToMatch("ERROR");
        debugFilter.setLevelToMatch("DEBUG");
        fatalFilter.setLevelToMatch("FATAL");
        errorFilter.setAcceptOnMatch(false);
        debugFilter.setAcceptOnMatch(false);
        fatalFilter.setAcceptOnMatch(false);

        // Each filter denies its level, so the console drops DEBUG, ERROR and FATAL; other levels
        // such as INFO and WARN pass.
        console.addFilter(debugFilter);
        console.addFilter(errorFilter);
        console.addFilter(fatalFilter);

        /* Creating the file appender.*/
        FileAppender defaultFile = null;
        try {
            // Like the properties path, args[0] must end with a separator.
            if (args.length != 0)
                defaultFile = new FileAppender(entryFormat, "" + args[0] + "installationnotifier.log");
            else
                defaultFile = new FileAppender(entryFormat, "sender.log");
            // The console appender is added after the file appender in the same try, so if the log
            // file cannot be opened, neither is attached.
            LOG.addAppender(defaultFile);
            LOG.addAppender(console);
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }
        /* Checking given arguments */
        if (args.length < 1) {
            // ERROR is filtered from the console, so this message reaches only the log file.
            LOG.log(Level.ERROR, "Bad argument at launching time");
            System.exit(-1);
        }
        else {
            /* The user has defined a properties file, we'll open it and get through the parameters */
            @SuppressWarnings("unused")
            PersonnalInfoSender sender = new PersonnalInfoSender(args[0]);
        }
    }
}
