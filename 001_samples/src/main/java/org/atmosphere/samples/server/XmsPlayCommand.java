/*
 * Starts playback of one media file on an XMS call by PUTing a play call_action to the call's
 * resource. A 200 reply is parsed for the play's transaction id, which is what XmsStopCommand
 * takes to stop the same play; any other status gives null. URL and I/O failures surface as
 * IllegalArgumentException.
 */
package org.atmosphere.samples.server;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmsPlayCommand
{
    private static Logger logger = LoggerFactory.getLogger(XmsPlayCommand.class.getName());

	private String callResourceId;
	private String fileName;
	private String serverAddr;
	
	public XmsPlayCommand(String serverAddr, String callResourceId, String fileName)
	{
		this.serverAddr = serverAddr;
		this.callResourceId = callResourceId;
		this.fileName = fileName;
	}
	
	public String SendCommand()
	{
		logger.trace("Trace - XmsPlayCommand.SendCommand");
		String uri = "http://" + serverAddr + ":81/default/calls/" + callResourceId + "?appid=app";
		
		int responseCode = -1;
		String responseMessage = null;
		String messageBody = null;
		String transactionId = null;
		
		// fileName goes into the location attribute verbatim, so it must not contain a double
		// quote, an ampersand or a less-than sign.
		String playCommand =
		    "<web_service version=\"1.0\"><call>\n" +
		    "   <call_action>\n" +
		    "      <play offset=\"0s\" repeat=\"0\" delay=\"1s\" terminate_digits=\"#\" max_time=\"60s\" skip_interval=\"1s\">\n" +
		    "         <play_source location=\"" + fileName + "\"/>\n" +
		    "         <dvr_setting forward_key=\"1\" backward_key=\"2\" pause_key=\"3\" resume_key=\"4\" restart_key=\"5\"/>\n" +
			"      </play>\n" +
			"   </call_action>\n" +
		    "</call></web_service>\n";
		
		logger.debug("XML play command = " + playCommand);
		
		try 
		{
			URL u = new URL(uri);
			HttpURLConnection uc = (HttpURLConnection) u.openConnection();
			uc.setRequestMethod("PUT");

			// Send the PUT request to XMS
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setRequestProperty("Accept", "application/xml");
			uc.setRequestProperty("Content-Type", "application/xml");
			uc.connect();
			
			// Write the message
			DataOutputStream ostream = new DataOutputStream(uc.getOutputStream());
			// writeBytes keeps only the low byte of each char, so fileName is sent as single
			// bytes: ASCII names pass unchanged.
			ostream.writeBytes(playCommand);
			ostream.flush();
			ostream.close();
			
			responseCode = uc.getResponseCode();
			responseMessage = uc.getResponseMessage();
			logger.debug("Response is " + responseCode + " - " + responseMessage);
			
			// Only 200 leads to a transaction id; the body is read line by line and handed to
			// getFeatureTransactionId.
			if (responseCode == 200)
			{
			   //Read the response data
			   BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			   StringBuilder stringBuilder = new StringBuilder();
			   String line = null;
			   while ((line = reader.readLine()) != null)
			   {
				   stringBuilder.append(line).append('\n');
			   }
			   
			   messageBody = stringBuilder.toString();
			   transactionId = XmsHttp.getFeatureTransactionId(messageBody);
			}
			uc.disconnect();
			
		} 
		catch (MalformedURLException e) 
		{
			// Both failures become the unchecked IllegalArgumentException, so callers need no
			// throws clause.
			throw new java.lang.IllegalArgumentException(e.getMessage(), e);
		} 
		catch (IOException e) 
		{
			throw new java.lang.IllegalArgumentException(e.getMessage(), e);
		}
		
		return transactionId;
	}
}
