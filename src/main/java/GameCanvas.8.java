/*
 * Shows a full-screen splash that decrypts an embedded payload into numeric labels and a centred
 * image, runs a timed frame loop, then hands control back to the midlet. The constructor loads
 * resources before making the canvas current. run() repaints at a fixed frame period until the
 * accumulated time reaches the duration, then raises grMode, which changes what paint() and
 * currentDisplayable() do. The payload is verified with a SHA-1 style digest and decrypted with an
 * RC4 style stream; both use the shared buffer and state-word fields. The static checks compare a
 * hash of a decoded label, minus the elapsed time, with stored constants.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
implements Runnable
{
	private int status;
	private byte mode;

	private static String[] labels3;
	private static byte[] data;
	private int labelIndex = 0;

	/**
	 * Frame period in milliseconds. run() adds it to elapsedMs for every shown frame whatever the
	 * real frame time, so with 64 and 2048 the loop ends after 32 shown frames.
	 */
	private int counterB = 64;
	private long durationMs = 2048L;
	/**
	 * Static so the static integrity checks can read it; the constructor resets it.
	 */
	private static long elapsedMs = 0L;
	private static MIDlet midlet;

	private Image cacheImage;

	// Expected values for the integrity checks
	private static int checkValue6 = -598366446;
	private static long checkValue7 = 408513641;
	private static long checkValue15 = -746064438;

	public GameCanvas(MIDlet app) {
		counterB = 64;
		durationMs = 2048L;
		elapsedMs = 0L;
		midlet = app;

		loadResources();
		setFullScreenMode(true);

		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Draws white text with a one-pixel black outline by first drawing it in black at the four
	 * orthogonal offsets.
	 */
	private static final void DrawEffect(Graphics drawGraphics, String s, int x, int y) {
		drawGraphics.setColor(0x000000);
		drawGraphics.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		drawGraphics.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		drawGraphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		drawGraphics.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		drawGraphics.setColor(0xffffff);
		drawGraphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void run() {
		// Frames while the canvas is hidden do not advance elapsedMs, so the loop spins until the
		// canvas is shown again.
		while (elapsedMs < durationMs) {
			if (isShown()) {
				long stopMs;
				long startMs = System.currentTimeMillis();

				updateFrame();
				repaint();
				serviceRepaints();

				stopMs = System.currentTimeMillis();
				int frameMs = (int) (stopMs - startMs);
				// Sleeps only the rest of the period. A frame taking 80 ms with period 64 does not
				// sleep but still counts 64.
				if (frameMs < counterB) {
					try {
						Thread.sleep(counterB - frameMs);
					} catch (Exception e) {
					}

					elapsedMs += counterB;
				} else {
					elapsedMs += counterB;
				}
			}
		}
		// Raising grMode stops the splash drawing in paint() and lets currentDisplayable() return
		// the current screen.
		incrementStage();

		try {
			startApplication();
		} catch (Exception e) {
		}
	}

	public void startThread() {
		new Thread(this).start();
	}

	private void updateFrame() {
	}

	public static Displayable currentDisplayable() {
		// Returns null until the stage counter reaches 1, even when a screen is current.
		return Display.getDisplay(midlet).getCurrent() == null ? null : grMode >= 1 ? Display.getDisplay(midlet).getCurrent() : null;
	}


	private void incrementStage() {
		grMode++;
	}

	/**
	 * Big-endian, so bytes 0x00,0x00,0x01,0x02 give 258.
	 */
	private static int readInt(byte[] bytes, int offset) {
		return (0xff & bytes[offset]) << 24 | (0xff & bytes[offset + 1]) << 16 | (0xff & bytes[offset + 2]) << 8 | 0xff & bytes[offset + 3];
	}

	private final byte[] digest() {
		byte[] result = new byte[20];
		finalizeInto(result, 0);
		return result;
	}

	// Pads the pending block, appends the bit length and writes the five state words
	private final void finalizeInto(byte[] out, int offset) {
		if (blockBuffer != null) {
			int pos = bufferFill;
			// Bits already processed plus pending bytes times 8; for example, 10 pending bytes
			// with none processed gives 80.
			long bitLength = bufferTime + (bufferFill << 3);
			blockBuffer[pos++] = (byte) -128;
			// The length fits in this block only if the 0x80 marker leaves pos at 56 or less.
			// Otherwise the block is zero-filled and processed, and padding continues in a fresh
			// block.
			if (pos > 56) {
				for (; pos < 64; pos++) blockBuffer[pos] = (byte) 0;
				sha1ProcessBlock(blockBuffer, 0);
				pos = 0;
			}
			for (; pos < 56; pos++) blockBuffer[pos] = (byte) 0;
			writeIntBigEndian(blockBuffer, 56, (int) (bitLength >> 32));
			writeIntBigEndian(blockBuffer, 60, (int) bitLength);
			sha1ProcessBlock(blockBuffer, 0);
			// Dropping the buffers makes a repeated call skip padding and only rewrite the five
			// words.
			blockBuffer = null;
			bufferInts = null;
		}
		writeIntBigEndian(out, offset, bufferOffset);
		writeIntBigEndian(out, offset + 4, bufferMark);
		writeIntBigEndian(out, offset + 8, bufferLimit);
		writeIntBigEndian(out, offset + 12, bufferCount);
		writeIntBigEndian(out, offset + 16, bufferIndex);
	}

	private byte headerTag = 2;
	private final byte[] keyBuffer = new byte[256];
	private int blockIndex, bufferLen;
	private int bufferOffset, bufferMark, bufferLimit, bufferCount, bufferIndex;
	private long bufferTime;
	private int bufferFill;
	private byte[] blockBuffer;
	private int[] bufferInts;
	private static int grMode;

	private final void updateDigest(byte[] input, int offset, int length) {
		// Tops up a partly filled block first. If the input cannot fill it, all of it falls
		// through and is appended.
		if (bufferFill > 0) {
			int space = 64 - bufferFill;
			if (length >= space) {
				System.arraycopy(input, offset, blockBuffer, bufferFill, space);
				sha1ProcessBlock(blockBuffer, 0);
				bufferFill = 0;
				offset += space;
				length -= space;
			}
		}
		// Whole 64-byte blocks are processed straight from the input without copying.
		for (/**/; length >= 64; length -= 64) {
			sha1ProcessBlock(input, offset);
			offset += 64;
		}
		System.arraycopy(input, offset, blockBuffer, bufferFill, length);
		bufferFill += length;
	}

	// Payload: tag byte, 7 salt bytes, then encrypted body ending in a 20-byte hash
	private byte[] decryptPayload(byte[] key, byte[] payload) {
		int payloadLen = payload.length;

		// Needs at least 36 bytes: 8 header bytes, 8 size and marker bytes, and 20 hash bytes.
		if (payloadLen >= 36 && payload[0] == headerTag) {
			sha1Init();
			updateDigest(payload, 1, 7);
			updateDigest(key, 0, key.length);
			// The stream key is the digest of the 7 salt bytes followed by the key, so each salt
			// yields a different keystream.
			rc4KeySchedule(digest());
			byte[] decrypted = new byte[payloadLen - 8];
			rc4Crypt(payload, 8, decrypted, 0, payloadLen - 8);
			sha1Init();
			updateDigest(payload, 0, 8);
			// Hashes the header plus the decrypted body minus its trailing 20 hash bytes; any
			// mismatch throws.
			updateDigest(decrypted, 0, payloadLen - 28);
			byte[] computedHash = digest();
			for (int i = 0; i < 20; i++) {
				if (computedHash[i] != decrypted[payloadLen - 28 + i]) throw new IllegalArgumentException();
			}
			int finalSize = readInt(decrypted, 0);
			int sanityCheck = readInt(decrypted, 4);
			byte[] realData = new byte[finalSize];
			// The second word must be -1. The following payloadLen - 36 bytes are copied into a
			// buffer sized by the first word.
			if (sanityCheck == -1) {
				System.arraycopy(decrypted, 8, realData, 0, payloadLen - 36);
				return realData;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	private byte[] loadPayload() {
		try {
			byte[] keyMaterial = new byte[16];
			System.arraycopy((unscrambleString("dh5cc11@").getBytes()), 0, keyMaterial, 0, 8);
			System.arraycopy((unscrambleString("1:2ffgc7").getBytes()), 0, keyMaterial, 8, 8);
			// Any failure, including a hash mismatch, returns null, which makes loadResources fail
			// and destroy the midlet.
			return decryptPayload(keyMaterial, data);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadResources() {
		try {
			data = loadPayload();
			int decryptedOffset = 0;
			// Each label starts as the decimal text of a big-endian int taken from consecutive
			// 4-byte slots; paint() unscrambles it later.
			for (int i = 0; i < labels3.length; i++) {
				labels3[i] = ((data[decryptedOffset] & 0xff) << 24 |
				        (data[decryptedOffset + 1] & 0xff) << 16 |
				        (data[decryptedOffset + 2] & 0xff) << 8 |
				        (data[decryptedOffset + 3] & 0xff)) + "";
				decryptedOffset = decryptedOffset + 4;
			}

			// Image bytes start at offset 80, after the label words.
			cacheImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (cacheImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	public void startApplication() throws Exception {
		((MainMidlet) midlet).dropCanvas();
		((MainMidlet) midlet).restoreCanvas();
	}

	public void paint(Graphics g) {
		if (grMode < 1) {
			// Decode one label per frame while the splash is shown
			if (labelIndex < 20) {
				labels3[labelIndex] = unscrambleString(labels3[labelIndex]);
				labelIndex++;
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);

			// Anchor 3 is HCENTER|VCENTER, which centres the image on the screen.
			if (cacheImage != null) g.drawImage(cacheImage, getWidth() / 2, getHeight() / 2, 3);
		}
	}

	public static boolean checkIntegrity15() {
		// Returns true on mismatch. Because the hash is offset by elapsedMs, the result also
		// depends on how long the splash ran.
		return !(checkValue15 == (computeStringHash(labels3[15]) - elapsedMs));
	}

	public static boolean checkIntegrity6() {
		return !(checkValue6 == computeStringHash(labels3[6]) - elapsedMs);
	}

	public static boolean checkIntegrity7() {
		return !(checkValue7 == computeStringHash(labels3[7]) - elapsedMs);
	}
}
