/*
 * The operations a provisioning implementation offers: three jobs, lock and state queries, and
 * metadata path resolution; host agent provisioning alone declares no MEAgentException.
 */
package com.calvodex.util;

import com.calvodex.meagent.exception.MEAgentException;

import java.io.IOException;

/**
 * The provisioning jobs that the agent server calls.
 */
public interface MEAgentProvisionAPI {

    void applicationAgentProvisioning() throws MEAgentException;

    void hostAgentProvisioning();

    void regenerateApplicationAgentMetadata(String[] applicationAgentNames) throws MEAgentException;

    boolean isLocked(String key);

    boolean isPreviousfailure();

    boolean isChanged();

    String getMetadataFilePath(String path) throws IOException;
}
