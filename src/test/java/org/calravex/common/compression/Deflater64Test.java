/*
 * Tests __Deflater64 by compressing seeded pseudo-random data and decoding it with both Inflater64
 * and java.util.zip, so output that passes is standard Deflate and not just readable by its own
 * decoder. The static text and deflate helpers also produce input for Inflater64Test.
 */
package org.calravex.common.compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;

public class Deflater64Test {
	/**
	 * Appends seeded random words until the length reaches size, so the result may overrun size by
	 * one word and its separator.
	 */
	static byte[] text(final int size) {
		final String[] words = "the quick brown fox jumps over a lazy dog while some other words come along".split(" ");
		final Random random = new Random(7);
		final StringBuilder text = new StringBuilder();
		while (text.length() < size) {
			text.append(words[random.nextInt(words.length)]).append(random.nextInt(9) == 0 ? ".\n" : " ");
		}
		return text.toString().getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] deflate(final __Deflater64 deflater, final byte[] data, final int level, final boolean deflate64) {
		deflater.setInput(data, 0, data.length);
		return deflater.deflate(level, deflate64);
	}

	static byte[] inflate(final byte[] compressed, final boolean deflate64) {
		final Inflater64 inflater = new Inflater64();
		inflater.setInput(compressed, 0, compressed.length);
		return inflater.inflate(deflate64);
	}

	// Decodes raw Deflate with java.util.zip, a decoder independent of this library.
	static byte[] zipInflate(final byte[] compressed) throws Exception {
		final Inflater inflater = new Inflater(true);
		inflater.setInput(compressed);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		while (!inflater.finished()) {
			final int n = inflater.inflate(buffer);
			// Zero output while the inflater still wants input means the data stopped before the
			// final block; without this check the loop would never end.
			if (n == 0 && inflater.needsInput()) {
				throw new AssertionError("truncated stream");
			}
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void assertReadsBack(final byte[] data, final byte[] compressed) throws Exception {
		assertArrayEquals(data, inflate(compressed, false));
		assertArrayEquals(data, zipInflate(compressed));
	}

	@Test
	public void compressesTextToDeflate() throws Exception {
		final byte[] data = text(4000);
		final byte[] compressed = deflate(new __Deflater64(), data, 6, false);
		assertTrue(compressed.length < data.length / 2);
		assertReadsBack(data, compressed);
	}

	@Test
	public void levelZeroStoresBlocksOfAtMost65535Bytes() throws Exception {
		final byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		final byte[] compressed = deflate(new __Deflater64(), data, 0, false);
		// The data needs two stored blocks of 65535 and 34465 bytes. Each has a five-byte header:
		// the block bits padded to a byte, then LEN and NLEN of two bytes each.
		assertEquals(100000 + 2 * 5, compressed.length);
		// First header: not final, stored; LEN 65535 and NLEN 0.
		assertEquals(0, compressed[0]);
		// LEN is little-endian, so 65535 is the bytes 0xFF 0xFF, and each reads as -1 in a signed
		// Java byte.
		assertEquals(-1, compressed[1]);
		assertEquals(-1, compressed[2]);
		assertEquals(0, compressed[3]);
		assertReadsBack(data, compressed);
	}

	@Test
	public void deflate64CodesRepeatsLongerThan258() {
		final byte[] block = new byte[1000];
		new Random(2).nextBytes(block);
		final byte[] data = new byte[5000];
		for (int i = 0; i < 5; i++) {
			System.arraycopy(block, 0, data, i * 1000, 1000);
		}
		// Deflate caps a match at 258 bytes, so it must split a 4000-byte repeat at distance 1000,
		// while Deflate64 can code longer matches; its output must therefore be strictly smaller.
		final byte[] compressed = deflate(new __Deflater64(), data, 9, true);
		assertTrue(compressed.length < deflate(new __Deflater64(), data, 9, false).length);
		assertArrayEquals(data, inflate(compressed, true));
	}

	// Skewed byte frequencies make Huffman trees deeper than 15, the longest code Deflate allows.
	@Test
	public void limitsCodeLengthsTo15() throws Exception {
		final Random random = new Random(42);
		final byte[] data = new byte[300000];
		for (int i = 0; i < data.length; i++) {
			int k = 0;
			// Each extra step has probability one half, so the bytes k*5 and k*5+1 become about
			// twice as rare each time k rises by one.
			while (k < 40 && random.nextBoolean()) {
				k++;
			}
			data[i] = (byte) (k * 5 + random.nextInt(2));
		}
		assertReadsBack(data, deflate(new __Deflater64(), data, 6, false));
	}

	@Test
	public void choosesTheSmallestBlock() throws Exception {
		final byte[] data = "hello hello hello world".getBytes(StandardCharsets.US_ASCII);
		final byte[] compressed = deflate(new __Deflater64(), data, 6, false);
		// The fixed block takes 14 bytes, the stored one 28, a dynamic one more.
		assertEquals(1, compressed[0] >> 1 & 3);
		assertTrue(compressed.length <= 14);
		assertReadsBack(data, compressed);
	}

	@Test
	public void secondDeflateOnSameObjectReadsBack() throws Exception {
		final __Deflater64 deflater = new __Deflater64();
		// The first output is discarded; decoding the second with java.util.zip shows that nothing
		// left over from the first run leaks into it.
		deflate(deflater, "abcabcabc".getBytes(StandardCharsets.US_ASCII), 6, false);
		final byte[] data = text(14000);
		assertArrayEquals(data, zipInflate(deflate(deflater, data, 6, false)));
	}
}
