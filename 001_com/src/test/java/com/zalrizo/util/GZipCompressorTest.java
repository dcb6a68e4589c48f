package com.zalrizo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.zalrizo.bytes.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * Data round-trips through the compressor whatever its size (above the limits the reused buffers
 * are dropped), and data whose length header does not match is refused.
 */
public class GZipCompressorTest {

	@Test
	public void roundTripsSmallAndLargeData() throws Exception {
		ICompressor c = ThreadSafeCompressor.getInstance();
		Random random = new Random(7);
		// 600 KB is above the reuse limits, and 3 KB after it falls back below them. The round
		// trip must hold after the large buffers are dropped.
		for (int size : new int[] {5 * 1024, 600 * 1024, 3 * 1024}) {
			byte[] source = new byte[size];
			random.nextBytes(source);
			assertArrayEquals(source, c.unzip(c.zip(source)));
		}
	}

	@Test
	public void dataLongerOrShorterThanItsHeaderIsRefused() throws Exception {
		for (int header : new int[] {10, 30}) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(bytes);
			// The length header goes inside the gzip stream ahead of 20 data bytes. A header of 10
			// is shorter than the data and 30 is longer.
			ByteUtils.putInt(out, header);
			out.write(new byte[20]);
			out.close();
			try {
				new GZipCompressor().unzip(bytes.toByteArray());
				fail("header " + header + " accepted for 20 bytes");
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}
