/*
 * Async counterpart of GwtRpcService: it takes the same arguments and delivers the String result
 * to the AsyncCallback.
 */
package org.atmosphere.samples.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface GwtRpcServiceAsync {
    void gwtRpcServer(String xmsIpAddress, String destSipUrl, AsyncCallback<String> async) throws IllegalArgumentException;
}
