import com.zenbelio.mq.MessageUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Example caller of the sending side: sends one map, built from key=value arguments, each way.
 */
public class Producer {

    /**
     * Executors are registered before anything is sent, so the two maps sent below reach the
     * latency forwarder and its forwarded intervals reach IntervalConsumer.
     */
    public static void main(String[] args) throws Exception {
        MessageUtil.addMM2TenaMessageExecutor(new MMConsumerExecutor());
        MessageUtil.addTena2MMMessageExecutor(new MMConsumerExecutor());
        MessageUtil.add2ShowIntervalExecutor(new IntervalConsumer());

        Map<String, String> map = new HashMap<>();
        for (String arg : args) {
            // The limit of 2 keeps any later '=' in the value; an argument without '=' yields one
            // element, and pair[1] throws.
            String[] pair = arg.split("=", 2);
            map.put(pair[0], pair[1]);
        }
        MessageUtil.sendToTena(map);
        MessageUtil.sendToMM(map);

        // Wait a moment for the forwarded intervals.
        Thread.sleep(2000);
        MessageUtil.closeMM2Tena();
        MessageUtil.closeTena2MM();
        MessageUtil.closeToInterval();
        // The latency forwarder's thread never ends, so end here.
        System.exit(0);
    }
}
