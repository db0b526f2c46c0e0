/*
 * Places an outbound XMS call. It POSTs a web_service XML body that names the SIP destination and
 * source to the calls collection on port 81. It then takes the new call's resource ID from the
 * identifier in the response.
 */
package org.atmosphere.samples.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmsOutdialCommand
{
    private static Logger logger = LoggerFactory.getLogger(XmsOutdialCommand.class.getName());

	private String serverAddr;
	private String sipSourceUri;
	private String sipDestinationUri;
	
	public XmsOutdialCommand(String serverAddr, String sipSourceUri, String sipDestinationUri)
	{
		this.serverAddr = serverAddr;
		this.sipSourceUri = sipSourceUri;
		this.sipDestinationUri = sipDestinationUri;
	}
	
	/**
	 * Places the outbound call.
	 * @return the resource ID of the new call
	 */
	public String SendCommand()
	{
		logger.trace("Trace - XmsOutdialCommand.SendCommand");
		String uri = "http://" + serverAddr + ":81/default/calls";
		
		String outdialCommand =
		    "<web_service version=\"1.0\">" +
		    "<call destination_uri=\"" + sipDestinationUri + "\" source_uri=\"" + sipSourceUri + "\"/>" +
		    "</web_service>\n";
		
		logger.debug("XML outdial command = " + outdialCommand);
		
		HttpURLConnection uc = XmsHttp.SendHTTPRequest(uri, "POST");
		try 
		{
			// Writing and closing the body completes the request; the response code is read only
			// after that.
			DataOutputStream ostream = new DataOutputStream(uc.getOutputStream());
			ostream.writeBytes(outdialCommand);
			ostream.close();
			logger.debug("Response is " + uc.getResponseCode() + " - " + uc.getResponseMessage());
			
			// Decoded with the platform charset; getComponentResource returns the identifier
			// attribute of the element inside web_service.
			String messageBody = new String(uc.getInputStream().readAllBytes());
			uc.disconnect();
			return XmsHttp.getComponentResource(messageBody);
		} 
		catch (IOException e) 
		{
			// HttpURLConnection throws IOException on error statuses as well, so a refused outdial
			// also reaches callers as this unchecked exception.
			throw new java.lang.IllegalArgumentException(e.getMessage(), e);
		}
	}
}
