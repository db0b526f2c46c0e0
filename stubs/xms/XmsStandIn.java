/*
 * Stand-in for the XMS media server's REST API, which cannot be had here. It answers the requests
 * that 001_samples makes, in the forms its code reads: event handlers whose GET streams the events,
 * outbound calls that ring and then answer, play and stop of a clip, and hangup. No media is carried.
 * It prints each request it gets. Start: java stubs/xms/XmsStandIn.java [port], port 81 by default.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Event handler queues and call ids share one counter and live in concurrent maps, since the
 * server answers requests on a cached thread pool. Every event is added to every open handler's
 * queue, and a handler's GET keeps streaming until the empty END_OF_EVENTS marker that deleting
 * the handler enqueues. A new call gets "ringing" after 500 ms and "connected" after 1500 ms on
 * the single timer thread, but only while its id is still in the call set. A play ends with
 * "end_play" after 2000 ms, or at once on a stop, whichever removes its transaction first;
 * deleting the call drops its plays and sends "hangup". The server binds only the loopback
 * address.
 */
public class XmsStandIn {

    static final String END_OF_EVENTS = "";
    static final long RING_MILLIS = 500, ANSWER_MILLIS = 1500, CLIP_MILLIS = 2000;

    static final AtomicInteger ids = new AtomicInteger();
    static final Map<String, BlockingQueue<String>> eventHandlers = new ConcurrentHashMap<>();
    static final Set<String> calls = ConcurrentHashMap.newKeySet();
    static final Map<String, String> playsRunning = new ConcurrentHashMap<>(); // transaction id -> call id
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 81;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/default/eventhandlers", XmsStandIn::eventHandler);
        server.createContext("/default/calls", XmsStandIn::call);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("XMS stand-in listening on 127.0.0.1:" + port);
    }

    static void eventHandler(HttpExchange exchange) throws IOException {
        String id = resourceId(exchange, "/default/eventhandlers");
        switch (exchange.getRequestMethod()) {
            case "POST":
                id = "evh" + ids.incrementAndGet();
                eventHandlers.put(id, new LinkedBlockingQueue<>());
                reply(exchange, 201, "<eventhandler_response identifier=\"" + id + "\" href=\"/default/eventhandlers/" + id + "\"/>");
                break;
            case "GET":
                BlockingQueue<String> events = eventHandlers.get(id);
                if (events == null) {
                    reply(exchange, 404, null);
                    break;
                }
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream body = exchange.getResponseBody()) {
                    // Each event: a line the reader skips, the event's length in hex, then the event
                    for (String event = events.take(); !event.isEmpty(); event = events.take()) {
                        body.write(("\r\n" + Integer.toHexString(event.length()) + "\r\n" + event).getBytes(StandardCharsets.US_ASCII));
                        body.flush();
                    }
                    body.write("\r\n0\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                break;
            case "DELETE":
                events = eventHandlers.remove(id);
                if (events != null) {
                    events.add(END_OF_EVENTS);
                }
                reply(exchange, events == null ? 404 : 204, null);
                break;
            default:
                reply(exchange, 405, null);
        }
    }

    static void call(HttpExchange exchange) throws IOException {
        String id = resourceId(exchange, "/default/calls");
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!request.isEmpty()) {
            System.out.println("  " + request.replaceAll("\\s+", " "));
        }
        if (!exchange.getRequestMethod().equals("POST") && !calls.contains(id)) {
            reply(exchange, 404, null);
            return;
        }
        switch (exchange.getRequestMethod()) {
            case "POST":
                String newCall = "call" + ids.incrementAndGet();
                calls.add(newCall);
                reply(exchange, 201, "<call_response identifier=\"" + newCall + "\" destination_uri=\""
                        + attribute(request, "destination_uri") + "\" source_uri=\"" + attribute(request, "source_uri") + "\"/>");
                later(RING_MILLIS, newCall, () -> event("ringing", newCall, null));
                later(ANSWER_MILLIS, newCall, () -> event("connected", newCall, null));
                break;
            case "PUT":
                if (request.contains("<play")) {
                    String transactionId = "play" + ids.incrementAndGet();
                    playsRunning.put(transactionId, id);
                    reply(exchange, 200, "<call_response identifier=\"" + id + "\"><call_action><play transaction_id=\""
                            + transactionId + "\"/></call_action></call_response>");
                    later(CLIP_MILLIS, id, () -> endPlay(transactionId, "end of file"));
                } else if (request.contains("<stop")) {
                    reply(exchange, 200, "<call_response identifier=\"" + id + "\"/>");
                    endPlay(attribute(request, "transaction_id"), "stopped");
                } else {
                    reply(exchange, 400, null);
                }
                break;
            case "DELETE":
                calls.remove(id);
                playsRunning.values().remove(id);
                reply(exchange, 204, null);
                event("hangup", id, "<event_data name=\"reason\" value=\"hangup requested\"/>");
                break;
            default:
                reply(exchange, 405, null);
        }
    }

    static void endPlay(String transactionId, String reason) {
        String callId = playsRunning.remove(transactionId);
        if (callId != null) {
            event("end_play", callId, "<event_data name=\"reason\" value=\"" + reason + "\"/>"
                    + "<event_data name=\"transaction_id\" value=\"" + transactionId + "\"/>");
        }
    }

    /** Every event handler subscribes to any event of any resource. */
    static void event(String type, String callId, String eventData) {
        String event = "<web_service version=\"1.0\"><event type=\"" + type + "\" resource_id=\"" + callId
                + "\" resource_type=\"call\">" + (eventData == null ? "" : eventData) + "</event></web_service>";
        System.out.println("event " + type + " of " + callId);
        eventHandlers.values().forEach(events -> events.add(event));
    }

    /** Runs the step after a while, if the call is still up. */
    static void later(long millis, String callId, Runnable step) {
        timer.schedule(() -> {
            if (calls.contains(callId)) {
                step.run();
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    static String resourceId(HttpExchange exchange, String collection) {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        return path.length() > collection.length() ? path.substring(collection.length() + 1) : "";
    }

    static String attribute(String xml, String name) {
        Matcher value = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        return value.find() ? value.group(1) : "";
    }

    static void reply(HttpExchange exchange, int status, String element) throws IOException {
        if (element == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] body = ("<web_service version=\"1.0\">" + element + "</web_service>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
