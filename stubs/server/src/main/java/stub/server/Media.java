// Stand-in for the app's server: makes the placeholder media it serves (a one-colour PNG, a silent MP3, an empty MP4).
package stub.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class Media {

	private Media() {
	}

	/** A 16x16 PNG of one colour, taken from the key, so that different things look different. */
	static byte[] png(String key) {
		float hue = (key.hashCode() & 0xffff) / 65536f;
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(hue, 0.55f, 0.85f);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** About half a second of silence: MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, zero side info. */
	static byte[] mp3() {
		int frameSize = 144 * 128000 / 44100; // 417 bytes, no padding
		int frames = 20;
		byte[] out = new byte[frameSize * frames];
		for (int f = 0; f < frames; f++) {
			int o = f * frameSize;
			out[o] = (byte) 0xFF;
			out[o + 1] = (byte) 0xFB;
			out[o + 2] = (byte) 0x90;
			out[o + 3] = (byte) 0x64;
		}
		return out;
	}

	/** An ISO base media file with a movie header of one second and no tracks: ftyp + moov(mvhd). */
	static byte[] mp4() {
		ByteBuffer b = ByteBuffer.allocate(24 + 8 + 108);
		b.putInt(24).put(ascii("ftyp")).put(ascii("isom")).putInt(0x200).put(ascii("isom")).put(ascii("mp41"));
		b.putInt(8 + 108).put(ascii("moov"));
		b.putInt(108).put(ascii("mvhd"));
		b.putInt(0); // version 0, flags
		b.putInt(0).putInt(0); // creation, modification time
		b.putInt(1000).putInt(1000); // time scale, duration: one second
		b.putInt(0x00010000).putShort((short) 0x0100); // rate 1.0, volume 1.0
		b.put(new byte[10]); // reserved
		int[] matrix = { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 };
		for (int m : matrix) {
			b.putInt(m);
		}
		b.put(new byte[24]); // pre-defined
		b.putInt(1); // next track id
		return b.array();
	}

	static String typeOf(byte[] data) {
		if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P') {
			return "image/png";
		}
		if (data.length > 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) {
			return "image/jpeg";
		}
		if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			return "image/gif";
		}
		return "application/octet-stream";
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
