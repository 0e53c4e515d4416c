/*
 * Runs Customer.main, sends one map on the show-interval channel and expects its printed form on
 * System.out, which is swapped for a buffer and restored in the finally block.
 */
import com.zenbelio.mq.MessageUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class CustomerTest {

    @Test
    public void printsEveryMapSentToShowInterval() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Customer.main(new String[0]);
            Map<String, String> map = new HashMap<>();
            map.put("interval", "8");
            map.put("direction", "MM2TENA");
            MessageUtil.sendToShowInterval(map);
            // The opening brace is escaped because it is a regex metacharacter, and the map's
            // string form must appear within five seconds.
            assertTrue(out.toString(), Printed.waitFor(out, "\\{interval=8, direction=MM2TENA}"));
        } finally {
            System.setOut(original);
        }
    }
}
