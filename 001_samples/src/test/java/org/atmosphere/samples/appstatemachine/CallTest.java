/*
 * Drives a Call through its states against the XMS process of the xms rule. Events are fed to the
 * call by hand, and the state name is checked after each step along with the HTTP requests the
 * call made. The rule is a ClassRule, so one process and its printed log serve every test in the
 * class.
 */
package org.atmosphere.samples.appstatemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.atmosphere.samples.XmsStandInProcess;
import org.junit.ClassRule;
import org.junit.Test;

public class CallTest {

    @ClassRule
    public static final XmsStandInProcess xms = new XmsStandInProcess();

    /**
     * The last argument is a plain Object; AtmosphereHandler passes itself in that place.
     */
    private final Call call = new Call("127.0.0.1", "sip:4321@127.0.0.1", "sip:1234@127.0.0.1", new Object());

    /**
     * Events carry the call's current resource ID, which MakeCall sets from the outdial response.
     */
    private void event(String type) {
        call.HandleEvent(new Event(type, "call", call.GetResourceId()));
    }

    @Test
    public void callIsPlacedAnsweredPlayedStoppedAndHungUp() throws InterruptedException {
        call.MakeCall();
        event("ringing");
        // Ringing alone does not leave Outdialing.
        assertEquals("Outdialing", call.GetCallState());

        event("connected");
        assertEquals("ConnectedPlaying", call.GetCallState());

        // StopPlay only sends the stop; the state changes when end_play arrives.
        call.StopPlay();
        assertEquals("ConnectedPlaying", call.GetCallState());

        // After end_play the call hangs itself up, so four requests are expected: outdial POST,
        // play PUT, stop PUT and hangup DELETE.
        event("end_play");
        assertEquals("Idle", call.GetCallState());
        String callUrl = "/default/calls/" + call.GetResourceId();
        assertEquals(List.of("POST /default/calls", "PUT " + callUrl, "PUT " + callUrl, "DELETE " + callUrl), xms.requests());
        // The stop body must carry the transaction ID that the play response gave.
        assertTrue(xms.printed.stream().anyMatch(line -> line.contains("<stop transaction_id=\"" + call.GetTransactionId() + "\"/>")));
    }

    @Test
    public void farEndHangupEndsTheCallWhileDialingAndConnected() {
        for (State state : List.of(OutdialingState.GetInstance(), ConnectedIdleState.GetInstance(), ConnectedPlayingState.GetInstance())) {
            // setState jumps to a state directly, without any request to XMS.
            call.stateContext.setState(state);
            event("hangup");
            // The state name is used as the assertion message, so a failure shows which state did
            // not end the call.
            assertEquals(state.GetStateName(), "Idle", call.GetCallState());
        }
    }

    @Test
    public void refusedCommandsAndEventsLeaveTheState() {
        // Idle refuses PlayFile and ignores connected, and the other states below likewise ignore
        // a command and an event that they do not handle.
        call.PlayFile("file://clip");
        event("connected");
        assertEquals("Idle", call.GetCallState());

        call.stateContext.setState(OutdialingState.GetInstance());
        call.Hangup();
        event("end_play");
        assertEquals("Outdialing", call.GetCallState());

        call.stateContext.setState(ConnectedIdleState.GetInstance());
        call.StopPlay();
        event("ringing");
        assertEquals("ConnectedIdle", call.GetCallState());

        call.stateContext.setState(ConnectedPlayingState.GetInstance());
        call.PlayFile("file://clip");
        event("connected");
        assertEquals("ConnectedPlaying", call.GetCallState());
    }

    @Test
    public void validEventsAreTheOnesTheStatesHandle() {
        Event event = new Event("hangup", "call", "call1");
        assertTrue(event.IsValidEvent("end_play"));
        assertFalse(event.IsValidEvent("dtmf"));
    }
}
