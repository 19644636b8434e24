/*
 * Seeds two applications, their two agents and three tags into RowStore, with metadata file paths
 * under the server home. It then runs application agent provisioning, host agent provisioning and
 * a regeneration for crm-agent, in that order, on one MEAgentProvisionOp. Last, it prints every
 * MeApplicationAgentVersion row, lists the me-host-agent folder under <server home>/<root_dir> and
 * prints three files published there. The reads at the end expect the files that the jobs wrote,
 * so they must come after the jobs.
 */
package com.calvodex.example;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.RowStore;
import com.calvodex.service.MeAgentApiFactoryProvider;
import com.calvodex.service.MeAgentServerConstants;
import com.calvodex.util.MEAgentProvisionOp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Does the agent server's part: registers one application agent and the host agent from the sample
 * server home (the system property server.home), runs the three provisioning jobs on one
 * MEAgentProvisionOp and prints the version rows and the published files.
 */
public class ProvisionExample {

    public static void main(String[] args) throws Exception {
        // Read once, so the metadata file columns and the output paths below share the same home
        // folder.
        String serverHome = MeAgentApiFactoryProvider.getMeAgentUtilAPI().getServerHome();
        addRow("MeApplication", "APPLICATION_ID", 1L, "APPLICATION_NAME", "CRM");
        addRow("MeApplication", "APPLICATION_ID", 2L, "APPLICATION_NAME", "ME Agent Server");
        // Agent 11 belongs to application 1 (CRM); its row carries the paths of its agent-side and
        // server-side metadata JSON files.
        addRow("MeApplicationAgent", "APPLICATION_AGENT_ID", 11L, "APPLICATION_ID", 1L, "APPLICATION_AGENT_NAME", "crm-agent",
                "AGENT_METADATA_FILE", serverHome + "/conf/crm-agent-metadata.json", "SERVER_METADATA_FILE", serverHome + "/conf/crm-server-metadata.json");
        // Agent 21 belongs to application 2, whose name "ME Agent Server" is the one the host
        // agent handler selects and the application store leaves out.
        addRow("MeApplicationAgent", "APPLICATION_AGENT_ID", 21L, "APPLICATION_ID", 2L, "APPLICATION_AGENT_NAME", "me-host-agent",
                "AGENT_METADATA_FILE", serverHome + "/conf/host-agent-metadata.json", "SERVER_METADATA_FILE", serverHome + "/conf/host-server-metadata.json");
        // Tags link to agents by APPLICATION_AGENT_ID: 101 and 102 to crm-agent, 201 to the host
        // agent; version rows later point back to these METADATA_ID values.
        addRow("MeApplicationAgentMetadata", "METADATA_ID", 101L, "APPLICATION_AGENT_ID", 11L, "APPLICATION_TAG_NAME", "crm-windows");
        addRow("MeApplicationAgentMetadata", "METADATA_ID", 102L, "APPLICATION_AGENT_ID", 11L, "APPLICATION_TAG_NAME", "crm-linux");
        addRow("MeApplicationAgentMetadata", "METADATA_ID", 201L, "APPLICATION_AGENT_ID", 21L, "APPLICATION_TAG_NAME", "host-agent");

        // One instance runs all three jobs, so state it keeps between calls carries over from one
        // job to the next; the test shows a failed run makes a later call on the same instance
        // refused.
        MEAgentProvisionOp op = new MEAgentProvisionOp();
        op.applicationAgentProvisioning();
        op.hostAgentProvisioning();
        op.regenerateApplicationAgentMetadata(new String[]{"crm-agent"});

        System.out.println("Version rows:");
        // A null criteria fetches every row of the table, as the test also relies on.
        for (Row row : RowStore.getRows("MeApplicationAgentVersion", null)) {
            System.out.println("  " + row);
        }
        // root_dir is relative, so with the default setting this is <server home>/meagent.
        Path rootDir = Path.of(serverHome, MeAgentServerConstants.getInstance().root_dir);
        System.out.println("Host agent files in " + rootDir.resolve("me-host-agent") + ": " + String.join(", ", rootDir.resolve("me-host-agent").toFile().list()));
        for (String published : new String[]{"crm-agent" + File.separator + "metadata.json", "application-store.json", "me-host-agent" + File.separator + "host-agent.json"}) {
            System.out.println(published + ":");
            System.out.println(Files.readString(rootDir.resolve(published)));
        }
    }

    /**
     * Takes alternating column names and values: ("T", "A", 1L, "B", "x") sets A=1 and B="x"; an
     * odd count makes index i + 1 run past the end, and a non-String name throws
     * ClassCastException.
     */
    private static void addRow(String tableName, Object... columnsAndValues) {
        Row row = new Row(tableName);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        RowStore.addRow(row);
    }
}
