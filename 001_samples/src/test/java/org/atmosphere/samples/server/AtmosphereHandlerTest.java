package org.atmosphere.samples.server;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletConfig;

import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.gwt.server.GwtAtmosphereResource;
import org.atmosphere.samples.XmsStandInProcess;
import org.atmosphere.samples.client.AtmosphereMessage;
import org.junit.ClassRule;
import org.junit.Test;

public class AtmosphereHandlerTest {

    @ClassRule
    public static final XmsStandInProcess xms = new XmsStandInProcess();

    private final List<String> pushed = new CopyOnWriteArrayList<>();

    /** The page's connection: what is broadcast to it is kept in pushed. */
    private final GwtAtmosphereResource page = fake(GwtAtmosphereResource.class, fake(Broadcaster.class, null));

    @Test
    public void pushesEachStepOfTheCallToThePage() throws Exception {
        AtmosphereHandler handler = new AtmosphereHandler();
        handler.init(fake(ServletConfig.class, null));

        handler.doPost(null, null, List.of(new AtmosphereMessage("127.0.0.1"), new AtmosphereMessage("sip:1234@127.0.0.1")), page);

        List<String> steps = List.of("Outbound call has been placed", "Call is ringing...", "Call has been answered",
                "Playing a video clip", "Video clip has been played", "Hanging up call",
                "Hangup from far end has been received - reason : hangup requested");
        for (int i = 0; i < 200 && (pushed.size() < steps.size() || !xms.requests().contains("DELETE /default/eventhandlers/evh1")); i++) {
            Thread.sleep(100);
        }
        assertEquals(steps, pushed);
    }

    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type, Object broadcaster) {
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("broadcast")) {
                pushed.add(((AtmosphereMessage) args[0]).GetResponse());
            }
            return method.getName().equals("getBroadcaster") ? broadcaster : null;
        });
    }
}
