/*
 * Holds the window title parts, the directory and file layout under the user's home directory, and
 * a JavaFX inline color style, as static constants in a class that cannot be instantiated.
 */
package com.lorvetro.signarstandaloneintegrable;

import java.io.File;

public final class AppConstants
{
    public static final String NAME = "Firmador Signar";
    public static final String VERSION = "3.0.0";
    /**
     * Built from the two constants above, giving "Firmador Signar 3.0.0".
     */
    public static final String TITLE = NAME + " " + VERSION;

    /**
     * LORVETRO_DIR is the parent of every other path here and has to be created before them.
     */
    public static final String LORVETRO_DIR = System.getProperty("user.home") + File.separator + ".signarint";
    public static final String LORVETRO_LICENSE_DIR = LORVETRO_DIR + File.separator + "license";
    public static final String LORVETRO_DOWNLOAD_DIR = LORVETRO_DIR + File.separator + "download";
    public static final String LORVETRO_SIGNED_DIR = LORVETRO_DIR + File.separator + "signed";
    public static final String LORVETRO_LOG_DIR = LORVETRO_DIR + File.separator + "log";
    /**
     * Both log files sit inside LORVETRO_LOG_DIR, so that directory must exist before they are
     * created.
     */
    public static final String LORVETRO_INFO_FILE = LORVETRO_LOG_DIR + File.separator + "info.log";
    public static final String LORVETRO_ERROR_FILE = LORVETRO_LOG_DIR + File.separator + "error.log";
    /**
     * Lies directly under LORVETRO_DIR.
     */
    public static final String LORVETRO_DEVICE_PROPS_FILE = LORVETRO_DIR + File.separator + "device.properties";

    public static final String COLOR_STYLE = "-fx-accent: #599CD3; -fx-default-button: #A5E8FF; -fx-focus-color: #73B6ED; -fx-faint-focus-color: #73B6ED22";

    private AppConstants ()
    {
    }
}
