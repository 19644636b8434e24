/*
 * Holds one MeAgentUtilImpl, created when the class loads, and hands that same instance to every
 * caller that needs the server home.
 */
package com.calvodex.service;

import com.calvodex.util.MeAgentUtilImpl;
import com.calvodex.util.MeAgentUtilInterface;

/**
 * Hands out the agent server's API implementations.
 */
public class MeAgentApiFactoryProvider {

    private static final MeAgentUtilInterface ME_AGENT_UTIL_API = new MeAgentUtilImpl();

    public static MeAgentUtilInterface getMeAgentUtilAPI() {
        return ME_AGENT_UTIL_API;
    }
}
