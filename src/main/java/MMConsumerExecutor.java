/*
 * Subclass of the template executor: prints the direction and the interval that the base execute
 * stored in the map before calling run.
 */
import com.zenbelio.mq.AbstractMessageExecutor;

import java.util.Map;

class MMConsumerExecutor extends AbstractMessageExecutor {
    @Override
    protected void run(Map<String, String> map) {
        System.out.println(map.get("direction"));
        System.out.println(map.get("interval"));
    }
}
