/*
 * Checks the XmsHttp parsers on hand-written XMS XML. It covers the identifier of the element
 * inside web_service or of a bare root element, the first event_data given as name and value, the
 * play transaction ID under call_action, and null for XML that does not parse.
 */
package org.atmosphere.samples.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XmsHttpTest {

    @Test
    public void readsIdentifierOfTheElementInsideWebService() {
        assertEquals("evh7", XmsHttp.getComponentResource(
                "<web_service version=\"1.0\">\n  <eventhandler_response identifier=\"evh7\"/>\n</web_service>\n"));
        assertEquals("call3", XmsHttp.getComponentResource("<call_response identifier=\"call3\"/>"));
    }

    @Test
    public void readsReasonFromFirstEventData() {
        // Name reason and value "end of file" give "reason : end of file"; the second event_data
        // is ignored.
        assertEquals("reason : end of file", XmsHttp.getReason("<web_service><event type=\"end_play\">"
                + "<event_data name=\"reason\" value=\"end of file\"/><event_data name=\"other\" value=\"x\"/></event></web_service>"));
        // Without event_data the result is null, not an empty string.
        assertNull(XmsHttp.getReason("<web_service><event type=\"ringing\"/></web_service>"));
    }

    @Test
    public void readsTransactionIdOfTheCallAction() {
        assertEquals("play5", XmsHttp.getFeatureTransactionId("<web_service><call_response identifier=\"call3\">"
                + "<call_action><play transaction_id=\"play5\"/></call_action></call_response></web_service>"));
        // A response without call_action gives null.
        assertNull(XmsHttp.getFeatureTransactionId("<web_service><call_response identifier=\"call3\"/></web_service>"));
    }

    @Test
    public void unparsableXmlGivesNoDocument() {
        assertNull(XmsHttp.ConvertStringToXML("<web_service><event"));
        // Both truncated XML and an empty string give null rather than throwing.
        assertNull(XmsHttp.ConvertStringToXML(""));
    }
}
