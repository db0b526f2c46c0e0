/*
 * Builds the browser page that places a call through XMS. Two text boxes take the XMS address and
 * the destination SIP URL. One button sends them through the GWT RPC service, and the other posts
 * them over an Atmosphere connection. Every RPC answer, Atmosphere error and pushed message is
 * added to one panel as a new label. The Atmosphere client is created and started once, in
 * onModuleLoad.
 */
package org.atmosphere.samples.client;

import java.util.Arrays;
import java.util.List;

import org.atmosphere.gwt.client.AtmosphereClient;
import org.atmosphere.gwt.client.AtmosphereListener;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * The page: places a call through the XMS server, either over GWT RPC or over Atmosphere, and
 * lists the answers and the steps pushed by the server.
 */
public class GWTDemo implements EntryPoint {

    /**
     * Async proxy for GwtRpcService, produced by GWT deferred binding.
     */
    private final GwtRpcServiceAsync gwtRpcService = GWT.create(GwtRpcService.class);
    private final TextBox xmsIpAddress = new TextBox();
    private final TextBox destSipUrl = new TextBox();
    private final VerticalPanel messages = new VerticalPanel();
    /**
     * Set later in onModuleLoad than the button that uses it; the button's handler reads the field
     * only when clicked, so it is set by then.
     */
    private AtmosphereClient atmosphereClient;

    public void onModuleLoad() {
        xmsIpAddress.getElement().setAttribute("placeholder", "XMS address");
        destSipUrl.getElement().setAttribute("placeholder", "Destination SIP URL");

        // The call is asynchronous, so the page stays usable while the server works; the answer or
        // the failure message becomes one label.
        Button rpcButton = new Button("Call (GWT RPC)", (ClickEvent event) ->
            gwtRpcService.gwtRpcServer(xmsIpAddress.getText(), destSipUrl.getText(), new AsyncCallback<String>() {
                public void onSuccess(String result) {
                    show(result);
                }

                public void onFailure(Throwable caught) {
                    show("GWT RPC call failed: " + caught.getMessage());
                }
            }));
        // Sends both values as one list, address first, then SIP URL; AtmosphereHandler.doPost
        // reads them by position 0 and 1, so this order must not change.
        Button atmosphereButton = new Button("Call (Atmosphere)", (ClickEvent event) ->
            atmosphereClient.post(Arrays.asList(new AtmosphereMessage(xmsIpAddress.getText()),
                    new AtmosphereMessage(destSipUrl.getText()))));

        // Serializer produced by GWT deferred binding and handed to the client for the messages it
        // sends and receives.
        AtmosphereMessageSerializer serializer = GWT.create(AtmosphereMessageSerializer.class);
        atmosphereClient = new AtmosphereClient(GWT.getModuleBaseURL() + "gwtComet", serializer, new AtmosphereListener() {
            public void onConnected(int heartbeat, String connectionUUID) {
            }

            public void onBeforeDisconnected() {
            }

            public void onDisconnected() {
            }

            // Only errors reach the page; the other lifecycle callbacks are left empty.
            public void onError(Throwable exception, boolean connected) {
                show("Atmosphere error: " + exception.getMessage());
            }

            public void onHeartbeat() {
            }

            public void onRefresh() {
            }

            public void onAfterRefresh(String connectionUUID) {
            }

            // A single push can hold several messages; each is shown through toString, which for
            // AtmosphereMessage is its text.
            public void onMessage(List<?> pushed) {
                for (Object message : pushed) {
                    show(message.toString());
                }
            }
        }, false);
        atmosphereClient.start();

        RootPanel root = RootPanel.get();
        root.add(xmsIpAddress);
        root.add(destSipUrl);
        root.add(rpcButton);
        root.add(atmosphereButton);
        root.add(messages);
    }

    /**
     * Labels are only appended, never cleared, so the panel grows with each call.
     */
    private void show(String text) {
        messages.add(new Label(text));
    }
}
