/*
 * Calls AtmosphereHandler.doPost directly, with dynamic-proxy fakes for the servlet config and the
 * page's Atmosphere resource, so each message pushed to a page lands in a list. The @Rule gives
 * every test a fresh XMS process. doPost returns before its call runs, so each test first waits
 * for the event handler DELETE, which the handler sends last, and only then reads the lists.
 */
package org.atmosphere.samples.server;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletConfig;

import org.atmosphere.gwt.server.GwtAtmosphereResource;
import org.atmosphere.samples.XmsStandInProcess;
import org.atmosphere.samples.client.AtmosphereMessage;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class AtmosphereHandlerTest {

    @Rule
    public final XmsStandInProcess xms = new XmsStandInProcess();

    private final AtmosphereHandler handler = new AtmosphereHandler();

    @Before
    public void init() throws Exception {
        // init needs a ServletConfig; the fake returns null from every method.
        handler.init(fake(ServletConfig.class, null));
    }

    @Test
    public void pushesEachStepOfTheCallToThePage() throws Exception {
        List<String> pushed = call();

        List<String> steps = List.of("Outbound call has been placed", "Call is ringing...", "Call has been answered",
                "Playing a video clip", "Video clip has been played", "Hanging up call",
                "Hangup from far end has been received - reason : hangup requested");
        // The steps are pushed from another thread, so they are compared only after the call has
        // finished.
        awaitEventHandlersStopped(1);
        assertEquals(steps, pushed);
    }

    @Test
    public void eachPageIsToldOfItsOwnCall() throws Exception {
        List<String> firstPage = call();
        // Two posts run side by side on the handler's executor; each page must see its own
        // "placed" step exactly once, not the other page's as well.
        List<String> secondPage = call();

        awaitEventHandlersStopped(2);
        assertEquals(1, Collections.frequency(firstPage, "Outbound call has been placed"));
        assertEquals(1, Collections.frequency(secondPage, "Outbound call has been placed"));
    }

    /** Posts a call from a page, and gives what is pushed to that page. */
    private List<String> call() {
        // A CopyOnWriteArrayList, because the call's thread appends while the test thread reads.
        List<String> pushed = new CopyOnWriteArrayList<>();
        handler.doPost(null, null, List.of(new AtmosphereMessage("127.0.0.1"), new AtmosphereMessage("sip:1234@127.0.0.1")),
                fake(GwtAtmosphereResource.class, pushed));
        return pushed;
    }

    private void awaitEventHandlersStopped(int count) throws InterruptedException {
        // Polls up to 200 times at 100 ms, about 20 seconds, and then returns without failing; the
        // assertion that follows reports any shortfall.
        for (int i = 0; i < 200 && xms.requests().stream().filter(r -> r.startsWith("DELETE /default/eventhandlers/")).count() < count; i++) {
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, List<String> pushed) {
        // Only post is recorded, and its argument is cast to AtmosphereMessage; every other method
        // returns null.
        return (T) Proxy.newProxyInstance(AtmosphereHandlerTest.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("post")) {
                pushed.add(((AtmosphereMessage) args[0]).GetResponse());
            }
            return null;
        });
    }
}
