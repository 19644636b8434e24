package com.calvodex.util;

/**
 * Reads the server home from the system property server.home.
 */
public class MeAgentUtilImpl implements MeAgentUtilInterface {

    public String getServerHome() {
        return System.getProperty("server.home");
    }
}
