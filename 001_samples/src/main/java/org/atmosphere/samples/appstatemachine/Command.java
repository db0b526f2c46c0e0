/*
 * Mutable holder of one request's fields; Call reuses one instance, so fields it doesn't set keep
 * earlier values.
 */
package org.atmosphere.samples.appstatemachine;

/**
 * The command object.
 */
public class Command
{
	String commandName;
	String sipSourceUri;
	String sipDestinationUri;
	String playFileName;
	String callResourceId;
	String transactionId;
}
