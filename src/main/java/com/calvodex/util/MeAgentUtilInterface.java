package com.calvodex.util;

/**
 * Facts about the agent server's installation.
 */
public interface MeAgentUtilInterface {

    String getServerHome();
}
