/*
 * Checks that a configured url overrides the default, here ActiveMQ's in-VM broker with
 * persistence off, and that an absent key yields the default.
 */
package com.zenbelio.mq;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MQPropUtilTest {

    @Test
    public void keyInTheFileWinsAndAnAbsentKeyGivesTheDefault() {
        assertEquals("vm://localhost?broker.persistent=false",
                MQPropUtil.getOrDefault("url", "tcp://localhost:61616"));
        assertEquals("fallback", MQPropUtil.getOrDefault("absent", "fallback"));
    }
}
