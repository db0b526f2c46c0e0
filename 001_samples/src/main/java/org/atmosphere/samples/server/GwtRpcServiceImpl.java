/*
 * Serves the GWTDemo RPC by running one outbound call inside the request. It subscribes an
 * XmsEventHandler to XMS and starts its thread. It then hands the handler a new Call built from a
 * fixed source SIP URL and dials. The request then blocks until the call is Idle or the handler
 * disconnects, and stops the XMS event handler before replying. The newest Call is also exposed
 * statically through GetOutboundCall.
 */
package org.atmosphere.samples.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import org.atmosphere.samples.appstatemachine.Call;
import org.atmosphere.samples.client.GwtRpcService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GwtRpcServiceImpl extends RemoteServiceServlet implements GwtRpcService {

	private static Logger logger = LoggerFactory.getLogger(GwtRpcServiceImpl.class.getName());
    /**
     * Static, so each request overwrites it and every caller of GetOutboundCall sees the latest
     * call, whichever request created it.
     */
    private static Call outboundCall;
    
    public static Call GetOutboundCall() {
    	return outboundCall;
    }
    
    public String gwtRpcServer(String xmsIpAddress, String destSipUrl) throws IllegalArgumentException {
    	logger.trace("Trace - GwtRpcServiceImpl.GwtRpcService");
    	
        XmsEventHandler xmsEventHandler = new XmsEventHandler(xmsIpAddress);
        
        if (xmsEventHandler.ConnectXMSEventHandler(xmsIpAddress))
        {
        	// Start event handler
            xmsEventHandler.start();
            logger.debug("Event handler connected and monitoring events");
            
            // Give the event handler a chance to get started
            try{Thread.sleep(1000);} catch (InterruptedException e){logger.error("Sleep interrupted");e.printStackTrace();}
            
        	// Start call
            logger.debug("About to make outbound call");
            String srcSipUrl = "sip:4321@" + xmsIpAddress;
            Call outboundCall = new Call(xmsIpAddress, srcSipUrl, destSipUrl, this);
            GwtRpcServiceImpl.outboundCall = outboundCall;
            // Must come before MakeCall: the handler thread dereferences this Call for every event
            // it parses and for every message it relays.
            xmsEventHandler.SetCallToHandle(outboundCall);
            outboundCall.MakeCall();
            
            // Wait for the call to end, or for the connection to XMS to be lost, before we send a response
            logger.debug("Entering polling loop");
            // Sleeps before each check, so the reply follows the call going Idle by up to a
            // second; while the call is not Idle and the handler stays connected, the request
            // stays open.
            do
            {
                try{Thread.sleep(1000);} catch (InterruptedException e){logger.error("Sleep interrupted");e.printStackTrace();}
                logger.debug("In polling loop for exiting service");
            }while (!outboundCall.GetCallState().equals("Idle") && xmsEventHandler.isConnected());
            
            // Stop the event handler before returning
            XmsStopEvhandlerCommand stopCmd = new XmsStopEvhandlerCommand(xmsIpAddress, xmsEventHandler.GetEventHandlerResourceId());
            stopCmd.SendCommand();

            return "Done with GWT RPC call";
        }
        else
        {
        	logger.error("Cannot connect to XMS event handler");
            return "Done on GwtRpcServiceImpl - No XMS event handler";
        }
    }
}
