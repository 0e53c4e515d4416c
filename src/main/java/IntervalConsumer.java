/*
 * Logs the interval and direction values of each received message map; a null or empty map is
 * logged as empty and skipped, and a missing key logs as null.
 */
import com.zenbelio.mq.IMessageExecutor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntervalConsumer implements IMessageExecutor {
    private static Logger log = LoggerFactory.getLogger(IntervalConsumer.class);

    @Override
    public void execute(Map<String, String> map) {
        if (map == null || map.size() < 1) {
            log.info("IntervalConsumer 监听器传入参数为空.");
            return;
        }

        String interval = map.get("interval");
        String direction = map.get("direction");
        log.info("时间间隔: {}, 发送消息方向: {}", interval, direction);
    }
}
