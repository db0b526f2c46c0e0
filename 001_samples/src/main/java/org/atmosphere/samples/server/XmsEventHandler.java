/*
 * Keeps a subscription to XMS events for one call and feeds each event to the browser and to the
 * call's state machine. ConnectXMSEventHandler must succeed first: its POST registers for all
 * events, records the handler's resource id and sets the connected flag. The thread's loop then
 * reads that resource with a GET and splits the response into length-prefixed XML events. Each
 * event becomes a readable message for an AtmosphereHandler and an Event for the Call. The
 * connected flag is also polled by the servlet thread, which stops waiting once monitoring ends.
 */
package org.atmosphere.samples.server;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.atmosphere.samples.appstatemachine.Call;
import org.atmosphere.samples.appstatemachine.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmsEventHandler extends Thread {
    
	/**
	 * Set only when the subscribe POST returns 201; cleared by any read failure and when run ends.
	 * It keeps the event loop going and is what the servlet polls.
	 */
	private Boolean isConnected = false;
	private String serverAddr = null;
	/**
	 * The identifier attribute from the subscribe response; null until ConnectXMSEventHandler
	 * succeeds. MonitorEvents builds its URL from it, and the servlet passes it to the stop
	 * command.
	 */
	private String eventHandlerResourceId = null;
	private Call callToHandle;
	private static Logger logger = LoggerFactory.getLogger(XmsEventHandler.class.getName());
	
	public XmsEventHandler(String serverAddr) {
		this.serverAddr = serverAddr;
	}
	
	public Boolean isConnected(){
		return isConnected;
	}
	
	public void setEvhandlerDisconnected() {
		isConnected = false;
	}
	
	public String GetEventHandlerResourceId() {
		return eventHandlerResourceId;
	}
	
    public void SetCallToHandle(Call callToHandle) {
    	this.callToHandle = callToHandle;
    }
    
    public void run() {
		try {
			MonitorEvents();
		} finally {
			// However monitoring ends, no more events reach the call
			setEvhandlerDisconnected();
		}
		logger.debug("Exiting Event Monitoring Thread");
    }
    
    /**
     * The patterns use no regex syntax, so each test is an exact match on the event type. Only
     * hangup shows additionalData: a hangup with reason 'name : value' yields 'Hangup from far end
     * has been received - name : value'.
     */
    public void RelayEventToClient(String event, String additionalData){
    	String msgToPost;
    	
    	if (event.matches("ringing"))
    	{
    		msgToPost = "Call is ringing...";
    	}
    	else if (event.matches("connected"))
    	{
    		msgToPost = "Call has been answered";
    	}
    	else if (event.matches("end_play"))
    	{
    		msgToPost = "Video clip has been played";
    	}
    	else if (event.matches("hangup"))
    	{
    		msgToPost = "Hangup from far end has been received - " + additionalData;
    	}
    	else
    	{
    		msgToPost = "Unknown event received from XMS";
    	}

    	RelayMsgToClient(msgToPost);
    }
    
    public void RelayMsgToClient(String msgToPost) {
    	
    	// Matches the handler's simple class name exactly, so only a class named AtmosphereHandler
    	// gets the message; for any other handler the message is dropped without a log line.
    	if (callToHandle.GetServiceHandler().getClass().getSimpleName().matches("AtmosphereHandler")) {
    		logger.debug("Sending message " + msgToPost + " back to client");
    		((AtmosphereHandler)callToHandle.GetServiceHandler()).PostMessageToClient(msgToPost);
    	}
    }
    
	public boolean ConnectXMSEventHandler(String serverAddr) {
		logger.trace("Trace - XmsEventHandler.ConnectXMSEventHandler");
		String uri = "http://" + serverAddr + ":81/default/eventhandlers?appid=app";
		logger.debug("Connecting to: " + uri);
		
		int responseCode = -1;
		String responseMessage = null;
		String messageBody = null;
		// Subscribes to every event type for every resource; the loop below does not filter by
		// call, so all of them reach the same Call.
		String eventHandlerSubscribeReq = "<web_service version=\"1.0\"><eventhandler><eventsubscribe action=\"add\" type=\"any\" resource_id=\"any\" resource_type=\"any\"/></eventhandler></web_service>";

		try {
			URL u = new URL(uri);
			HttpURLConnection uc = (HttpURLConnection) u.openConnection();
			uc.setRequestMethod("POST");
			
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setRequestProperty("Accept", "application/xml");
			uc.setRequestProperty("Content-Type", "application/xml");
			uc.connect();
			
			// Write the Event Handler message
			DataOutputStream ostream = new DataOutputStream(uc.getOutputStream());
			ostream.writeBytes(eventHandlerSubscribeReq);
			ostream.flush();
			ostream.close();
			
			responseCode = uc.getResponseCode();
			responseMessage = uc.getResponseMessage();
			logger.debug("XmsEventHandler.ConnectXMSEventHandler Response from XMS connect: " + responseCode + " - " + responseMessage);

			// Only 201 Created counts as a subscription; any other status returns false with
			// isConnected left false, and the servlet then answers without placing a call.
			if (responseCode == 201){
				isConnected = true;
				
				//Read the response data
				BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
				StringBuilder stringBuilder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append('\n');
				}
				messageBody = stringBuilder.toString();
				uc.disconnect();
				
				// Get the event handler resource id
				eventHandlerResourceId = XmsHttp.getComponentResource(messageBody);
				return true;
			}
			else {
				return false;
			}

		} catch (MalformedURLException e) {
			logger.error("Error connecting to XMS - malformed URL");
		} catch (IOException e) {
			logger.error("Error connecting to XMS - IO exception");
		}
		
		return false;
	}
	
	/**
	 * Reads the stream as frames: one discarded line, a line giving the payload size in hex, then
	 * that many bytes of XML. For a size line '1f', chunkSize is 31 and exactly 31 chars are read.
	 * A size of 0 ends monitoring normally. A size line that is not hex throws
	 * NumberFormatException, which leaves through run, whose finally still clears the connected
	 * flag.
	 */
	public void MonitorEvents(){
		int responseCode = -1;
		String responseMessage = null;
		logger.trace("Trace - XmsEventHandler.MonitorEvents");
		Document xmlDoc = null;
		
		// Construct the XMS request
		String uri = "http://" + serverAddr + ":81/default/eventhandlers/" + eventHandlerResourceId;
				
		HttpURLConnection connection = XmsHttp.SendHTTPRequest(uri, "GET");
		if (connection == null)
		{
			return; // run() marks the handler disconnected
		}
		String response = null;
		
		BufferedReader reader = null;
		String eventType = ""; 
	    String resourceId = "";
	    String resourceType = "";
		
		try
		{
			// Status and message are read only for the log; a failure leaves -1 or null, and the
			// body is still attempted.
			responseCode = connection.getResponseCode();
		}
		catch (IOException ex)
		{
			logger.error("connecton.getResponseCode", ex);
		}

		try
		{
			responseMessage = connection.getResponseMessage();
		}
		catch (IOException ex)
		{
			logger.error("connecton.getResponseMessage", ex);
		}

        logger.debug("Response is " + responseCode + " - " + responseMessage);
        
        try
        {
        	// One char a byte, as the chunk sizes count bytes; each event is decoded as UTF-8 below
        	reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
        }
        catch (IOException ex)
        {
			logger.error("Creating BufferedReader", ex);
			// Clearing the flag skips the loop, which would otherwise use the null reader.
			setEvhandlerDisconnected();
        }
        
        int chunkSize = 1;
        logger.debug("Entering main event loop");
        while (isConnected) 
        {
			StringBuilder stringBuilder = new StringBuilder();
			
			try
			{
				reader.readLine(); // Skipped line
				String line = reader.readLine(); // Chunk size in hex
				// End of stream before a size line is handled like a lost connection.
				if (line == null)
				{
					throw new EOFException("Event stream closed by XMS");
				}
				
				chunkSize = Integer.parseInt(line, 16);
				
				if (chunkSize==0)
				{
					logger.debug("Nothing read - break out of event loop");
			        return;
				}
				char[] buf = new char[chunkSize];
				// A chunk may arrive in several reads
				for (int read = 0, count; read < chunkSize; read += count)
				{
					count = reader.read(buf, read, chunkSize - read);
					if (count < 0)
					{
						throw new EOFException("Event stream closed by XMS");
					}
				}
				// Each char holds one byte, so re-encoding as ISO-8859-1 restores the bytes
				// exactly, and decoding them as UTF-8 rebuilds multi-byte characters: bytes C3 A9,
				// read as two chars, become é.
				stringBuilder.append(new String(new String(buf).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).append('\n');
			}
			catch (IOException ex)
			{
				logger.error("Lost connection to XMS server.", ex);
				// The builder is still empty, so ConvertStringToXML returns null, one unparsable
				// event is logged, and the cleared flag then ends the loop.
				setEvhandlerDisconnected();
			}
	       
	        response = stringBuilder.toString();
	        
	        logger.debug("==============[EVENT RECEIVED]=================");
	        logger.debug(response);
	        
	        // Got the response - try to parse it
	        xmlDoc = XmsHttp.ConvertStringToXML(response);
	        if (xmlDoc != null){

	            Node rootNode = XmsHttp.retrieveFirstNode(xmlDoc);
	            
	            if (rootNode != null){
	                NamedNodeMap componentAttributes = rootNode.getAttributes();
	                	// These variables live outside the loop, so an attribute missing from this
	                	// event keeps the value from the previous event.
	                	if (componentAttributes.getNamedItem("type") != null)
	                	{
	                		eventType = componentAttributes.getNamedItem("type").getNodeValue();
	                	}
	                	
	                	if (componentAttributes.getNamedItem("resource_id") != null)
	                	{
	                		resourceId = componentAttributes.getNamedItem("resource_id").getNodeValue();
	                	}
	                	if (componentAttributes.getNamedItem("resource_type") != null)
	                	{
	                		resourceType = componentAttributes.getNamedItem("resource_type").getNodeValue();
	                	}
	                	logger.debug("Event Type = " + eventType + " | Resource Type = " + resourceType + " | Resource ID = " + resourceId);
	                	
	                	// Only these two types get a reason; getReason parses the whole response
	                	// again and returns 'name : value' from the first event_data child, or
	                	// null.
	                	if (eventType.matches("hangup") || eventType.matches("end_play"))
	                	{
	                		// Parse up the response in order to get the 'reason', which contains the hangup code
	                		String reason = XmsHttp.getReason(response);
	                		logger.debug("Additional Info: " + reason);
	                		RelayEventToClient(eventType, reason);
	                	}
	                	else
	                	{
	                		// Otherwise, just send the event type back to the client
	                		RelayEventToClient(eventType, null);
	                	}
	                	
                    	//
	                	// Send the event to the statemachine
	                	//	
	                	Event event = new Event(eventType, resourceType, resourceId);
	                	// Every parsed event, whatever its type, reaches the state machine after
	                	// its client message has been posted.
	                	callToHandle.HandleEvent(event);
	            }
	            else {
	            	logger.error("Unparsable Event from XMS received. (XmsHttp.retrieveFirstNode)");
	            }
	        }
	        else{
	        	logger.error("Unparsable Event from XMS received. (XmsHttp.ConvertStringToXML)");
	        }
		}
	}
}
