/*
 * Writes a GIF89a stream piece by piece. start writes the header. The first addFrame also writes
 * the logical screen, the 256-entry global palette and, when repeat is 0 or more, the looping
 * extension. Every addFrame then writes a control block, an image descriptor and LZW data for its
 * frame. finish writes the trailer and drops the stream, after which addFrame and finish return
 * false. The repeat count must be set before the first frame.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The app's own GIF writer (not part of android-gif-drawable): start, then addFrame for each
 * frame, then finish. Colours are mapped to a fixed 6x6x6 palette; pixels that are mostly
 * transparent, or of the colour given to setTransparent, become transparent.
 */
public class AnimatedGifEncoder {
	/**
	 * Indices 216 to 255 are black in the palette and colour mapping never produces them, so this
	 * index is free for transparency.
	 */
	private static final int TRANSPARENT_INDEX = 255;
	private OutputStream out;
	private int repeat = -1;
	private int delayCs = 0;
	private Integer transparent;
	private boolean firstFrame = true;

	public boolean start(OutputStream os) {
		out = os;
		firstFrame = true;
		try {
			writeString("GIF89a");
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** 0 loops forever; -1 (the default) plays once. */
	public void setRepeat(int iter) {
		repeat = iter;
	}

	/** Delay after each frame, in milliseconds. */
	public void setDelay(int ms) {
		// GIF delays are in hundredths of a second: 105 ms gives 10.5, which rounds to 11.
		delayCs = Math.round(ms / 10.0f);
	}

	public void setTransparent(int color) {
		transparent = color & 0xFFFFFF;
	}

	public boolean addFrame(Bitmap frame) {
		if (out == null || frame == null) {
			return false;
		}
		try {
			int w = frame.getWidth();
			int h = frame.getHeight();
			if (firstFrame) {
				writeShort(w);
				writeShort(h);
				// Packed field: a global table is present, colour resolution is 8 bits, and the
				// size is 2^(7+1) = 256 entries. The background index 0 and aspect ratio 0 follow.
				out.write(0xF7); // global colour table of 256 entries
				out.write(0);
				out.write(0);
				for (int i = 0; i < 256; i++) {
					// Entry i holds red i/36, green i/6%6 and blue i%6, each multiplied by 51. For
					// example, entry 157 is (204, 102, 51).
					out.write(i < 216 ? (i / 36) * 51 : 0);
					out.write(i < 216 ? (i / 6 % 6) * 51 : 0);
					out.write(i < 216 ? (i % 6) * 51 : 0);
				}
				if (repeat >= 0) {
					out.write(new byte[] { 0x21, (byte) 0xFF, 0x0B });
					writeString("NETSCAPE2.0");
					out.write(new byte[] { 3, 1 });
					writeShort(repeat);
					out.write(0);
				}
				firstFrame = false;
			}
			// Graphic control extension: disposal method 2 restores the frame area to the
			// background, and flag 1 enables the transparent index written next.
			out.write(new byte[] { 0x21, (byte) 0xF9, 4, (byte) (2 << 2 | 1) });
			writeShort(delayCs);
			out.write(TRANSPARENT_INDEX);
			out.write(0);
			out.write(0x2C);
			writeShort(0);
			writeShort(0);
			writeShort(w);
			writeShort(h);
			out.write(0);
			int[] argb = new int[w * h];
			frame.getPixels(argb, 0, w, 0, 0, w, h);
			byte[] indexed = new byte[argb.length];
			for (int i = 0; i < argb.length; i++) {
				int c = argb[i];
				// Each channel is rounded to the nearest of six levels by (c + 25) / 51. Pixel
				// (200, 100, 30) gives levels 4, 2 and 1, so its index is 4*36 + 2*6 + 1 = 157.
				boolean clear = Color.alpha(c) < 128 || (transparent != null && (c & 0xFFFFFF) == transparent);
				indexed[i] = (byte) (clear ? TRANSPARENT_INDEX
						: (Color.red(c) + 25) / 51 * 36 + (Color.green(c) + 25) / 51 * 6 + (Color.blue(c) + 25) / 51);
			}
			writeLzw(indexed);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean finish() {
		if (out == null) {
			return false;
		}
		try {
			out.write(0x3B);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			out = null;
		}
	}

	private void writeLzw(byte[] pixels) throws IOException {
		// A minimum code size of 8 makes 256 the clear code, 257 the end-of-information code and
		// 258 the first free code, starting at 9 bits.
		out.write(8);
		BitWriter bits = new BitWriter();
		HashMap<Integer, Integer> dict = new HashMap<Integer, Integer>();
		int codeSize = 9;
		int next = 258;
		bits.write(256, codeSize);
		if (pixels.length > 0) {
			int prefix = pixels[0] & 0xFF;
			for (int i = 1; i < pixels.length; i++) {
				int k = pixels[i] & 0xFF;
				// The dictionary key is the current prefix code shifted above the next 8-bit
				// pixel.
				Integer code = dict.get(prefix << 8 | k);
				if (code != null) {
					prefix = code;
					continue;
				}
				bits.write(prefix, codeSize);
				if (next < 4096) {
					dict.put(prefix << 8 | k, next++);
					if (next > (1 << codeSize) && codeSize < 12) {
						codeSize++;
					}
				} else {
					// Once all 4096 codes are used the table is full, so a clear code resets the
					// dictionary and the code size to their starting state.
					bits.write(256, codeSize);
					dict.clear();
					next = 258;
					codeSize = 9;
				}
				prefix = k;
			}
			bits.write(prefix, codeSize);
		}
		bits.write(257, codeSize);
		bits.flush();
		out.write(0);
	}

	/** Packs codes least significant bit first into data sub-blocks of up to 255 bytes. */
	private class BitWriter {
		private final byte[] block = new byte[255];
		private int count;
		private int acc;
		private int nbits;

		void write(int code, int size) throws IOException {
			// Codes are at most 12 bits and fewer than 8 bits stay pending, so the accumulator
			// never needs more than 20 bits.
			acc |= code << nbits;
			nbits += size;
			while (nbits >= 8) {
				put(acc & 0xFF);
				acc >>>= 8;
				nbits -= 8;
			}
		}

		private void put(int b) throws IOException {
			block[count++] = (byte) b;
			if (count == 255) {
				out.write(count);
				out.write(block, 0, count);
				count = 0;
			}
		}

		void flush() throws IOException {
			if (nbits > 0) {
				put(acc & 0xFF);
				acc = 0;
				nbits = 0;
			}
			if (count > 0) {
				out.write(count);
				out.write(block, 0, count);
				count = 0;
			}
		}
	}

	private void writeShort(int v) throws IOException {
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
	}

	private void writeString(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			out.write((byte) s.charAt(i));
		}
	}
}
