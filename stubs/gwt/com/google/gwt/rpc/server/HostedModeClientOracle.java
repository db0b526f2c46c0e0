/*
 * Stand-in for HostedModeClientOracle of old GWT's deRPC, gone from GWT 2.12's gwt-servlet; see ClientOracle.
 */
package com.google.gwt.rpc.server;

public class HostedModeClientOracle implements ClientOracle {
}
