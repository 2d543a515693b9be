package com.jalrorio.iosystem.core;

import java.time.format.DateTimeFormatter;

public class Utils {

    /**
     * Default date and time format of file names; it holds no character a path forbids.
     */
    public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
}
