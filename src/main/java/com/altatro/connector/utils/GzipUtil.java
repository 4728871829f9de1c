/*
 * Compresses a byte array to gzip in memory, starting the buffer at half the input size, so 1000
 * bytes start with a capacity of 500.
 */
package com.altatro.connector.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public final class GzipUtil {
	private GzipUtil() {}

	public static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(data.length / 2);
		try (GZIPOutputStream zipStream = new GZIPOutputStream(byteStream)) {
			zipStream.write(data);
		}
		return byteStream.toByteArray();
	}
}
