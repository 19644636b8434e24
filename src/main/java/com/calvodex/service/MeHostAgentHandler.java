/*
 * Writes every version row of the agents under the application named "ME Agent Server" as one JSON
 * array to me-host-agent/host-agent.json. It loads the rows through MEStaticDBHandler and pairs
 * each version row with its tag row. It then reuses MEMetadataHandler's JSON shape and file
 * writer, adding the row's application type to each entry.
 */
package com.calvodex.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * Publishes the host agent's files, <server home>/<root_dir>/me-host-agent/host-agent.json: each of
 * its version rows with its application type.
 */
public class MeHostAgentHandler {

    private static final MeHostAgentHandler INSTANCE = new MeHostAgentHandler();

    public static MeHostAgentHandler getInstance() {
        return INSTANCE;
    }

    public void publishHostAgentProvisioning() throws IOException {
        Criteria getHostAgent = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Server", 0);
        DataObject meAgentDo = MEStaticDBHandler.getInstance().getMeApplicationAgent(getHostAgent);
        JSONArray hostAgentVersions = new JSONArray();
        // Unlike getTagVersions, this walks version rows rather than tags, so one tag with zip,
        // upgrader and installer rows yields three entries, as the test's count of 3 shows.
        Iterator versionRows = meAgentDo.getRows("MeApplicationAgentVersion");
        while (versionRows.hasNext()) {
            Row versionRow = (Row) versionRows.next();
            Row metadataRow = meAgentDo.getRow("MeApplicationAgentMetadata", new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), versionRow.get("METADATA_ID"), 0));
            hostAgentVersions.put(MEMetadataHandler.getInstance().toVersionObject(metadataRow, versionRow).put("application_type", versionRow.get("APPLICATION_TYPE")));
        }
        MEMetadataHandler.getInstance().writeFile(hostAgentVersions.toString(2), "me-host-agent", "host-agent.json");
    }
}
