// Stand-in for the autobahn WAMP v1 client interface (de.tavendo.autobahn.Wamp): only the members the app calls.
package de.tavendo.autobahn;

/**
 * A WAMP v1 session: connect, subscribe to topics, disconnect. Handlers are
 * called on the Android main thread.
 */
public interface Wamp {

	/** Told when the session is open (after WELCOME) and when it is closed or could not be made. */
	public interface ConnectionHandler {

		public void onOpen();

		public void onClose(int code, String reason);
	}

	/** Told each event published to a subscribed topic, already turned into the class given at subscribe. */
	public interface EventHandler {

		public void onEvent(String topicUri, Object event);
	}

	public void connect(String wsUri, ConnectionHandler wampHandler);

	public void disconnect();

	public void subscribe(String topicUri, Class<?> eventType, EventHandler eventHandler);
}
