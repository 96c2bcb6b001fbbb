// Stand-in for the autobahn WAMP v1 client (de.tavendo.autobahn.WampConnection) over Java-WebSocket and Gson.
package de.tavendo.autobahn;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

/**
 * WAMP v1 client: JSON arrays over a WebSocket with the subprotocol "wamp".
 * Server: WELCOME [0, sessionId, 1, ident], EVENT [8, topicUri, event].
 * Client: SUBSCRIBE [5, topicUri]. Each connect() makes a new socket; a
 * disconnect() before any connect() does nothing.
 */
public class WampConnection implements Wamp {

	private static final String TAG = "WampConnection";

	private static final int MSG_WELCOME = 0;
	private static final int MSG_SUBSCRIBE = 5;
	private static final int MSG_EVENT = 8;

	private static final Gson GSON = new Gson();

	private Session mSession;

	@Override
	public synchronized void connect(String wsUri, ConnectionHandler wampHandler) {
		disconnect();
		Handler mainHandler = new Handler(Looper.getMainLooper());
		try {
			mSession = new Session(new URI(wsUri), wampHandler, mainHandler);
		} catch (Exception e) {
			final String reason = "bad uri " + wsUri + ": " + e.getMessage();
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					wampHandler.onClose(-1, reason);
				}
			});
			return;
		}
		mSession.connect();
	}

	@Override
	public synchronized void disconnect() {
		if (mSession != null) {
			mSession.close();
			mSession = null;
		}
	}

	@Override
	public synchronized void subscribe(String topicUri, Class<?> eventType, EventHandler eventHandler) {
		if (mSession != null) {
			mSession.subscribe(topicUri, eventType, eventHandler);
		}
	}

	private static class Subscription {
		final Class<?> eventType;
		final EventHandler handler;

		Subscription(Class<?> eventType, EventHandler handler) {
			this.eventType = eventType;
			this.handler = handler;
		}
	}

	/** One socket and its subscriptions; its handlers run on the main thread. */
	private static class Session extends WebSocketClient {

		private final ConnectionHandler mHandler;
		private final Handler mMain;
		private final Map<String, Subscription> mSubscriptions = new ConcurrentHashMap<String, Subscription>();
		private boolean mWelcomed;
		private boolean mCloseTold;

		Session(URI uri, ConnectionHandler handler, Handler main) {
			super(uri, new Draft_6455(Collections.emptyList(),
					Collections.<IProtocol> singletonList(new Protocol("wamp"))));
			mHandler = handler;
			mMain = main;
			setDaemon(true);
		}

		synchronized void subscribe(String topicUri, Class<?> eventType, EventHandler eventHandler) {
			mSubscriptions.put(topicUri, new Subscription(eventType, eventHandler));
			if (mWelcomed && isOpen()) {
				sendMessage(MSG_SUBSCRIBE, topicUri);
			}
		}

		private void sendMessage(int type, String topicUri) {
			JsonArray msg = new JsonArray();
			msg.add(type);
			msg.add(topicUri);
			try {
				send(msg.toString());
			} catch (Exception e) {
				Log.w(TAG, "send failed: " + e);
			}
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			// the session opens with the server's WELCOME
		}

		@Override
		public void onMessage(String message) {
			JsonArray msg;
			int type;
			try {
				msg = JsonParser.parseString(message).getAsJsonArray();
				type = msg.get(0).getAsInt();
			} catch (Exception e) {
				Log.w(TAG, "not a WAMP message: " + message);
				return;
			}
			if (type == MSG_WELCOME) {
				synchronized (this) {
					mWelcomed = true;
					for (String topicUri : mSubscriptions.keySet()) {
						sendMessage(MSG_SUBSCRIBE, topicUri);
					}
				}
				mMain.post(new Runnable() {
					@Override
					public void run() {
						mHandler.onOpen();
					}
				});
			} else if (type == MSG_EVENT && msg.size() >= 3) {
				final String topicUri = msg.get(1).getAsString();
				final Subscription sub = mSubscriptions.get(topicUri);
				if (sub == null) {
					return;
				}
				final Object event;
				try {
					// Events are turned into eventType by Gson here, whereas autobahn maps them
					// with Jackson, so fields match by Gson's rules (Java field name or
					// @SerializedName), not by Jackson annotations.
					event = GSON.fromJson(msg.get(2), sub.eventType);
				} catch (Exception e) {
					Log.w(TAG, "event of " + topicUri + " is not a " + sub.eventType.getName() + ": " + e);
					return;
				}
				mMain.post(new Runnable() {
					@Override
					public void run() {
						sub.handler.onEvent(topicUri, event);
					}
				});
			}
		}

		@Override
		public void onClose(final int code, final String reason, boolean remote) {
			synchronized (this) {
				if (mCloseTold) {
					return;
				}
				mCloseTold = true;
			}
			// onClose passes on the Java-WebSocket close code (1000 for a normal close), or -1
			// from connect() for a bad URI, unlike autobahn, which reports its own small
			// ConnectionHandler CLOSE_ codes.
			mMain.post(new Runnable() {
				@Override
				public void run() {
					mHandler.onClose(code, reason);
				}
			});
		}

		@Override
		public void onError(Exception ex) {
			Log.w(TAG, "socket error: " + ex);
		}
	}
}
