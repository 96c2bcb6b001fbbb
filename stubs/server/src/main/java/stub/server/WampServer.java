// Stand-in for the app's WAMP v1 socket server (port 8090): WELCOME, SUBSCRIBE, UNSUBSCRIBE, PUBLISH, EVENT.
package stub.server;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * WAMP v1 broker on 127.0.0.1: JSON arrays over a WebSocket with the
 * subprotocol "wamp". Sends WELCOME [0, sessionId, 1, ident] on open, keeps
 * each connection's topics from SUBSCRIBE [5, topicUri] and UNSUBSCRIBE
 * [6, topicUri], and sends EVENT [8, topicUri, event] to a topic's subscribers
 * for {@link #publish} and for a client's PUBLISH [7, topicUri, event].
 */
public class WampServer extends WebSocketServer {

	private static final int MSG_WELCOME = 0;
	private static final int MSG_SUBSCRIBE = 5;
	private static final int MSG_UNSUBSCRIBE = 6;
	private static final int MSG_PUBLISH = 7;
	private static final int MSG_EVENT = 8;

	private static final String IDENT = "stub.server.WampServer/1";

	/** The topics of every open connection. */
	private static final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();

	public WampServer(int port) {
		super(new InetSocketAddress("127.0.0.1", port), Collections.<Draft> singletonList(
				new Draft_6455(Collections.emptyList(), Collections.<IProtocol> singletonList(new Protocol("wamp")))));
		setReuseAddr(true);
	}

	/** Sends EVENT [8, topicUri, event] to each client subscribed to topicUri; eventJson is any JSON value. */
	public static void publish(String topicUri, String eventJson) {
		send(topicUri, JsonParser.parseString(eventJson));
	}

	private static void send(String topicUri, JsonElement event) {
		JsonArray msg = new JsonArray();
		msg.add(MSG_EVENT);
		msg.add(topicUri);
		msg.add(event);
		String text = msg.toString();
		for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
			if (e.getValue().contains(topicUri) && e.getKey().isOpen()) {
				try {
					e.getKey().send(text);
				} catch (RuntimeException ex) {
					System.err.println("wamp: send to " + e.getKey().getRemoteSocketAddress() + " failed: " + ex);
				}
			}
		}
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		subscriptions.put(conn, ConcurrentHashMap.newKeySet());
		JsonArray welcome = new JsonArray();
		welcome.add(MSG_WELCOME);
		welcome.add(UUID.randomUUID().toString());
		welcome.add(1);
		welcome.add(IDENT);
		conn.send(welcome.toString());
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		Set<String> topics = subscriptions.get(conn);
		JsonArray msg;
		int type;
		String topicUri;
		try {
			msg = JsonParser.parseString(message).getAsJsonArray();
			type = msg.get(0).getAsInt();
			topicUri = msg.get(1).getAsString();
		} catch (RuntimeException e) {
			System.err.println("wamp: not a WAMP v1 message: " + message);
			return;
		}
		if (topics == null) {
			return;
		}
		if (type == MSG_SUBSCRIBE) {
			topics.add(topicUri);
		} else if (type == MSG_UNSUBSCRIBE) {
			topics.remove(topicUri);
		} else if (type == MSG_PUBLISH && msg.size() >= 3) {
			send(topicUri, msg.get(2));
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		subscriptions.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.err.println("wamp: " + ex);
	}

	@Override
	public void onStart() {
		System.out.println("wamp: listening on " + getAddress());
	}
}
