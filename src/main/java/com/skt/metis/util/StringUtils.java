package com.skt.metis.util;

import java.io.File;

public class StringUtils {

    /**
     * The last part of a path: "/data/series.csv" gives "series.csv".
     */
    public static String getFileName(String path) {
        return new File(path).getName();
    }
}
