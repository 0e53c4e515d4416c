/*
 * Tests MessageUtil against the broker at the configured url. Each send must reach the executors
 * of its direction with direction and sendTime added, empty maps and non-map messages must be
 * skipped, and a registration tried while the broker is unreachable must not block a later one.
 */
package com.zenbelio.mq;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessageUtilTest {

    /**
     * Builds a fresh one-entry map for each call, so each send starts from name=tank alone.
     */
    private static Map<String, String> model() {
        Map<String, String> map = new HashMap<>();
        map.put("name", "tank");
        return map;
    }

    /**
     * Registers a queue as executor through add and sends a new model through send. The delivered
     * map must keep name and gain the given direction and a sendTime no earlier than the moment
     * before sending.
     */
    private static void assertDelivered(Consumer<IMessageExecutor> add,
            Consumer<Map<String, String>> send, String direction) throws Exception {
        BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
        add.accept(received::add);
        long before = System.currentTimeMillis();
        send.accept(model());

        Map<String, String> map = received.poll(5, TimeUnit.SECONDS);
        assertEquals("tank", map.get("name"));
        assertEquals(direction, map.get("direction"));
        assertTrue(Long.parseLong(map.get("sendTime")) >= before);
    }

    @Test
    public void sendToTenaReachesMM2TenaExecutors() throws Exception {
        assertDelivered(MessageUtil::addMM2TenaMessageExecutor, MessageUtil::sendToTena, "MM2TENA");
    }

    @Test
    public void sendToMMReachesTena2MMExecutors() throws Exception {
        assertDelivered(MessageUtil::addTena2MMMessageExecutor, MessageUtil::sendToMM, "TENA2MM");
    }

    @Test
    public void skipsEmptyMapsAndMessagesThatAreNotMaps() throws Exception {
        BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
        MessageUtil.addMM2TenaMessageExecutor(received::add);
        MessageUtil.sendToTena(new HashMap<>());
        // A plain JMS text message is published straight to the mm2Tena topic, bypassing
        // MessageUtil, to check that the receiving side ignores non-map messages.
        Connection connection = new ActiveMQConnectionFactory(
                MQPropUtil.getOrDefault("url", null)).createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(session.createTopic("mm2Tena"))
                    .send(session.createTextMessage("not a map"));
        } finally {
            connection.close();
        }
        MessageUtil.sendToTena(model());

        assertEquals("tank", received.poll(5, TimeUnit.SECONDS).get("name"));
        // Exactly one delivery is expected, so the empty map and the text message must both have
        // been skipped.
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void registeringWhileTheBrokerIsUnreachableIsTriedAgainLater() throws Exception {
        Field url = MessageUtil.class.getDeclaredField("url");
        url.setAccessible(true);
        Object reachable = url.get(null);
        // With create=false the ActiveMQ vm transport starts no embedded broker, so connecting
        // fails; url is restored in finally for the later registration and other tests.
        url.set(null, "vm://unreachable?create=false");
        try {
            MessageUtil.add2ShowIntervalExecutor(map -> { });
        } finally {
            url.set(null, reachable);
        }

        BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
        MessageUtil.add2ShowIntervalExecutor(received::add);
        MessageUtil.sendToShowInterval(model());
        assertEquals("tank", received.poll(5, TimeUnit.SECONDS).get("name"));
    }
}
