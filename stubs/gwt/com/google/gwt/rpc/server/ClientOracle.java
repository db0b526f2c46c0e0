/*
 * Stand-in for ClientOracle of old GWT's deRPC, gone from GWT 2.12's gwt-servlet. atmosphere-gwt-server
 * links it and uses one only for a client that sends a permutation strong name, which the
 * AtmosphereClient of this program does not: without one, the server serializes in plain GWT RPC.
 */
package com.google.gwt.rpc.server;

public interface ClientOracle {
}
