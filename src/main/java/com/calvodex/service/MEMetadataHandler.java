/*
 * Turns the rows that MEStaticDBHandler gathers into JSON and writes them below <server
 * home>/<root_dir>. For each given agent id it loads one DataObject holding the agent, its tag
 * rows and their version rows. It then builds an array of per-tag version objects and writes that
 * array as <agent name>/metadata.json. getTagVersions, toVersionObject and writeFile are
 * package-level helpers that MEAgentHandler and MeHostAgentHandler reuse, so the JSON keys and the
 * file location stay the same across all published files.
 */
package com.calvodex.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Publishes each application agent's metadata file, <server home>/<root_dir>/<agent name>/metadata.json.
 */
public class MEMetadataHandler {

    private static final MEMetadataHandler INSTANCE = new MEMetadataHandler();

    public static MEMetadataHandler getInstance() {
        return INSTANCE;
    }

    public void publishApplicationAgentMetadata(List<Long> applicationAgentIds) throws IOException {
        for (Long applicationAgentId : applicationAgentIds) {
            // One query per id; an id with no agent row yields an empty DataObject and writes
            // nothing.
            Criteria agentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), applicationAgentId, 0);
            DataObject meAgentDo = MEStaticDBHandler.getInstance().getMeApplicationAgent(agentCriteria);
            Iterator meAgentRows = meAgentDo.getRows("MeApplicationAgent");
            while (meAgentRows.hasNext()) {
                Row meAgentRow = (Row) meAgentRows.next();
                // The file is named by the agent row's name, so the id list decides which folders
                // are rewritten and others keep their old files.
                writeFile(getTagVersions(meAgentDo, applicationAgentId).toString(2), (String) meAgentRow.get("APPLICATION_AGENT_NAME"), "metadata.json");
            }
        }
    }

    /**
     * One object per tag of the agent that has a version row: application_tag,
     * application_version, publish_url and checksum.
     */
    JSONArray getTagVersions(DataObject meAgentDo, Object applicationAgentId) {
        JSONArray tagVersions = new JSONArray();
        Iterator metadataRows = meAgentDo.getRows("MeApplicationAgentMetadata");
        while (metadataRows.hasNext()) {
            Row metadataRow = (Row) metadataRows.next();
            // equals on boxed values is type-sensitive: a Long 11 does not equal an Integer 11, so
            // ids must have the same type as the stored column value.
            if (!applicationAgentId.equals(metadataRow.get("APPLICATION_AGENT_ID"))) {
                continue;
            }
            // A null version row means the tag has no version yet, and the tag is left out of the
            // array instead of appearing with empty fields.
            Row versionRow = meAgentDo.getRow("MeApplicationAgentVersion", MEStaticDBHandler.getInstance().versionCriteria(metadataRow.get("METADATA_ID")));
            if (versionRow != null) {
                tagVersions.put(toVersionObject(metadataRow, versionRow));
            }
        }
        return tagVersions;
    }

    JSONObject toVersionObject(Row metadataRow, Row versionRow) {
        return new JSONObject()
                .put("application_tag", metadataRow.get("APPLICATION_TAG_NAME"))
                .put("application_version", versionRow.get("APPLICATION_VERSION"))
                .put("publish_url", versionRow.get("PUBLISH_URL"))
                .put("checksum", versionRow.get("CHECKSUM"));
    }

    /** Writes content to the file that names give under <server home>/<root_dir>, making its folders. */
    void writeFile(String content, String... names) throws IOException {
        // root_dir and the server home are read on each call, so a change to either moves every
        // later write.
        Path file = Path.of(MeAgentApiFactoryProvider.getMeAgentUtilAPI().getServerHome(), MeAgentServerConstants.getInstance().root_dir);
        for (String name : names) {
            file = file.resolve(name);
        }
        // Parent folders are made first, so the first publish into a new agent folder works;
        // writeString then replaces any earlier file.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
