/*
 * Pins the bytes DataSender writes: the first name with a length prefix, a little-endian count of
 * the name and data pairs, then per pair the data length as a little-endian int, the name and the
 * data.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSenderTest {

    @Test
    void writesNameCountAndLengthPrefixedBlocks(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("blocks.bin");
        byte[] big = new byte[200];
        String longName = "n".repeat(130);
        new DataSender(new Object[] { "set", "a", new byte[] { 7, 8 }, longName, big }, file.toString()).send();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] { 3, 's', 'e', 't', 2, 0, 0, 0 });
        expected.write(new byte[] { 2, 0, 0, 0, 1, 'a', 7, 8 });
        // 130 takes two prefix bytes: 0x82 carries the low seven bits, 2, with the high bit set,
        // and 0x01 adds 1 × 128.
        expected.write(new byte[] { (byte) 200, 0, 0, 0, (byte) 0x82, 0x01 });
        expected.write(longName.getBytes());
        expected.write(big);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file));
    }

    @Test
    void prefixesNamesWithTheirUtf8ByteLength(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("blocks.bin");
        new DataSender(new Object[] { "s\u00e4t" }, file.toString()).send();
        // ä takes two UTF-8 bytes, so three characters get prefix 4; the zero int is a count of no
        // pairs.
        assertArrayEquals(new byte[] { 4, 's', (byte) 0xc3, (byte) 0xa4, 't', 0, 0, 0, 0 }, Files.readAllBytes(file));
    }
}
