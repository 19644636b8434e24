/*
 * Data access for the agent tables over RowStore. getMeApplicationAgent assembles one DataObject
 * with the selected agents, their tag (metadata) rows and those tags' version rows, which the
 * publishing handlers then walk. The two addOrUpdateApplicationAgentVersion overloads each write
 * one version row. The first looks the tag up in RowStore and adds the row if it is missing; the
 * second uses rows already loaded into a DataObject. versionCriteria is package-level, so
 * MEMetadataHandler matches version rows the same way.
 */
package com.calvodex.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.RowStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the application agent tables: MeApplication, MeApplicationAgent,
 * MeApplicationAgentMetadata and MeApplicationAgentVersion.
 */
public class MEStaticDBHandler {

    private static final MEStaticDBHandler INSTANCE = new MEStaticDBHandler();

    public static MEStaticDBHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the MeApplicationAgent rows that the criteria selects, by a MeApplication column or
     * a MeApplicationAgent one, with their MeApplicationAgentMetadata rows and those rows'
     * MeApplicationAgentVersion rows.
     */
    public DataObject getMeApplicationAgent(Criteria criteria) {
        List<Row> agentRows;
        // The criteria's table decides the path: a MeApplication criterion is resolved to
        // application ids first, and any other criterion is applied to MeApplicationAgent
        // directly.
        if ("MeApplication".equals(criteria.getColumn().getTableName())) {
            List<Object> applicationIds = new ArrayList<>();
            for (Row applicationRow : RowStore.getRows("MeApplication", criteria)) {
                applicationIds.add(applicationRow.get("APPLICATION_ID"));
            }
            // The agents of all matched applications come from one query over the collected ids;
            // when no application matched, the array is empty.
            agentRows = RowStore.getRows("MeApplicationAgent", new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_ID"), applicationIds.toArray(), 8));
        } else {
            agentRows = RowStore.getRows("MeApplicationAgent", criteria);
        }
        DataObject meApplicationAgentDo = new DataObject();
        // Each agent brings its tags and each tag brings its versions, so the DataObject holds
        // only rows that belong to the selected agents.
        for (Row agentRow : agentRows) {
            meApplicationAgentDo.addRow(agentRow);
            Criteria metadataCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), agentRow.get("APPLICATION_AGENT_ID"), 0);
            for (Row metadataRow : RowStore.getRows("MeApplicationAgentMetadata", metadataCriteria)) {
                meApplicationAgentDo.addRow(metadataRow);
                for (Row versionRow : RowStore.getRows("MeApplicationAgentVersion", versionCriteria(metadataRow.get("METADATA_ID")))) {
                    meApplicationAgentDo.addRow(versionRow);
                }
            }
        }
        return meApplicationAgentDo;
    }

    /**
     * Updates the version row of the tag's metadata row and the given type, or adds it.
     */
    public void addOrUpdateApplicationAgentVersion(String type, String version, String tag, String checksum, String publishUrl, String localFileUrl) throws DataAccessException {
        // The tag name is looked up across all agents; when two agents share a tag name, the first
        // row returned is the one used.
        List<Row> metadataRows = RowStore.getRows("MeApplicationAgentMetadata", tagCriteria(tag));
        if (metadataRows.isEmpty()) {
            // Thrown before any write, so an unknown tag changes nothing.
            throw new DataAccessException("No application agent metadata for tag " + tag);
        }
        Object metadataId = metadataRows.get(0).get("METADATA_ID");
        // Version rows are keyed by tag and application type together, which lets one tag hold
        // separate rows such as the host tag's zip, upgrader and installer rows that the test
        // checks for METADATA_ID 201.
        Criteria typeCriteria = versionCriteria(metadataId).and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), type, 0));
        List<Row> versionRows = RowStore.getRows("MeApplicationAgentVersion", typeCriteria);
        if (versionRows.isEmpty()) {
            // A new row gets its METADATA_ID here; setVersion fills the other columns, the type
            // included.
            Row versionRow = new Row("MeApplicationAgentVersion");
            versionRow.set("METADATA_ID", metadataId);
            setVersion(versionRow, type, version, checksum, publishUrl, localFileUrl);
            RowStore.addRow(versionRow);
        } else {
            // The existing row is changed in place and then written back through updateRow.
            setVersion(versionRows.get(0), type, version, checksum, publishUrl, localFileUrl);
            RowStore.updateRow(versionRows.get(0));
        }
    }

    /**
     * Writes the version row of the tag's metadata row in meAgentDo, the one that the caller
     * changed and updated there, with these values.
     */
    public void addOrUpdateApplicationAgentVersion(String type, String version, String tag, String checksum, String publishUrl, String localFileUrl, DataObject meAgentDo) {
        // Looks only in meAgentDo: the tag and its version row must already be loaded there,
        // otherwise getRow gives null and the next lookup throws NullPointerException.
        Row metadataRow = meAgentDo.getRow("MeApplicationAgentMetadata", tagCriteria(tag));
        Row versionRow = meAgentDo.getRow("MeApplicationAgentVersion", versionCriteria(metadataRow.get("METADATA_ID")));
        setVersion(versionRow, type, version, checksum, publishUrl, localFileUrl);
        RowStore.updateRow(versionRow);
    }

    /**
     * All five columns are overwritten, so a null argument stores null rather than keeping the old
     * value.
     */
    private void setVersion(Row versionRow, String type, String version, String checksum, String publishUrl, String localFileUrl) {
        versionRow.set("APPLICATION_TYPE", type);
        versionRow.set("APPLICATION_VERSION", version);
        versionRow.set("CHECKSUM", checksum);
        versionRow.set("PUBLISH_URL", publishUrl);
        versionRow.set("LOCAL_FILE_URL", localFileUrl);
    }

    private Criteria tagCriteria(String tag) {
        return new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), tag, 0);
    }

    Criteria versionCriteria(Object metadataId) {
        return new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataId, 0);
    }
}
