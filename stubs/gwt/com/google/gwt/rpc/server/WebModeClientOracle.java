/*
 * Stand-in for WebModeClientOracle of old GWT's deRPC, gone from GWT 2.12's gwt-servlet; see ClientOracle.
 * GWT 2.12 writes no deRPC client oracle data, so there is none to load.
 */
package com.google.gwt.rpc.server;

import java.io.IOException;
import java.io.InputStream;

public class WebModeClientOracle implements ClientOracle {

    public static WebModeClientOracle load(InputStream in) throws IOException {
        throw new IOException("GWT 2.12 has no deRPC client oracle data");
    }
}
