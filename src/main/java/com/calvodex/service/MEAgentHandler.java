/*
 * Builds a JSON object that maps each agent name to its array of tag versions and writes it to
 * application-store.json under the root folder. Agents come from MEStaticDBHandler with a
 * MeApplication criterion on the name "ME Agent Server". Each agent's entries are built by
 * MEMetadataHandler.getTagVersions, and the file is written by MEMetadataHandler.writeFile, so the
 * shape and location match the per-agent metadata files.
 */
package com.calvodex.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Publishes the tenant's application store, <server home>/<root_dir>/application-store.json: every
 * application agent but the host agent, by name, with its tags' versions.
 */
public class MEAgentHandler {

    private static final MEAgentHandler INSTANCE = new MEAgentHandler();

    public static MEAgentHandler getInstance() {
        return INSTANCE;
    }

    public void publishTenantApplicationAgentStore() throws IOException {
        // Because the criterion is on a MeApplication column, getMeApplicationAgent first collects
        // the matching application ids and then their agents; the test expects only "crm" as a
        // key.
        Criteria excludeHostAgent = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Server", 1);
        DataObject meAgentDo = MEStaticDBHandler.getInstance().getMeApplicationAgent(excludeHostAgent);
        JSONObject applicationStore = new JSONObject();
        Iterator meAgentRows = meAgentDo.getRows("MeApplicationAgent");
        while (meAgentRows.hasNext()) {
            Row meAgentRow = (Row) meAgentRows.next();
            // JSONObject.put replaces an existing key, so two agents with the same name leave only
            // the later one's entries.
            applicationStore.put((String) meAgentRow.get("APPLICATION_AGENT_NAME"), MEMetadataHandler.getInstance().getTagVersions(meAgentDo, meAgentRow.get("APPLICATION_AGENT_ID")));
        }
        MEMetadataHandler.getInstance().writeFile(applicationStore.toString(2), "application-store.json");
    }
}
