/*
 * Checks that after all three channels are closed, sends on each of them reach none of the
 * executors registered before closing.
 */
package com.zenbelio.mq;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class MessageUtilCloseTest {

    @Test
    public void closedChannelsDeliverNothing() throws Exception {
        BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
        MessageUtil.addMM2TenaMessageExecutor(received::add);
        MessageUtil.addTena2MMMessageExecutor(received::add);
        MessageUtil.add2ShowIntervalExecutor(received::add);
        Map<String, String> map = new HashMap<>();
        map.put("name", "tank");
        MessageUtil.sendToShowInterval(map);
        // This first delivery confirms the show-interval path works before closing, so the later
        // empty poll means closing stopped delivery rather than setup never finishing.
        assertNotNull(received.poll(5, TimeUnit.SECONDS));

        MessageUtil.closeMM2Tena();
        MessageUtil.closeTena2MM();
        MessageUtil.closeToInterval();
        MessageUtil.sendToTena(map);
        MessageUtil.sendToMM(map);
        MessageUtil.sendToShowInterval(map);
        // One second of silence across all three channels is taken as proof that nothing got
        // through.
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }
}
