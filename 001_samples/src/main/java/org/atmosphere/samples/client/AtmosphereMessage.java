/*
 * Carries one string between the page and the server in GWT-serializable form, and gives it back
 * from both GetResponse and toString.
 */
package org.atmosphere.samples.client;

import java.io.Serializable;

public class AtmosphereMessage implements Serializable {

	private String responseMsg;
    
    // For GWT serialization
    AtmosphereMessage() {
    }

    public AtmosphereMessage(String responseMsg) {
    	this.responseMsg = responseMsg;
    }

    public String GetResponse() {
        return responseMsg;
    }
    
    public String toString() {
        return responseMsg;
    }
}
