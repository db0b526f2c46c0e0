package org.atmosphere.samples.appstatemachine;

import org.atmosphere.samples.server.XmsStopCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the state machine state: ConnectedPlayingState
 * Implemented as a singleton.
 */
class ConnectedPlayingState implements State
{
	/**
	 * State Name.
	 * The verb is an action or gerund used as an adjective
	 */
	static final String stateName = "ConnectedPlaying";

	/**
	 * The logger
	 */
	final Logger logger = LoggerFactory.getLogger(ConnectedPlayingState.class.getName());

	/**
	 * The state object holds no per-call data, so one instance is shared by every call.
	 */
	private static final ConnectedPlayingState instance = new ConnectedPlayingState();

	/**
	 * 
	 * @return instance of ConnectedPlayingState.
	 */
	public static ConnectedPlayingState GetInstance()
	{
		return instance;
	}

	/**
	 * @return name of current state
	 */
	@Override
	public String GetStateName()
	{
		return ConnectedPlayingState.stateName;
	}

	/**
	 * Run the command given current state ConnectedPlaying.
	 * 
	 * @param stateContext
	 *            state
	 * @param commandToExec command to execute
	 */
	@Override
	public void ExecuteCommand(StateContext stateContext, Command commandToExec)
	{
		// StopPlay leaves the state unchanged. The call stays in ConnectedPlaying until an
		// end_play or hangup event arrives.
		if (commandToExec.commandName.matches("StopPlay")) {
			logger.debug("Before creating  stop command");
			
			// Stopping uses the transaction ID stored when play began.
			XmsStopCommand xmsStopCommand = new XmsStopCommand(
					stateContext.GetMyCall().GetXmsIpAddress(), stateContext.GetMyCall().GetResourceId(), stateContext.GetMyCall().GetTransactionId());
			logger.debug("Before  sending stop command");
			xmsStopCommand.SendCommand();		
			
		} else {
			logger.error("Command: " + commandToExec.commandName	+ " is invalid in State: " + ConnectedPlayingState.stateName);
		}

	}

	/**
	 * Handling the event given current state ConnectedPlaying.
	 * 
	 * @param stateContext
	 *            state
	 * @param eventToHandle event to handle
	 */

	@Override
	public void HandleEvent(StateContext stateContext, Event eventToHandle)
	{
		logger.debug("Handling event: " + eventToHandle.GetEventType() + " in State: " + ConnectedPlayingState.stateName);

		// file has been played out, so hang up the call
		if (eventToHandle.GetEventType().equals("end_play")) {

			// transition to Idle state
			State nextState = IdleState.GetInstance();
			logger.debug("State Transition: " + this.GetStateName() + " ==> " + nextState.GetStateName());
			stateContext.setState(nextState);
			
			// Initiate request to Hangup call
			stateContext.GetMyCall().Hangup();
			
		} else if (eventToHandle.GetEventType().equals("hangup")) {
			// transition to Idle state
			State nextState = IdleState.GetInstance();
			logger.debug("Transitioning to state: " + nextState.GetStateName());
			stateContext.setState(nextState);
			
		} else { //invalid event 
			logger.error("Event: " + eventToHandle.GetEventType()
						+ " is invalid in State: " + ConnectedPlayingState.stateName);
		}

	}// HandleEvent

}// class
