package com.zenbelio.mq;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//模板模式
public abstract class AbstractMessageExecutor implements IMessageExecutor {

    /**
     * Template: execute validates the map, forwards the measured latency to the show-interval
     * topic, then calls run.
     */
    private static Logger log = LoggerFactory.getLogger(AbstractMessageExecutor.class);

    /**
     * A new instance for every message; init builds its map from that message's interval and
     * direction.
     */
    static class InnerRunnable implements Runnable {
        public Map<String, String> map = new HashMap<>();

        private long interval;
        private String direction;

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        @Override
        public void run() {
            // Runs on the single-thread executor, so sends to the show-interval topic happen one
            // at a time, off the listener thread.
            MessageUtil.sendToShowInterval(map);
        }

        public void init() {
            // Clearing first keeps only the two keys, interval and direction, in each forwarded
            // map.
            map.clear();
            // Stored as text, e.g. a latency of 35 becomes "35".
            map.put("interval", "" + interval);
            map.put("direction", direction);
        }
    }


    @Override
    public void execute(Map<String, String> map) {
        if (map == null || map.size() < 1) {
            log.info("{} map为空.", map);
            return;
        }


        // Both name and modeljson must be present or the message is dropped without calling run.
        if (!map.containsKey("name") || !map.containsKey("modeljson")) {
            log.info("{}中不包含name或modeljson，请检查", map);
            return;
        }

        // Only logs; processing continues, so a missing sendTime reaches the parse below.
        if (!map.containsKey("sendTime") || !map.containsKey("direction")) {
            log.info("不包含消息发送时间或发送消息方向");
        }

        // A missing or non-numeric sendTime throws NumberFormatException here, out of execute.
        long sendTime = Long.parseLong(map.get("sendTime"));

        // Latency in milliseconds: sent at 1000 and received at 1035 gives 35.
        long interval = MessageUtil.getCurrentTimeMills() - sendTime;

        try {
            // Each message gets its own runner, so messages from both channels never share a map.
            InnerRunnable runner = new InnerRunnable();
            runner.setInterval(interval);
            runner.setDirection(map.get("direction"));
            runner.init();
            executorService.submit(runner);
        } catch (Exception e) {
            log.error("给显示时间间隔软件发送消息失败.{}", e.getMessage());
        }
        // run sees the measured interval too, under the same key as the forwarded map.
        map.put("interval", "" + interval);
        // run is called even when forwarding failed, since that failure is caught above.
        run(map);

        log.debug("消息处理完毕.");
    }

    protected abstract void run(Map<String, String> map);

    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

}
