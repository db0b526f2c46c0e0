/*
 * GWT RPC contract at the relative path GWTDemo: it takes an XMS address and a destination SIP
 * URL, and returns a status string.
 */
package org.atmosphere.samples.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("GWTDemo")
public interface GwtRpcService extends RemoteService {
    String gwtRpcServer(String xmsIpAddress, String destSipUrl) throws IllegalArgumentException;
}
