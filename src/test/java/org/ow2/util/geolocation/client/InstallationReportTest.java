/*
 * Tests check the reports that GeoClient and PersonnalInfoSender send to a local HTTP server,
 * started once per class on the port of the url.properties "url" entry. Its handler appends
 * "METHOD uri" for each request to a shared static queue and answers 200. Each test clears the
 * queue, triggers one report, then takes the recorded request and checks its form.
 */
package org.ow2.util.geolocation.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.orchestra.izpack.infosender.PersonnalInfoSender;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives GeoClient and PersonnalInfoSender against a capture server listening where url.properties points,
 * which records "METHOD uri" of each request it receives.
 */
public class InstallationReportTest
{
    private static final BlockingQueue<String> REQUESTS = new LinkedBlockingQueue<String>();
    private static HttpServer server;
    private static int port;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startCaptureServer() throws Exception {
        Properties properties = new Properties();
        properties.load(GeoClient.class.getClassLoader().getResourceAsStream("url.properties"));
        // The url must carry an explicit port: getPort returns -1 otherwise, and the server cannot
        // bind to that.
        port = new URL(properties.getProperty("url")).getPort();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A length of -1 sends the 200 with no body, and closing the exchange completes the
            // response to the client.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopCaptureServer() {
        server.stop(0);
    }

    @Before
    public void clearRequests() {
        // Clearing before each test keeps requests recorded by earlier tests out of this test's
        // checks.
        REQUESTS.clear();
    }

    private static String nextRequest() throws InterruptedException {
        // Waits up to 15 seconds and gets null on timeout, which the assertion turns into a "no
        // report received" failure instead of a hang.
        String request = REQUESTS.poll(15, TimeUnit.SECONDS);
        assertNotNull("no report received", request);
        return request;
    }

    @Test
    public void geoClientPutsTheReportWithTheRuntimeFacts() throws Exception {
        new GeoClient("JOnAS", "5.2", "jane@example.org", "", "", "", "").run();
        String request = nextRequest();
        // Empty proxy arguments give a path-only request URI, meaning a direct connection, with
        // product, version and email leading the query.
        assertTrue(request, request.startsWith("PUT /geolocation?product=JOnAS&version=5.2&email=jane@example.org&numProc="));
        // Spaces in the system properties are expected as %20 in the recorded URI.
        assertTrue(request, request.contains("&jvmName=" + System.getProperty("java.vm.name").replace(" ", "%20")));
        assertTrue(request, request.contains("&osName=" + System.getProperty("os.name").replace(" ", "%20")));
        assertTrue(request, request.contains("&jreVersion=" + System.getProperty("java.version")));
        // Exactly one request must have arrived for one run.
        assertEquals(0, REQUESTS.size());
    }

    @Test
    public void personnalInfoSenderReportsOrchestraFromItsProperties() throws Exception {
        File installDir = folder.newFolder();
        FileWriter writer = new FileWriter(new File(installDir, "orchestra.properties"));
        writer.write("version=4.9\nemail=ops@example.org\n");
        writer.close();
        // No other call follows, so constructing the sender is what triggers the report read from
        // orchestra.properties.
        new PersonnalInfoSender(installDir.getPath() + File.separator);
        String request = nextRequest();
        assertTrue(request, request.startsWith("PUT /geolocation?product=Orchestra&version=4.9&email=ops@example.org&"));
    }

    @Test
    public void geoClientSendsThroughTheGivenProxy() throws Exception {
        // The proxy is the capture server itself, so a proxied request is recorded with an
        // absolute URI.
        new GeoClient("JOnAS", "5.2", "jane@example.org", "127.0.0.1", String.valueOf(port), "", "").run();
        String request = nextRequest();
        assertTrue(request, request.startsWith("PUT http://localhost:" + port + "/geolocation?product=JOnAS&"));
    }

    @Test
    public void badProxyPortIsLoggedAndTheReportGoesDirectly() throws Exception {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // Captures GeoClient's log output, and the finally block detaches it so later tests don't
        // write into this writer.
        Logger.getLogger(GeoClient.class).addAppender(appender);
        try {
            new GeoClient("JOnAS", "5.2", "jane@example.org", "127.0.0.1", "abc", "", "").run();
        } finally {
            Logger.getLogger(GeoClient.class).removeAppender(appender);
        }
        assertTrue(log.toString(), log.toString().contains("Bad proxy port parameter"));
        // With the non-numeric port "abc", the report is still expected, in path-only form, so it
        // went without a proxy.
        assertTrue(nextRequest().startsWith("PUT /geolocation?product=JOnAS&"));
    }
}
