package org.atmosphere.samples.appstatemachine;

/**
 * Runs state machine by executing commands, handling events.
 */
public class StateContext {
	
	// holds current state
	private State currentState;
	
	// Call instance this state context is associated with
	private Call myCall;

	
	// Constructor
	public StateContext(Call myCall) {
		// The call starts in Idle. A separate IdleState instance behaves the same as the shared
		// one because it keeps no per-call fields.
		this.setState(new IdleState());
		this.myCall = myCall;
	}
	
	/**
	 * 
	 * @return Call instance managed  this State Context object
	 */
	public Call GetMyCall() {
		return this.myCall;
	}

	/**
	 * Sets new state
	 * 
	 * @param newState
	 */
	public void setState(State newState) {
		// Transitions are not checked here; each state decides which next state is valid.
		this.currentState = newState;
	}

	/**
	 * @return name of the current State
	 */
	public String getState() {
		return this.currentState.GetStateName();
	}

	/**
	 * Dispatches execution to specific state
	 * 
	 * @param commandToExec
	 *            The command
	 */
	public void ExecuteCommand(Command commandToExec) {
		// States may call back into Call (PlayFile, Hangup), which dispatches here again. Each
		// state sets the next state before such a callback.
		this.currentState.ExecuteCommand(this, commandToExec);
	}

	/**
	 * Dispatches event handling to specific state
	 * 
	 * @param event
	 */
	public void HandleEvent(Event event) {
		this.currentState.HandleEvent(this, event);
	}
}// class
