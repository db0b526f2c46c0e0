package org.atmosphere.samples.server;

import java.io.Serializable;

public class AtmosphereResponse implements Serializable {

	private String responseMsg;
    
    public AtmosphereResponse(String responseMsg) {
    	this.responseMsg = responseMsg;
    }

    public String GetResponse() {
        return responseMsg;
    }
    
    public String toString() {
        return responseMsg;
    }
}
