/*
 * Feeds Inflater64 raw Deflate streams from java.util.zip and from __Deflater64, including broken
 * ones. It checks that good input decodes exactly and bad input yields null, also on an object
 * that has just failed.
 */
package org.calravex.common.compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

public class Inflater64Test {
	private static byte[] inflate(final Inflater64 inflater, final byte[] compressed) {
		inflater.setInput(compressed, 0, compressed.length);
		return inflater.inflate(false);
	}

	// java.util.zip writes these 60,000 random letters as several dynamic blocks.
	@Test
	public void decompressesDeflateFromJavaUtilZip() {
		final Random random = new Random(3);
		final byte[] data = new byte[60000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ('a' + random.nextInt(26));
		}
		// The true argument selects raw Deflate with no zlib wrapper, which is the form Inflater64
		// is given here.
		final Deflater deflater = new Deflater(9, true);
		deflater.setInput(data);
		deflater.finish();
		// A buffer the size of the input is enough because 26 letters carry under five bits each,
		// so a single deflate call holds the whole output.
		final byte[] buffer = new byte[data.length];
		final int size = deflater.deflate(buffer);
		assertArrayEquals(data, inflate(new Inflater64(), Arrays.copyOf(buffer, size)));
	}

	@Test
	public void badInputReturnsNull() {
		// When no input has been set, inflate yields null.
		assertNull(new Inflater64().inflate(false));
		// Block type 3 is reserved.
		assertNull(inflate(new Inflater64(), new byte[] { 7, 0, 0, 0 }));
		// Stored block whose NLEN is not the complement of LEN.
		assertNull(inflate(new Inflater64(), new byte[] { 1, 3, 0, 0, 0, 'a', 'b', 'c' }));
		// Stream cut off before its end-of-block code.
		final byte[] whole = Deflater64Test.deflate(new __Deflater64(), Deflater64Test.text(3000), 6, false);
		assertNull(inflate(new Inflater64(), Arrays.copyOf(whole, whole.length / 2)));
	}

	@Test
	public void readsGoodStreamAfterFailing() {
		final Inflater64 inflater = new Inflater64();
		// 0xFF starts a final block of reserved type 3, so this call fails; the same object must
		// then still decode a good stream.
		assertNull(inflate(inflater, new byte[] { (byte) 0xFF, (byte) 0xFF, 1, 2 }));
		final byte[] data = Deflater64Test.text(3000);
		assertArrayEquals(data, inflate(inflater, Deflater64Test.deflate(new __Deflater64(), data, 6, false)));
	}
}
