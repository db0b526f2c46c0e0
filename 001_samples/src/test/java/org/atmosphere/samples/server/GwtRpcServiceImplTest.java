/*
 * Runs GwtRpcServiceImpl.gwtRpcServer synchronously against a fresh XMS process for each test. It
 * checks the answer and the exact sequence of XMS requests in three cases: a full call, an address
 * where no XMS listens, and XMS stopping during the call.
 */
package org.atmosphere.samples.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.atmosphere.samples.XmsStandInProcess;
import org.junit.Rule;
import org.junit.Test;

public class GwtRpcServiceImplTest {

    @Rule
    public final XmsStandInProcess xms = new XmsStandInProcess();

    @Test(timeout = 60000)
    public void placesCallPlaysClipAndHangsUp() throws InterruptedException {
        String answer = new GwtRpcServiceImpl().gwtRpcServer("127.0.0.1", "sip:1234@127.0.0.1");

        assertEquals("Done with GWT RPC call", answer);
        List<String> requests = xms.requests();
        // The call ID is taken from the fourth request, the first PUT, so that the whole list can
        // be compared at once.
        String call = requests.get(3).substring("PUT /default/calls/".length());
        // In a fresh process the first resource created is the event handler, numbered 1, which
        // gives evh1.
        assertEquals(List.of("POST /default/eventhandlers", "GET /default/eventhandlers/evh1", "POST /default/calls",
                "PUT /default/calls/" + call, "DELETE /default/calls/" + call, "DELETE /default/eventhandlers/evh1"),
                requests);
    }

    @Test
    public void answersWhenNoXmsAnswers() {
        assertEquals("Done on GwtRpcServiceImpl - No XMS event handler",
                new GwtRpcServiceImpl().gwtRpcServer("127.0.0.2", "sip:1234@127.0.0.1"));
    }

    @Test(timeout = 20000)
    public void failsWhenXmsGoesDownDuringTheCall() throws Exception {
        FutureTask<String> rpc = new FutureTask<>(() -> new GwtRpcServiceImpl().gwtRpcServer("127.0.0.1", "sip:1234@127.0.0.1"));
        new Thread(rpc).start();
        // The first PUT shows that the call was answered and the clip requested.
        while (xms.requests().stream().noneMatch(request -> request.startsWith("PUT "))) {
            Thread.sleep(100);
        }
        Thread.sleep(500); // the clip is playing
        // Stopping the process here plays the part of XMS going down while the clip plays.
        xms.after();

        // The RPC's exception arrives wrapped in the task's ExecutionException.
        ExecutionException failure = assertThrows(ExecutionException.class, rpc::get);
        assertTrue(failure.getCause() instanceof IllegalArgumentException);
    }
}
