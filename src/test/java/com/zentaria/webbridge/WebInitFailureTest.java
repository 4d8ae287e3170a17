/*
 * With cs.root passed without a value the engine cannot start, so INIT_SESSION is answered with
 * 101 and the reason as a string instead of 102.
 */
package com.zentaria.webbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

class WebInitFailureTest {

    @Test
    void initSessionFailsWithTheReasonWhenTheEngineCannotStart() throws Exception {
        Tomcat tomcat = TestServer.start("cs.root");
        try {
            TestServer.Client client = new TestServer.Client(tomcat, "/websocket");
            client.send(1, "product", "tag");
            ByteBuffer answer = client.receive();
            assertEquals(101, answer.getInt());
            assertEquals("No ZENTARIA root found.", TestServer.string(answer));
        } finally {
            tomcat.stop();
        }
    }
}
