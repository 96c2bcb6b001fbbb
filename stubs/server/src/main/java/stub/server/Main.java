// Stand-in for the app's server: starts HTTP (80), HTTPS (443) and the WAMP socket (8090) on 127.0.0.1.
package stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Options: --dir DIR (settings and uploads; default target), --keystore FILE (PKCS12 key pair for HTTPS),
 * --storepass PASS (default changeit), --http/--https/--wamp PORT, --set key=value (written to
 * DIR/settings.properties before start; see Settings).
 */
public final class Main {

	public static void main(String[] args) throws Exception {
		File dir = new File("target");
		File keystore = null;
		String storepass = "changeit";
		int httpPort = 80;
		int httpsPort = 443;
		int wampPort = 8090;
		List<String> sets = new ArrayList<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--dir":
				dir = new File(args[i + 1]);
				break;
			case "--keystore":
				keystore = new File(args[i + 1]);
				break;
			case "--storepass":
				storepass = args[i + 1];
				break;
			case "--http":
				httpPort = Integer.parseInt(args[i + 1]);
				break;
			case "--https":
				httpsPort = Integer.parseInt(args[i + 1]);
				break;
			case "--wamp":
				wampPort = Integer.parseInt(args[i + 1]);
				break;
			case "--set":
				sets.add(args[i + 1]);
				break;
			default:
				throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		dir.mkdirs();
		Settings settings = new Settings(new File(dir, "settings.properties"));
		settings.setAll(sets);
		State state = new State(settings, new File(dir, "uploads"));
		Render render = new Render(state);
		ExecutorService pool = Executors.newCachedThreadPool();

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 64);
		http.createContext("/", new Api(state, render, "http"));
		http.setExecutor(pool);
		http.start();

		if (keystore != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, storepass.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, storepass.toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 64);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/", new Api(state, render, "https"));
			https.setExecutor(pool);
			https.start();
		}

		new WampServer(wampPort).start();
		System.out.println("server: http " + httpPort + (keystore != null ? ", https " + httpsPort : "") + ", wamp " + wampPort);
	}
}
