/*
 * Provisions application agents and the host agent by reading per-agent JSON metadata files,
 * comparing them with version rows in the static database, and recording new versions, checksums
 * and publish URLs. applicationAgentProvisioning and regenerateApplicationAgentMetadata set UES
 * system parameters as markers for the duration of a run, and isLocked reads those same markers.
 * readMetadataFiles merges each agent's two metadata files by tag, and addOrUpdateVersionChange or
 * regenerateMetaForApplicationAgents applies the result and then republishes the metadata and
 * tenant store. hostAgentProvisioning follows the same path for the host agent, copying its files
 * under the server root before recording them. A failure in the application-agent path sets
 * previousFailure, and later application-agent runs then refuse to start.
 */
package com.calvodex.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.service.MEAgentHandler;
import com.calvodex.service.MEDynamicDBHandler;
import com.calvodex.service.MEMetadataHandler;
import com.calvodex.service.MEStaticDBHandler;
import com.calvodex.service.MeAgentApiFactoryProvider;
import com.calvodex.service.MeAgentServerConstants;
import com.calvodex.service.MeHostAgentHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-instance state across calls: the previousFailure and previousMessage pair gates
 * applicationAgentProvisioning, and isChanged records whether any application-agent version data
 * was written.
 */
public class MEAgentProvisionOp implements MEAgentProvisionAPI {

    /**
     * Two loggers: the framework logger gets diagnostics and exceptions, and the activity logger
     * gets short user-facing records of what changed.
     */
    private final Logger logger = Logger.getLogger("MEAgentFrameworkLogger");
    private final Logger activityLogger = Logger.getLogger("MeAgentActivityLogger");

    /**
     * Set to true by addOrUpdateVersionChange when it writes a change, and no method here sets it
     * back to false, so after one change it stays true for the life of the instance.
     */
    public boolean isChanged = false;

    /**
     * Set by applicationAgentProvisioning, regenerateApplicationAgentMetadata and the
     * missing-version case in addOrUpdateVersionChange; once true, applicationAgentProvisioning
     * throws PRECONDITION_FAILED without doing any work.
     */
    boolean previousFailure = false;

    /**
     * Message of the failure that set previousFailure, copied into the PRECONDITION_FAILED
     * exception text; it can be null when the stored exception had no message.
     */
    String previousMessage = "";

    /**
     * Name of the UES system parameter that marks a full application-agent provisioning run;
     * isLocked treats its presence as a lock on every key.
     */
    String uesParamName = "ALL_MEAGENT_PROVISION";


    /**
     * Builds one JSON array of merged metadata objects for all rows of the given data object, one
     * object per distinct application_tag in each row's agent file. A row contributes only when
     * both AGENT_METADATA_FILE and SERVER_METADATA_FILE are set; otherwise its map stays empty and
     * it adds nothing.
     */
    private JSONArray readMetadataFiles(DataObject meApplicationAgentDo) throws Exception {
        JSONArray meAgentsMetadataArrays = new JSONArray();
        if(!meApplicationAgentDo.isEmpty()) {
            // Each MeApplicationAgent row gets its own tag map, so the same tag in two rows yields
            // two entries in the result.
            Iterator meAgentDoRows = meApplicationAgentDo.getRows("MeApplicationAgent");
            while (meAgentDoRows.hasNext()) {
                Row meAgentRow = (Row) meAgentDoRows.next();
                logger.log(Level.INFO, "Reading metadata info for " + meAgentRow.get("APPLICATION_AGENT_NAME"));
                String agentMetadata_file_path = (String) meAgentRow.get("AGENT_METADATA_FILE");
                String serverMetadata_file_path = (String) meAgentRow.get("SERVER_METADATA_FILE");
                HashMap<String, JSONObject> metadataMap = new HashMap<String, JSONObject>();
                if(agentMetadata_file_path != null && serverMetadata_file_path != null) {
                    // The agent file supplies the base object per tag; a repeated tag in this file
                    // keeps only the last entry because the map put replaces it. A missing
                    // application_tag makes get throw, which ends the whole read.
                    JSONArray agentMeAddonsArray = MeApplicationUtil.getInstance().readJSONArray(agentMetadata_file_path);
                    if(agentMeAddonsArray != null) {
                        for(int obj = 0; obj < agentMeAddonsArray.length(); obj++) {
                            JSONObject agentObj =  agentMeAddonsArray.getJSONObject(obj);
                            String tag = (String)agentObj.get("application_tag");
                            metadataMap.put(tag, agentObj);
                            logger.log(Level.INFO, "Tag Names: " + tag);
                        }
                    }
                    // The server file only overlays URLs onto tags already read from the agent
                    // file; server entries whose tag has no agent entry are dropped.
                    JSONArray serverMeAddonsArray = MeApplicationUtil.getInstance().readJSONArray(serverMetadata_file_path);
                    if(serverMeAddonsArray != null) {
                        for(int obj = 0; obj < serverMeAddonsArray.length(); obj++) {
                            JSONObject agentObj =  serverMeAddonsArray.getJSONObject(obj);
                            String tag = (String)agentObj.get("application_tag");
                            // opt returns null for an absent key, and org.json put with a null
                            // value removes the key, so a server entry without
                            // application_local_url also clears any such key from the agent
                            // object.
                            String localUrl = (String)agentObj.opt("application_local_url");
                            String publishUrl = (String)agentObj.opt("publish_url");
                            JSONObject jsonObj = metadataMap.get(tag);
                            if(jsonObj != null) {
                                jsonObj.put("application_local_url", localUrl);
                                jsonObj.put("publish_url", publishUrl);
                                metadataMap.put(tag, jsonObj);
                            }
                        }
                    }
                }
                // Entries are appended in HashMap iteration order, so the output order need not
                // match the order in the files.
                if(!metadataMap.isEmpty()) {
                    for (Map.Entry<String, JSONObject> entry : metadataMap.entrySet()) {
                        meAgentsMetadataArrays.put(entry.getValue());
                    }
                }
            }
        }
        return meAgentsMetadataArrays;
    }

    public boolean isPreviousfailure() {
        return previousFailure;
    }

    /**
     * Returns true when either the global provisioning marker or the given key exists as a UES
     * system parameter with a non-null value. For example, during applicationAgentProvisioning
     * every key reports locked, and during regenerateApplicationAgentMetadata(["X"]) the key
     * "X_MEAGENT_PROVISION" does.
     */
    public boolean isLocked (String key) {
        try {
            // The global marker is checked first, so a full run locks every key regardless of the
            // per-key parameter.
            String paramValue = MEDynamicDBHandler.getInstance().getUESSystemParam(uesParamName);
            if (paramValue != null) {
                return true;
            }

            paramValue = MEDynamicDBHandler.getInstance().getUESSystemParam(key);
            if (paramValue == null) {
                return false;
            }
            return true;
        }
        catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Caught exception while isLocked for key:", e);
        }
        return false;
    }

    /**
     * Provisions all application agents whose rows match the criteria below: reads their metadata
     * files, then applies version changes. The global marker parameter is set for the run and
     * removed in finally on every exit path.
     */
    public void applicationAgentProvisioning() throws MEAgentException{

        // Fails fast once an earlier run, or regenerateApplicationAgentMetadata, has recorded a
        // failure; the original reason is carried in the message.
        if(previousFailure) {
            throw new MEAgentException("Precondition failed already: reason => " + previousMessage,
                    MEAgentErrorCodes.PRECONDITION_FAILED);
        }

        try {
            MEDynamicDBHandler.getInstance().setUESSystemParam(uesParamName);
            logger.log(Level.INFO, "--------- START OF APPLICATION AGENT PROVISIONING ---------");
            // Selects rows by comparing MeApplication.APPLICATION_NAME with "ME Agent Server"
            // using comparator 1, while hostAgentProvisioning uses the same column and value with
            // comparator 0.
            Criteria excludeHostAgent = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Server", 1);
            DataObject meApplicationAgentDo = MEStaticDBHandler.getInstance().getMeApplicationAgent(excludeHostAgent);
            // With no matching agents, nothing is read or written and the run ends normally.
            if(!meApplicationAgentDo.isEmpty()) {

                JSONArray meAgentsMetadataArrays = readMetadataFiles(meApplicationAgentDo);
                addOrUpdateVersionChange(meAgentsMetadataArrays, meApplicationAgentDo);
            }

            logger.log(Level.INFO, "--------- END OF APPLICATION AGENT PROVISIONING ---------");
        }
        catch(MEAgentException e) {
            logger.log(Level.SEVERE,"Caught me agent exception while provisioningApplicationAgent: ", e);
            throw e;
        }
        catch(Exception e) {
            previousFailure = true;
            previousMessage = e.getMessage();
            logger.log(Level.SEVERE,"Caught exception while provisioningApplicationAgent: ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
        finally {
            MEDynamicDBHandler.getInstance().deleteUESSystemParam(uesParamName);
        }
    }

    /**
     * Provisions the host agent: merges the agent and server metadata files of every matching row
     * into one array, then hands it to addOrUpdateHostAgentVersionChange in a single call. It sets
     * no marker parameter, does not touch previousFailure, and logs and swallows any exception
     * raised inside the try.
     */
    public void hostAgentProvisioning() {

        Criteria getHostAgent = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Server", 0);
        // This lookup runs before the try, so an unchecked exception from it reaches the caller
        // instead of being logged.
        DataObject meApplicationAgentDo = MEStaticDBHandler.getInstance().getMeApplicationAgent(getHostAgent);
        try {
            if(!meApplicationAgentDo.isEmpty()) {
                Iterator meAgentDoRows = meApplicationAgentDo.getRows("MeApplicationAgent");
                JSONArray meAgentsMetadataArrays = new JSONArray();
                while(meAgentDoRows.hasNext()) {
                    Row meAgentRow = (Row) meAgentDoRows.next();
                    String agentMetadata_file_path = (String) meAgentRow.get("AGENT_METADATA_FILE");
                    String serverMetadata_file_path = (String) meAgentRow.get("SERVER_METADATA_FILE");
                    HashMap<String, JSONObject> metadataMap = new HashMap<String, JSONObject>();
                    // Same merge as readMetadataFiles, except that each server entry must carry
                    // all seven keys read below; get throws when any is missing, which aborts the
                    // whole host provisioning.
                    if (agentMetadata_file_path != null && serverMetadata_file_path != null) {
                        JSONArray agentMeAddonsArray = MeApplicationUtil.getInstance().readJSONArray(agentMetadata_file_path);
                        if (agentMeAddonsArray != null) {
                            for (int obj = 0; obj < agentMeAddonsArray.length(); obj++) {
                                JSONObject agentObj = agentMeAddonsArray.getJSONObject(obj);
                                String tag = (String) agentObj.get("application_tag");
                                metadataMap.put(tag, agentObj);
                            }
                        }
                        JSONArray serverMeAddonsArray = MeApplicationUtil.getInstance().readJSONArray(serverMetadata_file_path);
                        // Beyond the two URLs used for application agents, the host merge also
                        // copies the upgrader and installer publish and local URLs onto the agent
                        // object.
                        if(serverMeAddonsArray != null && serverMeAddonsArray.length() > 0) {
                            for(int obj = 0; obj < serverMeAddonsArray.length(); obj++) {
                                JSONObject agentObj =  serverMeAddonsArray.getJSONObject(obj);
                                String tag = (String)agentObj.get("application_tag");
                                String localUrl = (String)agentObj.get("application_local_url");
                                String publishUrl = (String)agentObj.get("publish_url");
                                String upgraderPublishUrl = (String)agentObj.get("upgrader_publish_url");
                                String installerPublishUrl = (String)agentObj.get("installer_publish_url");
                                String installerLocalUrl = (String)agentObj.get("application_installer_local_url");
                                String upgraderLocalUrl = (String)agentObj.get("application_upgrader_local_url");
                                JSONObject jsonObj = metadataMap.get(tag);
                                if(jsonObj != null) {
                                    jsonObj.put("application_local_url", localUrl);
                                    jsonObj.put("publish_url", publishUrl);
                                    jsonObj.put("upgrader_publish_url", upgraderPublishUrl);
                                    jsonObj.put("installer_publish_url", installerPublishUrl);
                                    jsonObj.put("application_installer_local_url", installerLocalUrl);
                                    jsonObj.put("application_upgrader_local_url", upgraderLocalUrl);
                                    metadataMap.put(tag, jsonObj);
                                }
                            }
                        }
                    }
                    if(!metadataMap.isEmpty()) {
                        for (Map.Entry<String, JSONObject> entry : metadataMap.entrySet()) {
                            meAgentsMetadataArrays.put(entry.getValue());
                        }
                    }
                }
                // Called once with the objects from every row, after the loop, so a failure in any
                // row's files prevents all host updates.
                addOrUpdateHostAgentVersionChange(meAgentsMetadataArrays, meApplicationAgentDo);
            }

        } catch(Exception e) {
            logger.log(Level.SEVERE,"Caught exception while provisioningHostAgent: ", e);
        }
    }

    public boolean isChanged() {
        return isChanged;
    }

    /**
     * Resolves a path relative to the server root directory, for example "meta.json" becomes
     * "<serverHome>/<root_dir>/meta.json" using the platform separator.
     */
    public String getMetadataFilePath(String path) throws IOException{
        MeAgentUtilInterface meAgentUtilAPI = MeAgentApiFactoryProvider.getMeAgentUtilAPI();
        return meAgentUtilAPI.getServerHome() + File.separator + MeAgentServerConstants.getInstance().root_dir + File.separator + path;
    }

    /**
     * For each host metadata object with a matching MeApplicationAgentMetadata row, decides
     * whether the host agent zip, upgrader and installer need recording. Each one that needs it is
     * copied under "<home>/<root_dir>/me-host-agent/" and recorded with
     * addOrUpdateApplicationAgentVersion. Objects whose tag has no metadata row are skipped. Host
     * provisioning is published only if at least one record was written, and any exception is
     * logged and swallowed.
     */
    public void addOrUpdateHostAgentVersionChange(JSONArray applicationVersionObjArray, DataObject meAgentDo){
        boolean change = false;
        boolean fileCreateStatus = false;
        MeAgentUtilInterface meAgentUtilAPI = MeAgentApiFactoryProvider.getMeAgentUtilAPI();
        try {
            if(!meAgentDo.isEmpty()) {
                // isUpdate is reset per object but not between the zip, upgrader and installer
                // steps, so a zip update also forces the upgrader and installer to be copied and
                // recorded again, and an upgrader update does the same for the installer.
                for (int i =0; i < applicationVersionObjArray.length(); i++) {
                    boolean isUpdate = false;
                    JSONObject applicationVersionObj = applicationVersionObjArray.getJSONObject(i);
                    String tagAppName = applicationVersionObj.optString("application_tag");
                    // The tag lookup uses comparator 0 on APPLICATION_TAG_NAME, and getRow yields
                    // a single row, so one metadata row is used per object.
                    Criteria meApplicationAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), tagAppName, 0);
                    Row meAgentRow = meAgentDo.getRow("MeApplicationAgentMetadata", meApplicationAgentCriteria);
                    if(meAgentRow != null) {
                        Long agentMetadataId = (Long)meAgentRow.get("METADATA_ID");
                        Criteria agentMetadataIDcriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), agentMetadataId, 0);
                        // The version row is narrowed to the zip application type under this
                        // metadata id; the upgrader and installer steps below reuse
                        // agentMetadataIDcriteria with their own type.
                        Criteria versionCriteria = agentMetadataIDcriteria.and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MeAgentServerConstants.HOST_AGENT_ZIP, 0));
                        Row meAgentVersionRow = meAgentDo.getRow("MeApplicationAgentVersion", versionCriteria);
                        if(meAgentVersionRow != null) {
                            String agentVersion = (String)meAgentVersionRow.get("APPLICATION_VERSION");
                            String downloadUrl = (String) meAgentVersionRow.get("PUBLISH_URL");
                            // The configured application_local_url is compared, ignoring case,
                            // with the stored PUBLISH_URL; a missing local URL never triggers an
                            // update here.
                            String downloadUrlConf = applicationVersionObj.optString("application_local_url", null);
                            if(downloadUrlConf != null && !downloadUrlConf.equalsIgnoreCase(downloadUrl)) {
                                isUpdate = true;
                            }
                            // A stored null version never triggers an update; otherwise a
                            // case-insensitive mismatch does, for example stored "1.0" against
                            // configured "1.1".
                            if(agentVersion != null && !agentVersion.equalsIgnoreCase(applicationVersionObj.optString("application_version"))) {
                                isUpdate = true;
                            }
                            if(isUpdate) {
                                String localFileUrl = applicationVersionObj.optString("application_local_url", null);
                                String checksum = null;
                                if (localFileUrl != null && !localFileUrl.isEmpty()) {
                                    // The server home is concatenated without a separator, so
                                    // local URLs are expected to start with one: home "/opt/srv"
                                    // and "/pkg/a.zip" give "/opt/srv/pkg/a.zip" for the checksum.
                                    String localFilePath = meAgentUtilAPI.getServerHome() + localFileUrl;
                                    File f =new File(localFilePath);
                                    // For "/pkg/a.zip" the copy goes to
                                    // "<home>/<root_dir>/me-host-agent/a.zip" and is published as
                                    // "<publishedUrl>/me-host-agent/a.zip" on every platform.
                                    String targetFile = meAgentUtilAPI.getServerHome() + File.separator + MeAgentServerConstants.getInstance().root_dir + File.separator + "me-host-agent" + File.separator + f.getName();
                                    // The copy is given the configured local URL, not the computed
                                    // full path; the database row is written only when the copy
                                    // reports success, so a failed copy leaves change false for
                                    // this step.
                                    fileCreateStatus = MeAgentServerConstants.copyFileToMeAgentRootDir(localFileUrl, targetFile);
                                    checksum = MeApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
                                    String publishUrl = MeAgentServerConstants.getInstance().publishedUrl + "/me-host-agent/" + f.getName();
                                    if(fileCreateStatus) {
                                        MEStaticDBHandler.getInstance().addOrUpdateApplicationAgentVersion(MeAgentServerConstants.HOST_AGENT_ZIP, applicationVersionObj.optString("application_version"), tagAppName, checksum, publishUrl, localFileUrl);
                                        change = true;
                                    }
                                }
                            }
                        } else {
                            String localFileUrl = applicationVersionObj.optString("application_local_url", null);
                            String checksum = null;
                            if (localFileUrl != null && !localFileUrl.isEmpty()) {
                                String localFilePath = meAgentUtilAPI.getServerHome() + localFileUrl;
                                File f =new File(localFilePath);
                                String targetFile = meAgentUtilAPI.getServerHome() + File.separator + MeAgentServerConstants.getInstance().root_dir + File.separator + "me-host-agent" + File.separator + f.getName();
                                String publishUrl = MeAgentServerConstants.getInstance().publishedUrl + "/me-host-agent/" + f.getName();
                                fileCreateStatus = MeAgentServerConstants.copyFileToMeAgentRootDir(localFileUrl, targetFile);
                                checksum = MeApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
                                if(fileCreateStatus) {
                                    MEStaticDBHandler.getInstance().addOrUpdateApplicationAgentVersion(MeAgentServerConstants.HOST_AGENT_ZIP, applicationVersionObj.optString("application_version"), tagAppName, checksum, publishUrl, localFileUrl);
                                    change = true;
                                }
                            }
                        }
                        // The upgrader is handled only when a non-empty upgrader local URL is
                        // configured; a missing version row for its type counts as needing an
                        // update.
                        String upgraderUrlConf = applicationVersionObj.optString("application_upgrader_local_url", null);
                        if (!(upgraderUrlConf == null || upgraderUrlConf.equalsIgnoreCase("") || upgraderUrlConf.isEmpty())) {
                            Criteria hostVersionCriteria = agentMetadataIDcriteria.and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MeAgentServerConstants.HOST_AGENT_UPGRADER, 0));
                            Row meHostUpgraderVersionRow = meAgentDo.getRow("MeApplicationAgentVersion", hostVersionCriteria);
                            if (meHostUpgraderVersionRow == null) {
                                isUpdate = true;
                            } else {
                                String agentVersion = (String) meHostUpgraderVersionRow.get("APPLICATION_VERSION");
                                // Here too the configured local path is compared with the stored
                                // PUBLISH_URL, and any mismatch in path or version forces the
                                // copy.
                                if (!upgraderUrlConf.equalsIgnoreCase(meHostUpgraderVersionRow.getString("PUBLISH_URL"))) {
                                    isUpdate = true;
                                }
                                if (agentVersion != null && !agentVersion.equalsIgnoreCase(applicationVersionObj.optString("application_version"))) {
                                    isUpdate = true;
                                }
                            }
                            // The SHA-256 checksum is taken from "<serverHome><upgraderUrl>", and
                            // the record stores the configured upgrader local URL alongside the
                            // published one.
                            if (isUpdate) {
                                String checksum = null;
                                String localFilePath = meAgentUtilAPI.getServerHome() + upgraderUrlConf;
                                File f = new File(localFilePath);
                                String targetFile = meAgentUtilAPI.getServerHome() + File.separator + MeAgentServerConstants.getInstance().root_dir + File.separator + "me-host-agent" + File.separator + f.getName();
                                String publishUrl = MeAgentServerConstants.getInstance().publishedUrl + "/me-host-agent/" + f.getName();
                                boolean updateFileCreateStatus = MeAgentServerConstants.copyFileToMeAgentRootDir(upgraderUrlConf, targetFile);
                                checksum = MeApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
                                if (updateFileCreateStatus) {
                                    MEStaticDBHandler.getInstance().addOrUpdateApplicationAgentVersion(MeAgentServerConstants.HOST_AGENT_UPGRADER, applicationVersionObj.optString("application_version"), tagAppName, checksum, publishUrl, applicationVersionObj.optString("application_upgrader_local_url"));
                                    change = true;
                                }
                            }
                        }
                        // The installer follows the same rules as the upgrader, under its own
                        // application type.
                        String installerExeUrl = applicationVersionObj.optString("application_installer_local_url", null);
                        if (!(installerExeUrl == null || installerExeUrl.equalsIgnoreCase("") || installerExeUrl.isEmpty())) {
                            Criteria hostVersionCriteria = agentMetadataIDcriteria.and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MeAgentServerConstants.HOST_AGENT_INSTALLER, 0));
                            Row meHostInstallerVersionRow = meAgentDo.getRow("MeApplicationAgentVersion", hostVersionCriteria);
                            if (meHostInstallerVersionRow == null) {
                                isUpdate = true;
                            } else {
                                String agentVersion = (String) meHostInstallerVersionRow.get("APPLICATION_VERSION");
                                if (!installerExeUrl.equalsIgnoreCase(meHostInstallerVersionRow.getString("PUBLISH_URL"))) {
                                    isUpdate = true;
                                }
                                if (agentVersion != null && !agentVersion.equalsIgnoreCase(applicationVersionObj.optString("application_version"))) {
                                    isUpdate = true;
                                }
                            }
                            if (isUpdate) {
                                String localFilePath = meAgentUtilAPI.getServerHome() + installerExeUrl;
                                File f = new File(localFilePath);
                                String targetFile = meAgentUtilAPI.getServerHome() + File.separator + MeAgentServerConstants.getInstance().root_dir + File.separator + "me-host-agent" + File.separator + f.getName();
                                String publishUrl = MeAgentServerConstants.getInstance().publishedUrl + "/me-host-agent/" + f.getName();
                                boolean updateFileCreateStatus = MeAgentServerConstants.copyFileToMeAgentRootDir(installerExeUrl, targetFile);
                                if (updateFileCreateStatus) {
                                    // The installer is recorded with a null checksum, unlike the
                                    // zip and upgrader.
                                    MEStaticDBHandler.getInstance().addOrUpdateApplicationAgentVersion(MeAgentServerConstants.HOST_AGENT_INSTALLER, applicationVersionObj.optString("application_version"), tagAppName, null, publishUrl, applicationVersionObj.optString("application_installer_local_url"));
                                    change = true;
                                }
                            }
                        }
                    }
                }
            }
            // Logged on every completed pass, whether or not anything was recorded.
            activityLogger.log(Level.INFO, "Me Host Agent Application Version Updated");
            // An exception earlier in the loop jumps to the catch, so rows already written stay
            // written but this publish is skipped.
            if(change) {
                MeHostAgentHandler.getInstance().publishHostAgentProvisioning();
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception caught addOrUpdateHostAgentVersionChange: ", e);
        }
    }

/**
 * Regenerates version records and published metadata for the named application agents only. Each
 * name gets a "<name>_MEAGENT_PROVISION" marker while this runs, which isLocked reports when that
 * key is passed. This method does not check previousFailure, but any failure sets it and is
 * rethrown as EXTERNAL_ERROR.
 */
public void regenerateApplicationAgentMetadata(String[] applicationAgentNames) throws MEAgentException {
    try {
        // All markers are set before the query, so every named agent reads as locked for the whole
        // regeneration.
        for (String appName : applicationAgentNames) {
            String paramName = appName + "_MEAGENT_PROVISION";
            MEDynamicDBHandler.getInstance().setUESSystemParam(paramName);
        }
        // Rows are selected by matching APPLICATION_AGENT_NAME against the whole name array with
        // comparator 8.
        Criteria meApplicationAgentNameCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), applicationAgentNames, 8);
        DataObject meApplicationAgentDo = MEStaticDBHandler.getInstance().getMeApplicationAgent(meApplicationAgentNameCriteria);
        if (!meApplicationAgentDo.isEmpty()) {
            JSONArray meAgentsMetadataArrays = readMetadataFiles(meApplicationAgentDo);
            regenerateMetaForApplicationAgents(meAgentsMetadataArrays, meApplicationAgentDo);
        }
    } catch(Exception e) {
        previousFailure = true;
        previousMessage = e.getMessage();
        logger.log(Level.SEVERE,"Caught exception while regenerateApplicationAgentMetadata: ", e);
        throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
    }
    finally {
        for (String appName : applicationAgentNames) {
            String paramName = appName.concat("_MEAGENT_PROVISION");
            MEDynamicDBHandler.getInstance().deleteUESSystemParam(paramName);
        }
    }
}

    /**
     * Unlike addOrUpdateVersionChange, records every object whose tag matches a metadata row,
     * without comparing versions or URLs, and always publishes when the data object is not empty.
     * Exceptions are not caught here and reach regenerateApplicationAgentMetadata.
     */
    private void regenerateMetaForApplicationAgents(JSONArray applicationVersionObjArray, DataObject meAgentDo) throws Exception {
        logger.log(Level.INFO, "regenerateMetaForApplicationAgents():Metadata information update");
        MeAgentUtilInterface meAgentUtilAPI = MeAgentApiFactoryProvider.getMeAgentUtilAPI();
        List metadataIdsToUpdate = new ArrayList<>();
        if(!meAgentDo.isEmpty()) {
            Iterator meAgentsIterator = meAgentDo.getRows("MeApplicationAgentMetadata");
            while(meAgentsIterator.hasNext()) {
                Row meTagRow = (Row)meAgentsIterator.next();
                // Each metadata row is joined to its agent row through APPLICATION_AGENT_ID; if no
                // agent row matches, the get below throws a NullPointerException, which ends the
                // regeneration.
                Criteria meApplicationAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meTagRow.get("APPLICATION_AGENT_ID"), 0);
                Row meAgentRow = meAgentDo.getRow("MeApplicationAgent", meApplicationAgentCriteria);
                String agentName = (String)meAgentRow.get("APPLICATION_AGENT_NAME");
                String tagName = (String)meTagRow.get("APPLICATION_TAG_NAME");
                Long appAgentId = (Long)meTagRow.get("APPLICATION_AGENT_ID");
                if(tagName != null) {
                    for (int i = 0; i < applicationVersionObjArray.length(); i++) {
                        boolean isUpdate = false;
                        // Both log lines run once per JSON object, not only for objects whose tag
                        // matches.
                        activityLogger.log(Level.INFO, "Metadata information update for: " +tagName+ " " + agentName);
                        logger.log(Level.INFO, "regenerateMetaForApplicationAgents(): Metadata information update for: " +tagName+ " " + agentName);
                        JSONObject applicationVersionObj = applicationVersionObjArray.getJSONObject(i);
                        String tagAppName = applicationVersionObj.optString("application_tag");
                        // Tags match ignoring case, so "AgentA" in the file matches "agenta" in
                        // the database.
                        if(tagName.equalsIgnoreCase(tagAppName)) { 
                                // The version lookup compares METADATA_ID with the agent id, and
                                // both branches below make the same call, so whether a row is
                                // found does not change what is recorded.
                                Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), appAgentId, 0);
                                Row meAgentVersionRow = meAgentDo.getRow("MeApplicationAgentVersion", versionCriteria);
                                if(meAgentVersionRow != null) {
                                    String checksum = null;
                                    String localFileUrl = applicationVersionObj.optString("application_local_url", null);
                                    String publishUrl = applicationVersionObj.optString("publish_url", null);
                                    // The checksum is computed only for a non-empty local URL;
                                    // otherwise it is recorded as null.
                                    if (localFileUrl != null && !localFileUrl.isEmpty()) {
                                        String localFilePath = meAgentUtilAPI.getServerHome() + localFileUrl;
                                        checksum = MeApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
                                    }
                                    MEStaticDBHandler.getInstance().addOrUpdateApplicationAgentVersion(MeAgentServerConstants.HOST_AGENT_ZIP, applicationVersionObj.optString("application_version"), tagName, checksum, publishUrl, localFileUrl);
                                }
                                else {
                                    String localFileUrl = applicationVersionObj.optString("application_local_url", null);
                                    String publishUrl = applicationVersionObj.optString("publish_url", null);
                                    String checksum = null;
                                    if(localFileUrl != null && !localFileUrl.isEmpty()) {
                                        String localFilePath = meAgentUtilAPI.getServerHome() + localFileUrl;
                                        checksum = MeApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
                                    }
                                    MEStaticDBHandler.getInstance().addOrUpdateApplicationAgentVersion(MeAgentServerConstants.HOST_AGENT_ZIP, applicationVersionObj.optString("application_version"), tagName, checksum, publishUrl, localFileUrl);
                                }
                        }
                    }
                }
                // Every metadata row's agent id is added, matched or not, and the list keeps
                // duplicates when an agent has several metadata rows.
                metadataIdsToUpdate.add(appAgentId);
            }
            // Metadata is published for the collected ids first, then the tenant application store
            // is republished.
            MEMetadataHandler.getInstance().publishApplicationAgentMetadata(metadataIdsToUpdate);
            MEAgentHandler.getInstance().publishTenantApplicationAgentStore();
        }
    }


    /**
     * Compares each metadata row's tag with the merged metadata objects and writes version,
     * publish URL and checksum changes. Failures for a single object are collected so the
     * remaining objects still run, and the aggregate is thrown once at the end. isChanged is set
     * and metadata republished only when something changed.
     */
    public void addOrUpdateVersionChange(JSONArray applicationVersionObjArray, DataObject meAgentDo) throws Exception {
        // Collects per-tag failures as suppressed exceptions so the remaining tags are still processed
        Exception ex = null;

        try {
            boolean change = false;
            MeAgentUtilInterface meAgentUtilAPI = MeAgentApiFactoryProvider.getMeAgentUtilAPI();
            Set<Long> metadataIdsToUpdate = new HashSet<>();
            // An empty data object skips straight to the final throw check, which then finds no
            // failures.
            if (!meAgentDo.isEmpty()) {
                Iterator meAgentsIterator = meAgentDo.getRows("MeApplicationAgentMetadata");
                while (meAgentsIterator.hasNext()) {
                    Row meTagRow = (Row) meAgentsIterator.next();
                    Criteria meApplicationAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meTagRow.get("APPLICATION_AGENT_ID"), 0);
                    Row meAgentRow = meAgentDo.getRow("MeApplicationAgent", meApplicationAgentCriteria);
                    String agentName = (String) meAgentRow.get("APPLICATION_AGENT_NAME");
                    String tagName = (String) meTagRow.get("APPLICATION_TAG_NAME");
                    Long appAgentId= (Long) meTagRow.get("APPLICATION_AGENT_ID");
                    // The version row is looked up by METADATA_ID, while the id collected for
                    // publishing is the agent id.
                    Long metaDataId= (Long) meTagRow.get("METADATA_ID");

                    if (tagName != null) {
                        logger.log(Level.INFO, "Metadata information check for "+appAgentId + "-" +agentName+ "=>" + tagName);
                        for (int i = 0; i < applicationVersionObjArray.length(); i++) {
                            boolean isUpdate = false;
                            JSONObject applicationVersionObj = applicationVersionObjArray.getJSONObject(i);
                            String tagAppName = applicationVersionObj.optString("application_tag");
                            // Several objects with the same tag, case-insensitively, are each
                            // applied in turn against the same version row.
                            if (tagName.equalsIgnoreCase(tagAppName)) {
                                // An object without application_version sets previousFailure
                                // directly, adds a MISSING_VALUE error to the aggregate, and is
                                // skipped; other objects still run, and the method will throw at
                                // the end.
                                if (!applicationVersionObj.has("application_version")) {
                                    previousFailure = true;
                                    previousMessage = "version not found";
                                    if (ex == null) {
                                        ex = new Exception();
                                    }
                                    ex.addSuppressed(new MEAgentException("Version not found in object", MEAgentErrorCodes.MISSING_VALUE));
                                    continue;
                                }
                                Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metaDataId, 0);
                                Row meAgentVersionRow = meAgentDo.getRow("MeApplicationAgentVersion", versionCriteria);

                                if (meAgentVersionRow != null) {
                                    String downloadUrl = (String) meAgentVersionRow.get("PUBLISH_URL");
                                    String downloadUrlConf = applicationVersionObj.optString("publish_url", null);
                                    // A configured publish_url that differs from the stored one,
                                    // ignoring case, is written into the data object row; a
                                    // missing configured URL leaves the stored one alone.
                                    if (downloadUrlConf != null && !downloadUrlConf.equalsIgnoreCase(downloadUrl)) {
                                        change = true;
                                        isUpdate = true;
                                        meAgentVersionRow.set("PUBLISH_URL", downloadUrlConf);
                                        meAgentDo.updateRow(meAgentVersionRow);
                                        activityLogger.log(Level.INFO, "{0} Publish URL updated", new Object[]{tagName});
                                        logger.log(Level.INFO, "Publish URL updated for {0}", new Object[]{tagName});
                                    }

                                    String agentVersion = (String) meAgentVersionRow.get("APPLICATION_VERSION");
                                    // A stored null version never triggers an update; for example,
                                    // stored "1.0" against configured "1.1" rewrites the row,
                                    // while "V1.0" against "v1.0" does not.
                                    if (agentVersion != null && !agentVersion.equalsIgnoreCase(applicationVersionObj.optString("application_version"))) {
                                        change = true;
                                        isUpdate = true;
                                        meAgentVersionRow.set("APPLICATION_VERSION", applicationVersionObj.optString("application_version"));
                                        meAgentDo.updateRow(meAgentVersionRow);
                                        activityLogger.log(Level.INFO, "{0} Version updated", new Object[]{tagName});
                                        logger.log(Level.INFO, "Application Agent version updated for {0}", new Object[]{tagName});
                                    }

                                    // The checksum is recomputed only when the URL or version
                                    // changed; if hashing fails, the error joins the aggregate and
                                    // the record is still written with a null checksum.
                                    if (isUpdate) {
                                        String checksum = null;
                                        String localFileUrl = applicationVersionObj.optString("application_local_url", null);
                                        String publishUrl = applicationVersionObj.optString("publish_url", null);
                                        if (localFileUrl != null && !localFileUrl.isEmpty()) {
                                            try {
                                                String localFilePath = meAgentUtilAPI.getServerHome() + localFileUrl;
                                                checksum = MeApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
                                                activityLogger.log(Level.INFO, "{0} Update available. Checksum update", new Object[]{tagName});
                                                logger.log(Level.INFO, "Application Agent checksum updated for {0}", new Object[]{tagName});
                                            } catch (Exception e) {
                                                if (ex == null) {
                                                    ex = new Exception();
                                                }

                                                ex.addSuppressed(e);
                                            }
                                        }

                                        // This overload also receives meAgentDo, the object whose
                                        // rows were updated above.
                                        MEStaticDBHandler.getInstance().addOrUpdateApplicationAgentVersion(MeAgentServerConstants.HOST_AGENT_ZIP, applicationVersionObj.optString("application_version"), tagName, checksum, publishUrl, localFileUrl, meAgentDo);
                                    }
                                } else {
                                    String localFileUrl = applicationVersionObj.optString("application_local_url", null);
                                    String publishUrl = applicationVersionObj.optString("publish_url", null);
                                    isUpdate = true;
                                    change = true;
                                    String checksum = null;
                                    if (localFileUrl != null && !localFileUrl.isEmpty()) {
                                        try {
                                            String localFilePath = meAgentUtilAPI.getServerHome() + localFileUrl;
                                            checksum = MeApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
                                        } catch (Exception e) {
                                            if (ex == null) {
                                                ex = new Exception();
                                            }

                                            ex.addSuppressed(e);
                                        }
                                    }

                                    // The new-row path uses the overload without the data object.
                                    MEStaticDBHandler.getInstance().addOrUpdateApplicationAgentVersion(MeAgentServerConstants.HOST_AGENT_ZIP, applicationVersionObj.optString("application_version"), tagName, checksum, publishUrl, localFileUrl);
                                }
                            }

                            // Only changed or newly recorded objects add their agent id, and the
                            // set keeps each id once.
                            if (isUpdate){
                                metadataIdsToUpdate.add(appAgentId);
                                activityLogger.log(Level.INFO, "ME Application Agent Data to be updated for: " +tagName+ " " + agentName);
                                logger.log(Level.INFO, "Metadata info to be updated for:" +tagName+ " " + agentName);
                            }
                        }
                    }
                }
            }
            // Publishing covers only the agent ids of changed objects, and isChanged is raised
            // only here.
            if (change) {
                isChanged = true;
                logger.log(Level.INFO, "Regenerating AppAgent Metadata file and application store file");
                MEMetadataHandler.getInstance().publishApplicationAgentMetadata(new ArrayList<>(metadataIdsToUpdate));
                MEAgentHandler.getInstance().publishTenantApplicationAgentStore();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while provisioning", e);
            if (ex == null) {
                ex = new Exception();
            }
            ex.addSuppressed(e);
        }

        // The aggregate is a plain Exception with no message whose suppressed list holds every
        // collected failure, so callers see per-object errors only through getSuppressed.
        if (ex != null) {
            throw ex;
        }

    }
}
