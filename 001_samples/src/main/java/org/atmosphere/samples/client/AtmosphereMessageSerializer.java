/*
 * Declares an abstract GWT serializer whose SerialTypes annotation registers AtmosphereMessage for
 * serialization.
 */
package org.atmosphere.samples.client;

import org.atmosphere.gwt.client.AtmosphereGWTSerializer;
import org.atmosphere.gwt.client.SerialTypes;

@SerialTypes(AtmosphereMessage.class)
public abstract class AtmosphereMessageSerializer extends AtmosphereGWTSerializer {
}
