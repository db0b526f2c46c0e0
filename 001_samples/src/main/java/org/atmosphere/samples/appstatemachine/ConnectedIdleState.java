package org.atmosphere.samples.appstatemachine;

import org.atmosphere.samples.server.XmsPlayCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the state machine state: ConnectedIdle
 * Implemented as a singleton.
 */
class ConnectedIdleState implements State
{
	/**
	 * State Name.
	 * The verb is an action or gerund used as an adjective
	 */
	static final String stateName = "ConnectedIdle";

	/**
	 * The logger
	 */
	private static Logger logger = LoggerFactory.getLogger(ConnectedIdleState.class.getName());

	/**
	 * The state object holds no per-call data, so one instance is shared by every call. All call
	 * data is kept in Call and StateContext.
	 */
	private static final ConnectedIdleState instance = new ConnectedIdleState();

	/**
	 * 
	 * @return instance of ConnectedIdleState.
	 */
	public static ConnectedIdleState GetInstance()
	{
		return instance;
	}

	/**
	 * @return name of current state
	 */
	@Override
	public String GetStateName()
	{
		return ConnectedIdleState.stateName;
	}

	/**
	 * Run the command given current state ConnectedIdle.
	 * 
	 * @param stateContext
	 *            state
	 * @param commandToExec command to execute
	 */
	@Override
	public void ExecuteCommand(StateContext stateContext, Command commandToExec)
	{
		// A null commandName throws here. Every command other than PlayFile is logged and ignored.
		if (commandToExec.commandName.matches("PlayFile")) {
			// transition to ConnectedPlaying state
			State nextState = ConnectedPlayingState.GetInstance();
			logger.debug("State Transition: " + this.GetStateName() + " ==> " + nextState.GetStateName() + " Class = " + this.toString());
			// The state changes before the play request is sent, so the call is already in
			// ConnectedPlaying when the request goes out.
			stateContext.setState(nextState);
		
			logger.debug("Executing Command: " + commandToExec.commandName + " " + commandToExec.playFileName + " in State: " + ConnectedIdleState.stateName);
			
			String callResourceId = stateContext.GetMyCall().GetResourceId();
			
			XmsPlayCommand xmsPlayCommand = new XmsPlayCommand(
					stateContext.GetMyCall().GetXmsIpAddress(), callResourceId, commandToExec.playFileName);

			// StopPlay needs this transaction ID later, so it is stored on the Call.
			String transactionId = xmsPlayCommand.SendCommand();
			stateContext.GetMyCall().SetTransactionId(transactionId);
			
		} else {
			logger.error("Command: " + commandToExec.commandName	+ " is invalid in State: " + ConnectedIdleState.stateName);
		}

	}

	/**
	 * Handling the event given current state ConnectedIdle.
	 * 
	 * @param stateContext
	 *            state
	 * @param eventToHandle event to handle
	 */

	@Override
	public void HandleEvent(StateContext stateContext, Event eventToHandle)
	{
		logger.debug("Handling event: " + eventToHandle.GetEventType() + " in State: " + ConnectedIdleState.stateName);

		// we can handle caller hangup
		if (eventToHandle.GetEventType().equals("hangup")) {

			// transition to Idle state
			State nextState = IdleState.GetInstance();
			logger.debug("State Transition: " + this.GetStateName() + " ==> " + nextState.GetStateName());
			stateContext.setState(nextState);
		
			
		} else { //invalid event 
			logger.error("Event: " + eventToHandle.GetEventType()
						+ " is invalid in State: " + ConnectedIdleState.stateName);
		}

	}// HandleEvent

}// class
