package org.atmosphere.samples.pubsub;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.atmosphere.annotation.Publish;
import org.atmosphere.annotation.Subscribe;

/**
 * Both methods share the root path, told apart by HTTP verb, and the class-level type makes every
 * response ISO-8859-1 plain text.
 */
@Path("/")
@Produces("text/plain;charset=ISO-8859-1")
public class TypedChannel {

    // Subscribes the caller to "channel"; no body is returned on the handshake.
    public @GET
    @Subscribe("channel")
    String handshake() {
        return null;
    }

    // The returned message is published to every subscriber of "channel".
    public @POST
    @Publish("channel")
    String onMessage(@FormParam("message") String message) {
        return message;
    }
}
