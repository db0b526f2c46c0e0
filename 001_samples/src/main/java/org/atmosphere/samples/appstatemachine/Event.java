package org.atmosphere.samples.appstatemachine;

import java.util.Set;

/**
 * States compare only the event type, with case-sensitive equals, e.g. "connected", "ringing",
 * "end_play" or "hangup".
 */
public class Event
{
	private String eventType;
	private String resourceType;
	private String resourceId;

	/**
	 * Nothing reads or writes these fields.
	 */
	String placeholder1;
	String placeholder2;
	
	private static Set<String> validEvents = Set.of("ringing", "connected", "end_play", "hangup");
	
	/**
	 * @param EventType
	 * @param ResourceType
	 * @param ResourceId
	 */
	public Event(String EventType, String ResourceType, String ResourceId)
	{
		this.eventType = EventType;
		this.resourceType = ResourceType;
		this.resourceId = ResourceId;		
	}

	/**
	 * 
	 * @return EventType
	 */
	public String GetEventType()
	{
		return eventType;
	}
	/**
	 * 
	 * @return ResourceType
	 */
	public String GetResourceType()
	{
		return resourceType;
	}
	/**
	 * 
	 * @return ResourceId
	 */
	public String GetResourceId()
	{
		return resourceId;
	}

	/**
	 *  checks if event is valid or not
	 * @param event
	 * @return true if the event is one of the valid events
	 */
	public boolean IsValidEvent (String event)
	{
		return (Event.validEvents.contains(event) );		
	} 
	
	
}
