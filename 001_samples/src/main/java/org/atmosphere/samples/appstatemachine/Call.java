package org.atmosphere.samples.appstatemachine;

import org.atmosphere.samples.server.AtmosphereHandler;

/**
 * Implements the core call state machine. Call class brokers receipt of events, executing commands
 * on objects, and invoking APIs on application servers.
 */
public class Call
{

	/**
	 * One Command is reused for every request on this call, so fields a request does not set keep
	 * the values from earlier requests.
	 */
	Command commandToExec = new Command();
	/**
	 * Constructor
	 * @param xmsIpAddress
	 * @param srcSipUrl
	 * @param destSipUrl
	 * @param serviceHandler
	 */
	public Call(String xmsIpAddress, String srcSipUrl, String destSipUrl,
			Object serviceHandler)
	{
		// Field initializers, including commandToExec and stateContext, run right after this call,
		// before the assignments below.
		super();
		this.xmsIpAddress = xmsIpAddress;
		this.srcSipUrl = srcSipUrl;
		this.destSipUrl = destSipUrl;
		this.serviceHandler = serviceHandler;
	}
	/**
	 * The state machine instance
	 */
	StateContext stateContext = new StateContext(this);

	/**
	 * The call resource ID
	 */
	private String resourceId;
	private String transactionId;
	private String xmsIpAddress;
	private String destSipUrl;
	private String srcSipUrl;
	private Object  serviceHandler;
	

	public String GetXmsIpAddress()
	{
		return xmsIpAddress;
	}
	
	public String GetDestSipUrl()
	{
		return destSipUrl;
	}

	public String GetSrcSipUrl()
	{
		return srcSipUrl;
	}

	public void SetResourceId(String id)
	{
		this.resourceId = id;
	}

	public String GetResourceId()
	{
		return this.resourceId;
	}

	public void SetTransactionId(String id)
	{
		this.transactionId = id;
	}

	public String GetTransactionId()
	{
		return this.transactionId;
	}
	/**
	 * Gets the current state
	 * @return name of the current state
	 */
	public String GetCallState()
	{
		return this.stateContext.getState();
	}

	public Object GetServiceHandler()
	{
		return serviceHandler;
	}

	public void RelayCommandToClient(String command) {
	
		// Only a handler whose class simple name is exactly "AtmosphereHandler" gets a client
		// message; any other handler is skipped silently. A null service handler throws here.
		if (GetServiceHandler().getClass().getSimpleName().matches("AtmosphereHandler"))
		{
			
	
			String msgToPost = "";
			// With no regex metacharacters, matches() acts as a case-sensitive whole-string
			// equality test.
			if (command.matches("MakeCall")) {
				msgToPost = "Outbound call has been placed";
			} else if (command.matches("PlayFile")) {
				msgToPost = "Playing a video clip";
			} else if (command.matches("Hangup")){
				msgToPost = "Hanging up call";
			}
			else if (command.matches("StopPlay")){
				msgToPost = "Stopping file play";
			}
			else {
				msgToPost = "Unknown command received";
			}

			((AtmosphereHandler)GetServiceHandler()).PostMessageToClient(msgToPost);
		}

	}

	/**
	 * Issues the command to make a call
	 */
	public void MakeCall()
	{
		this.commandToExec.sipSourceUri = this.srcSipUrl;
		this.commandToExec.sipDestinationUri = this.destSipUrl;
		this.commandToExec.commandName = "MakeCall";
		
		// The client is told before the state machine runs the command, so it sees the message
		// even when the current state rejects the command.
		this.RelayCommandToClient(this.commandToExec.commandName);
		this.stateContext.ExecuteCommand(commandToExec);
	}

	/**
	 * Issues the command to play a file
	 * @param fileName
	 */
	public void PlayFile(String fileName)
	{
		// The playing state reads the resource ID from this Call, not from the command.
		this.commandToExec.playFileName = fileName;
		this.commandToExec.callResourceId = this.resourceId;
		this.commandToExec.commandName = "PlayFile";
		this.RelayCommandToClient(this.commandToExec.commandName);
		this.stateContext.ExecuteCommand(commandToExec);
	}

	/**
	 * Stops playing the file
	 */
	public void StopPlay()
	{
		this.commandToExec.callResourceId = this.resourceId;
		// Requires the transaction ID that was stored when play was started.
		this.commandToExec.transactionId = this.transactionId;
		this.commandToExec.commandName = "StopPlay";
		this.RelayCommandToClient(this.commandToExec.commandName);
		this.stateContext.ExecuteCommand(commandToExec);
	}

	/**
	 * Hangup request
	 */
	public void Hangup()
	{
		this.commandToExec.commandName = "Hangup";
		this.commandToExec.callResourceId = this.resourceId;
		this.RelayCommandToClient(this.commandToExec.commandName);
		this.stateContext.ExecuteCommand(commandToExec);
	}

	/**
	 * Event handler
	 * @param event
	 */
	public void HandleEvent(Event event)
	{
		this.stateContext.HandleEvent(event);
	}
}
