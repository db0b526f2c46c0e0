/*
 * Runs the pubsub web app in an embedded Jetty and checks its channel end to end. Two streaming
 * subscribers open the root URL, then two form posts are published there. Each post must be
 * answered with its own message, and both subscribers must receive both messages in order.
 */
package org.atmosphere.samples;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Outside the package of TypedChannel, which Jersey 1 scans with an ASM that cannot read this class.
 */
public class TypedChannelTest {

    @Rule
    public final TemporaryFolder webInfOverlay = new TemporaryFolder();

    @Test
    public void everySubscriberReceivesEachPublishedMessage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the connector below.
        Server server = new Server(0);
        // The web app as the war holds it: Atmosphere wants WEB-INF/classes and WEB-INF/lib folders,
        // for which the test's class path stands.
        new File(webInfOverlay.getRoot(), "WEB-INF/classes").mkdirs();
        // The folders stay empty; they only need to exist.
        new File(webInfOverlay.getRoot(), "WEB-INF/lib").mkdirs();
        WebAppContext webApp = new WebAppContext();
        // Overlays src/main/webapp with the temporary folder, so the app sees its web files and
        // the WEB-INF folders together.
        webApp.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", webInfOverlay.getRoot().getPath()}));
        // With the WEB-INF folders empty, the app's classes must come from the test's class path,
        // so the parent loader goes first.
        webApp.setParentLoaderPriority(true);
        server.setHandler(webApp);
        server.start();
        // The server is stopped even when an assertion fails.
        try {
            URL channel = new URL("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
            // Both subscribe before the first publish, so each is connected for both messages.
            Reader first = subscribe(channel);
            Reader second = subscribe(channel);

            // The publisher gets its own message back as the response body.
            assertEquals("hello", publish(channel, "hello"));
            assertEquals("second", publish(channel, "second"));

            // 11 characters: 5 for hello plus 6 for second, with the whitespace padding skipped.
            assertEquals("hellosecond", receive(first, 11));
            assertEquals("hellosecond", receive(second, 11));
        } finally {
            server.stop();
        }
    }

    private static Reader subscribe(URL channel) throws IOException {
        HttpURLConnection subscriber = (HttpURLConnection) channel.openConnection();
        // Asks Atmosphere for the streaming transport, which keeps the response open for later
        // messages.
        subscriber.setRequestProperty("X-Atmosphere-Transport", "streaming");
        // A missing message then fails with a read timeout after 10 seconds instead of hanging.
        subscriber.setReadTimeout(10000);
        // ISO-8859-1 maps each byte to one character, so lengths count bytes.
        return new InputStreamReader(subscriber.getInputStream(), StandardCharsets.ISO_8859_1);
    }

    private static String publish(URL channel, String message) throws IOException {
        HttpURLConnection publisher = (HttpURLConnection) channel.openConnection();
        publisher.setDoOutput(true);
        try (OutputStream form = publisher.getOutputStream()) {
            // setDoOutput makes HttpURLConnection send a POST; the body is the form field message,
            // for example message=hello.
            form.write(("message=" + message).getBytes(StandardCharsets.ISO_8859_1));
        }
        return new String(publisher.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    /** Reads what the subscriber is sent, less the padding, up to the given length. */
    private static String receive(Reader subscriber, int length) throws IOException {
        StringBuilder received = new StringBuilder();
        while (received.length() < length) {
            // At end of stream the loop stops early, and the shorter result fails the comparison.
            int c = subscriber.read();
            if (c < 0) {
                break;
            }
            // All whitespace is dropped, so a message containing spaces would be compared without
            // them.
            if (!Character.isWhitespace(c)) {
                received.append((char) c);
            }
        }
        return received.toString();
    }
}
