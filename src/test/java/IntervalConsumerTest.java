/*
 * Registers an IntervalConsumer for show-interval messages and expects a map with interval 8123
 * and direction TENA2MM to be reported on System.err, which is swapped for a buffer and restored
 * afterwards.
 */
import com.zenbelio.mq.MessageUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class IntervalConsumerTest {

    @Test
    public void showsIntervalAndDirection() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream original = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            MessageUtil.add2ShowIntervalExecutor(new IntervalConsumer());
            Map<String, String> map = new HashMap<>();
            map.put("interval", "8123");
            map.put("direction", "TENA2MM");
            MessageUtil.sendToShowInterval(map);
            // Dot does not match line breaks, so the class name, the interval and the direction
            // must appear on one line, in that order.
            assertTrue(err.toString(), Printed.waitFor(err, "IntervalConsumer.*8123.*TENA2MM"));
        } finally {
            System.setErr(original);
        }
    }
}
