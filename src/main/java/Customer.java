/*
 * Registers an MMConsumer as a listener on the show-interval topic, so each message published
 * there is printed as a map.
 */
import com.zenbelio.mq.IMessageExecutor;
import com.zenbelio.mq.MessageUtil;

public class Customer {

    public static void main(String[] args) throws Exception {
        IMessageExecutor executor = new MMConsumer();
        MessageUtil.add2ShowIntervalExecutor(executor);

    }

    public long getCurrentMills() {
        return System.currentTimeMillis();
    }

}
