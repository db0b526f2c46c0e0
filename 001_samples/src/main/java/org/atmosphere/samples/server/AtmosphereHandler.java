package org.atmosphere.samples.server;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.atmosphere.gwt.server.AtmosphereGwtHandler;
import org.atmosphere.gwt.server.GwtAtmosphereResource;
import org.atmosphere.samples.appstatemachine.Call;
import org.atmosphere.samples.client.AtmosphereMessage;

/**
 * Atmosphere GWT handler of the page: places the call that the page posts and pushes each of its
 * steps back to the page.
 */
public class AtmosphereHandler extends AtmosphereGwtHandler {

    private GwtAtmosphereResource pageResource;

    /**
     * The page posts the XMS address and the destination SIP URL, in that order.
     */
    @Override
    public void doPost(HttpServletRequest postRequest, HttpServletResponse postResponse,
            List<?> messages, GwtAtmosphereResource cometResource) {
        // Each post gets a handler of its own, which pushes the steps of its call to the posting page alone
        AtmosphereHandler pageHandler = new AtmosphereHandler();
        pageHandler.pageResource = cometResource;
        String xmsIpAddress = messages.get(0).toString();
        String destSipUrl = messages.get(1).toString();
        execute(() -> {
            try {
                pageHandler.PlaceCall(xmsIpAddress, destSipUrl);
            } catch (InterruptedException e) {
                logger.error("Call interrupted", e);
            }
        });
    }

    private void PlaceCall(String xmsIpAddress, String destSipUrl) throws InterruptedException {
        XmsEventHandler xmsEventHandler = new XmsEventHandler(xmsIpAddress);
        if (!xmsEventHandler.ConnectXMSEventHandler(xmsIpAddress)) {
            PostMessageToClient("Done on AtmosphereHandler - No XMS event handler");
            return;
        }
        xmsEventHandler.start();
        // Give the event handler a chance to get started
        Thread.sleep(1000);

        Call call = new Call(xmsIpAddress, "sip:4321@" + xmsIpAddress, destSipUrl, this);
        xmsEventHandler.SetCallToHandle(call);
        call.MakeCall();
        while (!call.GetCallState().equals("Idle") && xmsEventHandler.isConnected()) {
            Thread.sleep(1000);
        }
        new XmsStopEvhandlerCommand(xmsIpAddress, xmsEventHandler.GetEventHandlerResourceId()).SendCommand();
    }

    public void PostMessageToClient(String msgToPost) {
        pageResource.post(new AtmosphereMessage(msgToPost));
    }
}
