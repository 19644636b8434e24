package com.calvodex.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the agent server and the application types of the host agent's version rows.
 */
public class MeAgentServerConstants {

    public static final String HOST_AGENT_ZIP = "zip";
    public static final String HOST_AGENT_UPGRADER = "upgrader";
    public static final String HOST_AGENT_INSTALLER = "installer";

    private static final MeAgentServerConstants INSTANCE = new MeAgentServerConstants();
    private static final Logger logger = Logger.getLogger("MEAgentFrameworkLogger");

    /** Folder under the server home that holds the served agent files. */
    public String root_dir = "meagent";

    /** URL under which root_dir is served. */
    public String publishedUrl = "http://localhost:8080/meagent";

    public static MeAgentServerConstants getInstance() {
        return INSTANCE;
    }

    /**
     * Copies the file at the server home plus localFileUrl to targetFile, making its folders.
     * Returns true on success; a failure is logged and gives false.
     */
    public static boolean copyFileToMeAgentRootDir(String localFileUrl, String targetFile) {
        try {
            Path source = Path.of(MeAgentApiFactoryProvider.getMeAgentUtilAPI().getServerHome() + localFileUrl);
            Path target = Path.of(targetFile);
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Caught exception while copying " + localFileUrl + " to " + targetFile, e);
            return false;
        }
    }
}
