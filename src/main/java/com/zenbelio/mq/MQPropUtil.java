/*
 * Loads mq.properties from the working directory into one shared Properties object when the class
 * is first used, and returns string values with defaults. reload reads the file again only when
 * its modification time is newer than the last successful load. getOrDefault returns the default
 * while nothing has been loaded.
 */
package com.zenbelio.mq;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQPropUtil {

    private MQPropUtil() {
    }

    private static Logger log = LoggerFactory.getLogger(MQPropUtil.class);

    private static final String propFileName = "mq.properties";

    private static Properties prop;

    private static long lastModify = 0L;

    static {
        reload();//启动 reload属性值
    }

    public static void reload() {
        File f = new File(propFileName);
        System.out.println(f.getAbsoluteFile());
        if (!f.exists()) {
            log.error("mq.properties文件不存在");
            return;
        }
        //文件没有修改就不需要加载
        if (lastModify < f.lastModified()) {
            load(f);
        }
    }

    private static void load(File f) {
        log.info("加载mq.properties文件");
        try {
            prop = new Properties();
            try (FileReader reader = new FileReader(f)) {
                prop.load(reader);
            }
            lastModify = f.lastModified();
        } catch (Exception e) {
            // On a failed read lastModify is not updated, so the next reload tries again; prop
            // keeps whatever was read before the failure.
            e.printStackTrace();
        }

    }

    public static String getOrDefault(String key, String defaultValue) {
        // 配置文件未加载时使用默认值
        if (prop == null) {
            return defaultValue;
        }
        return (String) prop.getOrDefault(key, defaultValue); //优化版本的map.get 如果为空则置默认值
    }

}
