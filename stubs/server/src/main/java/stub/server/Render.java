// Stand-in for the app's server: renders a submitted video in the background and reports its progress over WAMP.
package stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

/**
 * Each event goes to "user/<user id>/status" (MainActivity) and "editor/<video id>/" (ThemaPreviewActivity)
 * with the fields of the app's MEvent: key, type, cmd, progress, content, filename, when, id.
 * Order: cmd "process" (filename = the preview picture under /res/output/api.example/), cmd "render" with
 * progress "start", "10".."90", then "finish" (content "preview", filename = the video's URL).
 * A rendered video that is not yet produced is announced again every second on its editor topic,
 * so a preview screen that subscribes late still learns that it is ready.
 */
final class Render {

	private final State st;

	Render(State st) {
		this.st = st;
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "render-announce");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::announceReady, 1, 1, TimeUnit.SECONDS);
	}

	static String pictureName(int id) {
		return id + ".png";
	}

	static String videoPath(int id) {
		return "/res/output/api.example/" + id + ".mp4";
	}

	void start(int id) {
		Thread t = new Thread(() -> run(id), "render-" + id);
		t.setDaemon(true);
		t.start();
	}

	private void run(int id) {
		int step = Math.max(0, st.settings.number("render.step_ms", 300));
		pause(step);
		if (!event(id, "process", "start", "", pictureName(id))) {
			return;
		}
		pause(step);
		if (!event(id, "render", "start", "", null)) {
			return;
		}
		for (int p = 10; p <= 90; p += 10) {
			pause(step);
			synchronized (st) {
				State.Mubl m = st.mubls.get(id);
				if (m == null) {
					return; // deleted while rendering
				}
				m.progress = p;
			}
			event(id, "render", Integer.toString(p), "", null);
		}
		pause(step);
		synchronized (st) {
			State.Mubl m = st.mubls.get(id);
			if (m == null) {
				return;
			}
			m.status = State.DONE;
			m.progress = 100;
		}
		event(id, "render", "finish", "preview", "http://api.example" + videoPath(id));
	}

	private void announceReady() {
		List<Integer> ready = new ArrayList<>();
		synchronized (st) {
			for (State.Mubl m : st.mubls.values()) {
				if (m.status == State.DONE && m.publish == 0) {
					ready.add(m.id);
				}
			}
		}
		for (int id : ready) {
			JsonObject picture = build(id, "process", "start", "", pictureName(id));
			JsonObject done = build(id, "render", "finish", "preview", "http://api.example" + videoPath(id));
			if (picture != null && done != null) {
				WampServer.publish("editor/" + id + "/", picture.toString());
				WampServer.publish("editor/" + id + "/", done.toString());
			}
		}
	}

	private boolean event(int id, String cmd, String progress, String content, String filename) {
		JsonObject e = build(id, cmd, progress, content, filename);
		if (e == null) {
			return false;
		}
		WampServer.publish("user/" + e.get("user_id").getAsInt() + "/status", e.toString());
		WampServer.publish("editor/" + id + "/", e.toString());
		return true;
	}

	private JsonObject build(int id, String cmd, String progress, String content, String filename) {
		synchronized (st) {
			State.Mubl m = st.mubls.get(id);
			if (m == null) {
				return null;
			}
			return Http.obj("key", m.pid, "type", "mubl", "cmd", cmd, "progress", progress, "content", content,
					"filename", filename, "when", (int) (System.currentTimeMillis() / 1000), "id", id, "user_id", m.userId);
		}
	}

	private static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
