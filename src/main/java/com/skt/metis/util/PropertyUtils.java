package com.skt.metis.util;

import com.skt.metis.exceptions.MetisException;

import java.io.InputStream;
import java.util.Properties;

public class PropertyUtils {
    private final Properties configProp;



    private PropertyUtils() {
        configProp  = new Properties();
        // A missing resource gives a null stream, so load throws and the failure is wrapped below.
        // The stream is closed when the load ends.
        try (final InputStream in = this.getClass().getClassLoader().getResourceAsStream("metis.properties")) {
            configProp.load(in);
        } catch (final Exception e) {
            throw new MetisException("Reading properties is failed.", e);
        }
    }

    /**
     * INSTANCE is built on the first getInstance call, and the JVM's class initialisation runs it
     * only once.
     */
    private static class LazyHolder {
        private static final PropertyUtils INSTANCE = new PropertyUtils();
    }

    public static PropertyUtils getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Returns null when the key is absent.
     */
    public String getProperty(final String key) {
        return configProp.getProperty(key);
    }
}
