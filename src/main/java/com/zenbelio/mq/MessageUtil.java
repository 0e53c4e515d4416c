/*
 * Publishes and receives string maps over three ActiveMQ topics (named by default tena2MM, mm2Tena
 * and showInterval), each with its own static connection, session, producer and consumer. The
 * first send or listener registration on a channel opens it, guarded by that channel's load flag.
 * sendToTena and sendToMM stamp direction and sendTime into the map; sendToShowInterval forwards
 * the map unchanged. Listeners turn each MapMessage into a map of strings and hand it to an
 * IMessageExecutor. The close methods release a channel's objects but leave its load flag set.
 */
package com.zenbelio.mq;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageUtil {
    private MessageUtil() {
    }

    /**
     * The isMMLoad, isTenaLoad and siLoad flags each guard a one-time init; they are set only when
     * init opened the session, so a failed init is tried again on the next call.
     */
    private static boolean isMMLoad = false;


    private static Logger log = LoggerFactory.getLogger(MessageUtil.class);

    /**
     * Default broker URL, replaced in the static block below when mq.properties defines url.
     */
    private static String url = ActiveMQConnection.DEFAULT_BROKER_URL;

    private static String tena2MMTopic = "tena2MM";
    private static String mm2TenaTopic = "mm2Tena";

    // 从 mq.properties 读取配置，缺省时使用默认值
    static {
        // Reading MQPropUtil here runs its static initializer, which loads mq.properties; these
        // values are read once at class load, so a later MQPropUtil.reload does not change them.
        url = MQPropUtil.getOrDefault("url", ActiveMQConnection.DEFAULT_BROKER_URL);
        tena2MMTopic = MQPropUtil.getOrDefault("tena2MM", "tena2MM");
        mm2TenaTopic = MQPropUtil.getOrDefault("mm2Tena", "mm2Tena");
        // siId is declared further down without an initializer, so the value assigned here is
        // kept.
        siId = MQPropUtil.getOrDefault("showInterval", "showInterval");
    }


    /**
     * State of the mm2Tena channel, shared by sendToTena, listener registration and closeMM2Tena.
     */
    private static ConnectionFactory connectionFactory = null;
    private static Connection connection = null;
    private static Session mmSession = null;
    private static MessageProducer mmProducer = null;
    private static Destination mmDestination = null;
    private static MessageConsumer mmConsumer = null;

    //ShowInterval
    private static ConnectionFactory siConnectionFactory;
    /**
     * State of the show-interval channel, used by sendToShowInterval, add2ShowIntervalExecutor and
     * closeToInterval.
     */
    private static Connection siConnection;
    private static Session siSession;
    private static MessageProducer siProducer;
    private static MessageConsumer siConsumer;
    private static Destination siDestination;

    private static boolean siLoad = false;

    private static String siId;


    /**
     * Picks which of the three channels addMessageExecutor opens and listens on; ToIntervalShow is
     * the show-interval channel.
     */
    private enum Direction {
        MM2TENA,
        TENA2MM,
        ToIntervalShow
    }

    public static void addMM2TenaMessageExecutor(IMessageExecutor executor) {
        addMessageExecutor(Direction.MM2TENA, executor);
    }

    public static void addTena2MMMessageExecutor(IMessageExecutor executor) {
        addMessageExecutor(Direction.TENA2MM, executor);
    }

    // 第一次使用时初始化对应方向的连接，再注册监听器
    private static void addMessageExecutor(Direction direction, IMessageExecutor executor) {
        if (executor == null) {
            log.error("addMessageExecutor 参数为空");
            return;
        }

        // Opens the channel once; the flag becomes true only when a session was created, so a
        // failed open is attempted again on the next call.
        if (direction == Direction.TENA2MM) {
            if (!isTenaLoad) {
                initTena2MM();
                isTenaLoad = tenaSession != null;
            }
        } else if (direction == Direction.MM2TENA) {
            if (!isMMLoad) {
                initMM2Tena();
                isMMLoad = mmSession != null;
            }
        } else {
            if (!siLoad) {
                initSI();
                siLoad = siSession != null;
            }

        }

        // Each call creates a new consumer and stores only the latest in the channel's field;
        // earlier consumers keep receiving and are closed when their session is closed.
        try {
            MessageConsumer consumer = null;
            if (direction == Direction.TENA2MM) {
                // If init failed, the session is null; the NullPointerException is caught below.
                consumer = tenaSession.createConsumer(tenaDestination);
                tenaConsumer = consumer;
            } else if (direction == Direction.MM2TENA) {
                consumer = mmSession.createConsumer(mmDestination);
                mmConsumer = consumer;
            } else {
                consumer = siSession.createConsumer(siDestination);
                siConsumer = consumer;
            }

            // Exceptions from the executor are logged and swallowed here, so onMessage always
            // returns normally and the auto-acknowledged message counts as delivered.
            consumer.setMessageListener(new MessageListener() {
                public void onMessage(Message message) {
                    try {
                        Map<String, String> map = translateMessage2Map(message);
                        // A message that is not a MapMessage is dropped after logging.
                        if (map == null) {
                            log.error("addMMListener Message不是MapMessage类型 , 加入监听器失败");
                            return;
                        }
                        executor.execute(map);
                    } catch (Exception e) {
                        log.error(e.getMessage());
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies every entry of a MapMessage into a new HashMap, turning each value into a string by
     * concatenation: an int 42 becomes "42" and a null value becomes "null". Returns null for any
     * other message type or when reading the entries throws.
     */
    private static Map<String, String> translateMessage2Map(Message message) {
        if (message instanceof MapMessage) {
            MapMessage mapMessage = (MapMessage) message;
            Map<String, String> map = new HashMap<>();
            try {
                Enumeration<String> mapNames = mapMessage.getMapNames();
                while (mapNames.hasMoreElements()) {
                    String key = mapNames.nextElement();
                    //数据统一转为string类型
                    String value = mapMessage.getObject(key) + "";
                    map.put(key, value);
                }
                return map;
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
        // Also reached after a JMSException, in which case the logged type is the MapMessage
        // implementation.
        log.error("message 类型是: {}", message.getClass().getSimpleName());
        return null;
    }

    /**
     * Clock used both to stamp sendTime and, on the receiving side, to compute interval = now -
     * sendTime; a message stamped 1000 and handled at 1250 gives 250 ms.
     */
    public static long getCurrentTimeMills() {
        return System.currentTimeMillis();
    }


    /**
     * Publishes the map as-is to the show-interval topic, with no sendTime or direction added;
     * empty maps are not sent.
     */
    public static void sendToShowInterval(Map<String, String> map) {
        if (map == null || map.size() < 1) {
            log.info("send2ShowInterval 中传入参数为空");
            return;
        }

        if (!siLoad) {
            initSI();
            siLoad = siSession != null;
        }

        // When the channel could not be opened, the map is dropped; initSI has already logged the
        // cause.
        if (siSession != null) {
            try {
                MapMessage mapMessage = siSession.createMapMessage();
                translateMapToMapMessage(map, mapMessage);
                siProducer.send(mapMessage);
            } catch (Exception e) {
                log.error("sendToShowInterval 失败 , map：{}，失败原因:{}", map, e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Listens on the same topic that sendToShowInterval publishes to.
     */
    public static void add2ShowIntervalExecutor(IMessageExecutor executor) {

        addMessageExecutor(Direction.ToIntervalShow, executor);


    }

    /**
     * Closes consumer, producer, session and connection in that order; the first exception skips
     * the remaining steps. The fields keep their references afterwards.
     */
    public static void closeToInterval() {
        try {
            if (siConsumer != null) {
                siConsumer.close();
            }

            if (siProducer != null) {
                siProducer.close();
            }

            if (siSession != null) {
                siSession.close();
            }

            if (siConnection != null) {
                siConnection.close();
            }

        } catch (Exception e) {
            log.error("closeToInterval 失败 {}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens the show-interval channel with ActiveMQ's default user and password, a non-transacted
     * auto-acknowledge session and the topic named by siId. If the connection or session cannot be
     * created, siSession stays null, so the caller's flag stays false.
     */
    private static void initSI() {
        try {
            siConnectionFactory = new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER,
                    ActiveMQConnection.DEFAULT_PASSWORD, url);
            siConnection = siConnectionFactory.createConnection();
            siConnection.start();
            siSession = siConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            siDestination = siSession.createTopic(siId);
            siProducer = siSession.createProducer(siDestination);
        } catch (Exception e) {
            log.error("initSI 失败.{}", e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Publishes on the mm2Tena topic. direction and sendTime are written into the caller's own map
     * before copying, so the caller sees them afterwards and any earlier sendTime is overwritten.
     * Empty maps are skipped without a log entry.
     */
    public static void sendToTena(Map<String, String> map) {
        if (map == null || map.size() < 1) {
            return;
        }

        if (!isMMLoad) {
            initMM2Tena();
            isMMLoad = mmSession != null;
        }

        if (mmSession != null) {
            try {
                // Receivers subtract this stamp from their own clock to get the interval.
                map.put("sendTime", "" + getCurrentTimeMills());
                map.put("direction", "MM2TENA");
                MapMessage mapMessage = mmSession.createMapMessage();
                translateMapToMapMessage(map, mapMessage);
                mmProducer.send(mapMessage);
            } catch (JMSException e) {
                log.error(e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Same steps as initSI, using the mm2Tena topic name; failures are only printed.
     */
    private static void initMM2Tena() {
        try {
            connectionFactory = new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER,
                    ActiveMQConnection.DEFAULT_PASSWORD, url);
            connection = connectionFactory.createConnection();
            connection.start();
            //session
            //(boolean transacted, int acknowledgeMode)
            //The first argument here denotes that the session is not transacted
            //The second argument implies that we want the consumer to immediately send an acknowledgment to the broker upon reading a message.
            mmSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // A topic is created, so every subscriber gets each message.
            mmDestination = mmSession.createTopic(mm2TenaTopic);

            // The same session also serves consumers registered through addMM2TenaMessageExecutor.
            mmProducer = mmSession.createProducer(mmDestination);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each entry as a string property. An exception ends the loop, so keys after it are
     * left out of the message, and the caller still sends it.
     */
    private static void translateMapToMapMessage(Map<String, String> map, MapMessage mapMessage) {
        try {
            for (String key : map.keySet()) {
                mapMessage.setString(key, map.getOrDefault(key, ""));
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    //Closes
    public static void closeMM2Tena() {
        // Releases in reverse order of creation: consumer, producer, session, then connection.
        try {

            if (mmConsumer != null) {
                mmConsumer.close();
            }

            if (mmProducer != null) {
                mmProducer.close();
            }

            if (mmSession != null) {
                mmSession.close();
            }

            if (connection != null) {
                connection.close();
            }

        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Mirror of sendToTena on the tena2MM topic, stamping direction TENA2MM into the caller's map;
     * unlike sendToTena, an empty map is logged.
     */
    public static void sendToMM(Map<String, String> map) {
        if (map == null || map.size() < 1) {
            log.error("sendToMM map为空.");
            return;
        }

        if (!isTenaLoad) {
            initTena2MM();
            isTenaLoad = tenaSession != null;
        }

        if (tenaSession != null) {
            try {
                map.put("direction", "TENA2MM");
                map.put("sendTime", "" + getCurrentTimeMills());
                MapMessage mapMessage = tenaSession.createMapMessage();
                translateMapToMapMessage(map, mapMessage);
                tenaProducer.send(mapMessage);
            } catch (Exception e) {
                log.error(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * State of the tena2MM channel; these initializers run at class load, before any method can
     * use the fields.
     */
    private static ConnectionFactory tenaConnectionFactory = null;
    private static Connection tenaConnection = null;
    private static Session tenaSession = null;
    private static MessageProducer tenaProducer = null;
    private static Destination tenaDestination = null;
    private static MessageConsumer tenaConsumer = null;

    /**
     * Same order and failure handling as closeMM2Tena, for the tena2MM channel.
     */
    public static void closeTena2MM() {
        try {

            if (tenaConsumer != null) {
                tenaConsumer.close();
            }

            if (tenaProducer != null) {
                tenaProducer.close();
            }

            if (tenaSession != null) {
                tenaSession.close();
            }

            if (tenaConnection != null) {
                tenaConnection.close();
            }

        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }


    private static boolean isTenaLoad = false;

    /**
     * Opens the tena2MM channel in the same steps as the other init methods.
     */
    private static void initTena2MM() {
        try {
            tenaConnectionFactory = new ActiveMQConnectionFactory(
                    ActiveMQConnection.DEFAULT_USER, ActiveMQConnection.DEFAULT_PASSWORD, url);
            tenaConnection = tenaConnectionFactory.createConnection();
            tenaConnection.start();
            // 在主题上创建生产者
            tenaSession = tenaConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            tenaDestination = tenaSession.createTopic(tena2MMTopic);
            tenaProducer = tenaSession.createProducer(tenaDestination);
        } catch (Exception e) {
            log.error(e.getMessage());
            // Clearing the session on any failure, even after it was created, keeps isTenaLoad
            // false so the next call opens the channel again.
            tenaSession = null;
            e.printStackTrace();
        }
    }

}
