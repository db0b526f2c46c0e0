/*
 * Hangs up one XMS call by sending an HTTP DELETE for that call's resource on port 81 of the given
 * server.
 */
package org.atmosphere.samples.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmsHangupCommand
{
    private static Logger logger = LoggerFactory.getLogger(XmsHangupCommand.class.getName());

	private String serverAddr;
	private String callResourceId;
	
	public XmsHangupCommand(String serverAddr, String callResourceId)
	{
		this.serverAddr = serverAddr;
		this.callResourceId = callResourceId;
	}
	
	public void SendCommand()
	{
		logger.trace("Trace - XmsHangupCommand.SendCommand");
		XmsHttp.SendDeleteRequest("http://" + serverAddr + ":81/default/calls/" + callResourceId);
	}
}
