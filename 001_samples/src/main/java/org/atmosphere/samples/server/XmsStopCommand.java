/*
 * Stops a media operation on an XMS call by PUTing a stop call_action that names its transaction
 * id, such as the one XmsPlayCommand returns. The reply's status is logged and nothing is returned
 * to the caller. URL and I/O failures surface as IllegalArgumentException.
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

public class XmsStopCommand
{
    private static Logger logger = LoggerFactory.getLogger(XmsStopCommand.class.getName());

	private String callResourceId;
	private String transactionId;
	private String serverAddr;
	
	public XmsStopCommand(String serverAddr, String callResourceId, String transactionId)
	{
		this.serverAddr = serverAddr;
		this.callResourceId = callResourceId;
		this.transactionId = transactionId;
	}
	
	public void SendCommand()
	{
		logger.trace("Trace - XmsStopCommand.SendCommand");
		String uri = "http://" + serverAddr + ":81/default/calls/" + callResourceId + "?appid=app";
		
		int responseCode = -1;
		String responseMessage = null;
		
		// The transaction id is spliced in unescaped; a null id becomes the literal text null, so
		// XMS receives transaction_id='null'.
		String stopCommand =
		    "<web_service version=\"1.0\"><call>\n" +
		    "   <call_action>\n" +
		    "\t\t<stop transaction_id=\"" + transactionId + "\"/>" +
			"   </call_action>\n" +
		    "</call></web_service>\n";
		
		logger.debug("XML stop command = " + stopCommand);
		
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
			// writeBytes keeps only each char's low byte; the command stays ASCII as long as the
			// address and ids are ASCII.
			ostream.writeBytes(stopCommand);
			ostream.flush();
			ostream.close();
			
			responseCode = uc.getResponseCode();
			responseMessage = uc.getResponseMessage();
			logger.debug("Response is " + responseCode + " - " + responseMessage);
			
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
	}
}
