/*
 * Points cs.logfile at a temporary file and checks WebUtil.simpleLog. Each call appends a
 * timestamp with milliseconds and a numeric zone offset, then a space and the message. An
 * exception adds its toString on the next line.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebUtilTest {

    @Test
    void appendsTimeStampedLinesToTheLogFile(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("webbridge.log");
        System.setProperty("cs.logfile", log.toString());
        WebUtil.simpleLog("first");
        WebUtil.simpleLog("second", new IllegalStateException("broken"));

        List<String> lines = Files.readAllLines(log);
        assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4} first"), lines.get(0));
        assertTrue(lines.get(1).endsWith(" second"), lines.get(1));
        assertEquals("java.lang.IllegalStateException: broken", lines.get(2));
    }
}
