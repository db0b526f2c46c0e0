/*
 * Stops an XMS event handler by sending an HTTP DELETE for its resource on port 81;
 * AtmosphereHandler sends it once the call is idle or the handler has disconnected.
 */
package org.atmosphere.samples.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmsStopEvhandlerCommand
{
    private static Logger logger = LoggerFactory.getLogger(XmsStopEvhandlerCommand.class.getName());

	private String serverAddr;
	private String eventHandlerResourceId;
	
	public XmsStopEvhandlerCommand(String serverAddr, String eventHandlerResourceId)
	{
		this.serverAddr = serverAddr;
		this.eventHandlerResourceId = eventHandlerResourceId;
	}
	
	public void SendCommand()
	{
		logger.trace("Trace - XmsStopEvhandlerCommand.SendCommand");
		XmsHttp.SendDeleteRequest("http://" + serverAddr + ":81/default/eventhandlers/" + eventHandlerResourceId);
	}
}
