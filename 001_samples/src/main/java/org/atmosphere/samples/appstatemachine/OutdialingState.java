package org.atmosphere.samples.appstatemachine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the state machine state: OutDialing
 * Implemented as a singleton.
 */
class OutdialingState implements State
{
	/**
	 * State Name.
	 * The verb is an action or gerund used as an adjective
	 */
	static final String stateName = "Outdialing";

	/**
	 * The logger
	 */
	final Logger logger = LoggerFactory.getLogger(OutdialingState.class.getName());

	/**
	 * Every connected call plays this same fixed file.
	 */
	static final String fileUrlToPlay = "file://verification/video_clip_nascar";

	
	/**
	 * @return name of current state
	 */
	@Override
	public String GetStateName()
	{
		return OutdialingState.stateName;
	}

	
	private static final OutdialingState instance = new OutdialingState();

	/**
	 * 
	 * @return instance of the state OutDialingState.
	 */
	public static OutdialingState GetInstance()
	{
		return instance;
	}

	/**
	 * Run the command given current state OutDialing.
	 * 
	 * @param stateContext
	 *            state
	 * @param commandToExec command to execute
	 */
	@Override
	public void ExecuteCommand(StateContext stateContext, Command commandToExec)
	{
		// Every command is rejected while dialing out; only events move the call onward.
		logger.error("Command: " + commandToExec.commandName	+ " is invalid in State: " + OutdialingState.stateName);
	}

	/**
	 * Handling the event given current state OutDialing.
	 * 
	 * @param stateContext
	 *            state
	 * @param eventToHandle event to handle
	 */

	@Override
	public void HandleEvent(StateContext stateContext, Event eventToHandle)
	{
		logger.debug("Handling event: " + eventToHandle.GetEventType() + " in State: " + OutdialingState.stateName);

		//Handle the event
		if (eventToHandle.GetEventType().equals("connected")) {
			
			// transition to connected idle state
			State nextState = ConnectedIdleState.GetInstance();
			logger.debug("State Transition: " + this.GetStateName() + " ==> " + nextState.GetStateName() + " Class = " + this.toString());
			// The state must change before PlayFile is called, because only ConnectedIdle accepts
			// PlayFile. It then moves the call on to ConnectedPlaying.
			stateContext.setState(nextState);
			
			// start playing the file
			stateContext.GetMyCall().PlayFile(OutdialingState.fileUrlToPlay);									
			
			
		} else if (eventToHandle.GetEventType().equals("hangup") ) { 

			// transition to Idle state
			State nextState = IdleState.GetInstance();
			logger.debug("State Transition: " + this.GetStateName() + " ==> " + nextState.GetStateName());
			stateContext.setState(nextState);
			
		
		} else if (eventToHandle.GetEventType().equals("ringing") ){
			// No operation at this time
			logger.debug("Valid event, no operation ");

		} else { 
		
			// Unknown events are logged at debug level here, unlike the error level used in the
			// other states.
			logger.debug("Event: " + eventToHandle.GetEventType()
					+ " is invalid in State: " + OutdialingState.stateName);
			
		}

	}// HandleEvent

}// class
