package org.atmosphere.samples.appstatemachine;

/**
 * The Java interface contract for the state machine states.
 */
interface State
{   
	/**
	 * @return name of State
	 */
	String GetStateName();

	/**
	 * Run command given current state.
	 * @param stateContext  State Context
	 * @param commandToExec command to run
	 */
	void ExecuteCommand(StateContext stateContext, Command commandToExec);

	/**
	 * Handling the event given current state.
	 * 
	 * @param stateContext  State Context
	 * @param eventToHandle  Event to handle
	 */
	void HandleEvent(StateContext stateContext, Event eventToHandle);

}// class
