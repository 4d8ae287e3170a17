/*
 * Writes named byte blobs to a file in a binary layout: a varint-length-prefixed UTF-8 header
 * string, a 4-byte little-endian entry count, then for each entry its 4-byte little-endian data
 * length, its varint-prefixed UTF-8 name and the raw data. fields must hold the header at index 0,
 * followed by name and byte[] pairs.
 */
package com.zentaria.webbridge;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DataSender {
	private static final int CHUNK_SIZE = 16384; // 16 kB
	private Object[] fields;
	private String path;

	public DataSender(Object[] fields, String path) {
		this.fields = fields;
		this.path = path;
	}

	public void send() throws IOException {
		File file = new File(path);
		BufferedOutputStream output = new BufferedOutputStream(
				new FileOutputStream(file), CHUNK_SIZE);
		try {
			writeString(output, (String) fields[0]);
			// The pair count comes from the array length: 5 fields give (5-1)/2 = 2 entries.
			output.write(toLittleEndianBytes((fields.length - 1) / 2));

			for (int i = 1; i < fields.length; i += 2) {
				String name = (String) fields[i];
				byte[] data = (byte[]) fields[i + 1];

				output.write(toLittleEndianBytes(data.length));
				writeString(output, name);
				output.write(data);
			}
			output.flush();
		} finally {
			output.close();
		}
	}

	private void writeString(BufferedOutputStream output, String s)
			throws IOException {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeVarInt(output, bytes.length);
		output.write(bytes);
	}

	/**
	 * Reverses the big-endian bytes that ByteBuffer produces, so 258 becomes 02 01 00 00.
	 */
	private byte[] toLittleEndianBytes(int number) {
		byte[] b = ByteBuffer.allocate(4).putInt(number).array();
		byte[] out = new byte[4];
		for (int i = 0; i < 4; i++)
			out[i] = b[3 - i];
		return out;
	}

	/**
	 * Writes seven bits per byte, lowest first, and sets the high bit while more bytes follow. 300
	 * gives 0xAC 0x02, and 0 still writes a single 0x00 byte.
	 */
	private void writeVarInt(BufferedOutputStream output, int value)
			throws IOException {
		do {
			byte b = (byte) (value & 0x7F);
			value >>= 7;
			if (value > 0) {
				b |= 0x80;
			}
			output.write(b);
		} while (value > 0);
	}
}
