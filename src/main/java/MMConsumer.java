/*
 * Prints each received message map in full to standard output.
 */
import com.zenbelio.mq.IMessageExecutor;

import java.util.Map;

class MMConsumer implements IMessageExecutor {

    @Override
    public void execute(Map<String, String> map) {
        System.out.println(map);
    }
}
