/*
 * Callback contract: each incoming message arrives here already converted to a map of string keys
 * and string values.
 */
package com.zenbelio.mq;

import java.util.Map;

//消息处理器
public interface IMessageExecutor {
    void execute(Map<String, String> map);
}
