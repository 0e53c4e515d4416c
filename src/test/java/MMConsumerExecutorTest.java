/*
 * Wires MMConsumerExecutor to both incoming channels and a queue to the show-interval channel. It
 * then checks that a map with modeljson sent each way yields exactly one latency report per
 * direction, while a map without modeljson yields none. Each report must also be printed to
 * System.out.
 */
import com.zenbelio.mq.MessageUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MMConsumerExecutorTest {

    @Test
    public void forwardsTheLatencyOfEachDirectionAndDropsIncompleteMaps() throws Exception {
        BlockingQueue<Map<String, String>> shown = new LinkedBlockingQueue<>();
        // Collecting show-interval maps in a queue lets the test wait on them with a timeout
        // instead of sleeping.
        MessageUtil.add2ShowIntervalExecutor(shown::add);
        MessageUtil.addMM2TenaMessageExecutor(new MMConsumerExecutor());
        MessageUtil.addTena2MMMessageExecutor(new MMConsumerExecutor());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Map<String, String> noModel = new HashMap<>();
            noModel.put("name", "tank");
            // The test expects this map, which lacks modeljson, to be dropped; the final poll
            // fails otherwise.
            MessageUtil.sendToTena(noModel);
            Map<String, String> model = new HashMap<>();
            model.put("name", "tank");
            model.put("modeljson", "{}");
            MessageUtil.sendToTena(model);
            MessageUtil.sendToMM(model);

            Set<String> directions = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                // A timeout returns null, so a missing report ends the test with a
                // NullPointerException on the next line.
                Map<String, String> map = shown.poll(5, TimeUnit.SECONDS);
                // A report holds only interval and direction, e.g. interval=12 and
                // direction=MM2TENA.
                assertEquals(2, map.size());
                assertTrue(Long.parseLong(map.get("interval")) >= 0);
                directions.add(map.get("direction"));
                // run prints the direction, then the same interval
                String printed = map.get("direction") + "\\R" + map.get("interval");
                assertTrue(out.toString(), Printed.waitFor(out, printed));
            }
            assertEquals(Set.of("MM2TENA", "TENA2MM"), directions);
            // One more second with nothing proves that no third report arrives, from the
            // incomplete map or from a duplicate.
            assertNull(shown.poll(1, TimeUnit.SECONDS));
        } finally {
            System.setOut(original);
        }
    }
}
