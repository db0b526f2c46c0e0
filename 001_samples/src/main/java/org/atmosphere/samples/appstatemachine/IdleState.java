package org.atmosphere.samples.appstatemachine;

import org.atmosphere.samples.server.XmsHangupCommand;
import org.atmosphere.samples.server.XmsOutdialCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the state machine state: IdleState
 * Implemented as a singleton.
 */
class IdleState implements State
{
	/**
	 * State Name.
	 * The verb is an action or gerund used as an adjective
	 */
	static final String stateName = "Idle";

	/**
	 * The logger
	 */
	final Logger logger = LoggerFactory.getLogger(IdleState.class.getName());

	/**
	 * The state object holds no per-call data, so one instance is shared by every call.
	 */
	private static final IdleState instance = new IdleState();

	/**
	 * 
	 * @return instance of IdleState.
	 */
	public static IdleState GetInstance()
	{
		return instance;
	}

	/**
	 * @return name of current state
	 */
	@Override
	public String GetStateName()
	{
		return IdleState.stateName;
	}

	/**
	 * Run the command given current state Idle.
	 * 
	 * @param stateContext
	 *            state
	 * @param commandToExec command to execute
	 */
	@Override
	public void ExecuteCommand(StateContext stateContext, Command commandToExec)
	{
		logger.debug("Executing Command: " + commandToExec.commandName + " " + commandToExec.sipDestinationUri + " in State: " + IdleState.stateName);

		// The state changes to Outdialing before the outdial request is sent. The returned call
		// resource ID is stored for all later commands on this call.
		if (commandToExec.commandName.matches("MakeCall")) {
			
			// Execute the API to XMS Server
		
			State nextState = OutdialingState.GetInstance();
			logger.debug("State Transition: " + this.GetStateName() + " ==> " + nextState.GetStateName());
			stateContext.setState(nextState);

			XmsOutdialCommand xmsOutdialCommand = new XmsOutdialCommand(
					stateContext.GetMyCall().GetXmsIpAddress(), commandToExec.sipSourceUri,
					commandToExec.sipDestinationUri);
			// Get the callResourceId returned

			String callResourceId = xmsOutdialCommand.SendCommand();
			stateContext.GetMyCall().SetResourceId(callResourceId);
			
		} else if (commandToExec.commandName.matches("Hangup") ){
			// Send the call resource ID
			String callResourceId = stateContext.GetMyCall().GetResourceId();

			XmsHangupCommand xmsHangupCommand = new XmsHangupCommand(stateContext
					.GetMyCall().GetXmsIpAddress(), callResourceId);

			// send the hangup request
			xmsHangupCommand.SendCommand();	
			
			} else {
			logger.error("Command: " + commandToExec.commandName	+ " is invalid in State: " + IdleState.stateName);
		}

	}

	/**
	 * Handling the event given current state Idle.
	 * 
	 * @param stateContext
	 *            state
	 * @param eventToHandle
	 *            event to handle
	 * @return nothing
	 */

	@Override
	public void HandleEvent(StateContext stateContext, Event eventToHandle) {
		// No event moves the call out of Idle; only the MakeCall command does.
		logger.debug("Handling event: " + eventToHandle.GetEventType() + " in State: " + IdleState.stateName);
	
			// no event is valid in this state
			logger.error("Event: " + eventToHandle.GetEventType()
					+ " is invalid in State: " + IdleState.stateName);

	}// HandleEvent

}// class
