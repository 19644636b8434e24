/*
 * Exercises MEAgentProvisionOp end to end against RowStore in a temporary server home. Each test
 * starts from a cleared store seeded with applications CRM and ME Agent Server. The agents are crm
 * (id 11, tags win 101 and linux 102) and host (id 21, tag 201). Package files go under pkg/,
 * along with agent and server metadata files. Assertions then read version rows by METADATA_ID and
 * type, and read the JSON files under meagent. locksDuring listens on MEAgentFrameworkLogger to
 * sample isLocked while a job runs.
 */
package com.calvodex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.RowStore;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.service.MEDynamicDBHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The provisioning jobs through the real handlers over the stand-in store, in a temporary server
 * home: application agent "crm" (tags win and linux) and the host agent (tag host).
 */
class MEAgentProvisionOpTest {

    /**
     * JUnit gives each test a fresh folder, and setUp points server.home at it so every path the
     * code builds lands inside.
     */
    @TempDir
    Path home;

    /**
     * JUnit creates a test instance per method by default, so each test gets its own op and no
     * failure state carries between tests.
     */
    MEAgentProvisionOp op = new MEAgentProvisionOp();

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("server.home", home.toString());
        // Clearing first keeps rows from an earlier test from matching these fixed ids.
        RowStore.clear();
        addRow("MeApplication", "APPLICATION_ID", 1L, "APPLICATION_NAME", "CRM");
        addRow("MeApplication", "APPLICATION_ID", 2L, "APPLICATION_NAME", "ME Agent Server");
        // crm's agent file lists a version per tag; its server file gives each tag's local package
        // path and publish URL.
        addAgent(11L, 1L, "crm", "crm-agent.json", "crm-server.json");
        addAgent(21L, 2L, "host", "host-agent.json", "host-server.json");
        addRow("MeApplicationAgentMetadata", "METADATA_ID", 101L, "APPLICATION_AGENT_ID", 11L, "APPLICATION_TAG_NAME", "win");
        addRow("MeApplicationAgentMetadata", "METADATA_ID", 102L, "APPLICATION_AGENT_ID", 11L, "APPLICATION_TAG_NAME", "linux");
        addRow("MeApplicationAgentMetadata", "METADATA_ID", 201L, "APPLICATION_AGENT_ID", 21L, "APPLICATION_TAG_NAME", "host");
        // Package contents are known text, so checksums can be compared with sha256 of the same
        // text.
        for (String file : new String[]{"win.zip", "linux.zip", "host.zip", "upgrader.zip", "installer.sh"}) {
            write("pkg/" + file, "bytes of " + file);
        }
        write("crm-agent.json", "[{'application_tag':'win','application_version':'2.0'},{'application_tag':'linux','application_version':'2.0'}]");
        write("crm-server.json", "[{'application_tag':'win','application_local_url':'/pkg/win.zip','publish_url':'http://s/win.zip'},"
                + "{'application_tag':'linux','application_local_url':'/pkg/linux.zip','publish_url':'http://s/linux.zip'}]");
        write("host-agent.json", "[{'application_tag':'host','application_version':'1.0'}]");
        // The host entry also names upgrader and installer URLs and local files, which host
        // provisioning records as separate types.
        write("host-server.json", "[{'application_tag':'host','application_local_url':'/pkg/host.zip','publish_url':'p',"
                + "'upgrader_publish_url':'u','installer_publish_url':'i',"
                + "'application_upgrader_local_url':'/pkg/upgrader.zip','application_installer_local_url':'/pkg/installer.sh'}]");
    }

    @Test
    void applicationAgentProvisioningRecordsAndPublishesVersionsUnderTheGlobalFlag() throws Throwable {
        // Samples the lock at the job's start log line; the key "any" can only be locked through
        // the global flag.
        List<Boolean> locked = locksDuring("any", "--------- START", op::applicationAgentProvisioning);

        assertEquals(List.of(true), locked);
        assertFalse(op.isLocked("any"));
        assertTrue(op.isChanged());
        // The version (2.0) comes from the agent file, the URL from the server file and the
        // checksum from the local package.
        Row win = versionRow(101L, "zip");
        assertEquals("2.0", win.get("APPLICATION_VERSION"));
        assertEquals("http://s/win.zip", win.get("PUBLISH_URL"));
        assertEquals(sha256("bytes of win.zip"), win.get("CHECKSUM"));
        assertEquals("2.0", versionRow(102L, "zip").get("APPLICATION_VERSION"));
        // Both tags get an entry, and the store holds only crm because the host agent is left out.
        assertEquals(2, new JSONArray(published("crm", "metadata.json")).length());
        JSONObject store = new JSONObject(published("application-store.json"));
        assertEquals(List.of("crm"), new ArrayList<>(store.keySet()));
        assertEquals(sha256("bytes of linux.zip"), tagObject(store.getJSONArray("crm"), "linux").get("checksum"));
    }

    @Test
    void hostAgentProvisioningCopiesRecordsAndPublishesItsThreeFiles() throws Exception {
        // A tag that only the server file lists is passed over.
        JSONArray server = new JSONArray(Files.readString(home.resolve("host-server.json")));
        // Copies the host entry under a tag that has no MeApplicationAgentMetadata row.
        server.put(new JSONObject(server.getJSONObject(0).toMap()).put("application_tag", "retired"));
        write("host-server.json", server.toString());

        op.hostAgentProvisioning();

        // Host files are expected at publishedUrl plus me-host-agent/, not at the server file's
        // publish_url 'p'.
        String served = "http://localhost:8080/meagent/me-host-agent/";
        assertEquals(served + "host.zip", versionRow(201L, "zip").get("PUBLISH_URL"));
        assertEquals(sha256("bytes of upgrader.zip"), versionRow(201L, "upgrader").get("CHECKSUM"));
        assertEquals("1.0", versionRow(201L, "installer").get("APPLICATION_VERSION"));
        for (String file : new String[]{"host.zip", "upgrader.zip", "installer.sh"}) {
            assertEquals("bytes of " + file, published("me-host-agent", file));
        }
        assertEquals(3, new JSONArray(published("me-host-agent", "host-agent.json")).length());

        // A new version moves every row, the zip's too, and host-agent.json with them.
        write("host-agent.json", "[{'application_tag':'host','application_version':'1.1'}]");
        op.hostAgentProvisioning();

        for (String type : new String[]{"zip", "upgrader", "installer"}) {
            assertEquals("1.1", versionRow(201L, type).get("APPLICATION_VERSION"));
        }
        for (Object entry : new JSONArray(published("me-host-agent", "host-agent.json"))) {
            assertEquals("1.1", ((JSONObject) entry).get("application_version"));
        }
    }

    @Test
    void hostServerFileLackingAKeyWritesNothing() throws Exception {
        // This entry lacks the upgrader and installer keys; the job is expected to write no
        // version row and create no meagent folder.
        write("host-server.json", "[{'application_tag':'host','application_local_url':'/pkg/host.zip','publish_url':'p'}]");

        op.hostAgentProvisioning();

        assertTrue(RowStore.getRows("MeApplicationAgentVersion", null).isEmpty());
        assertFalse(Files.exists(home.resolve("meagent")));
    }

    @Test
    void regenerationRewritesNamedAgentsUnderTheirFlagsAndClearsThemOnFailure() throws Throwable {
        // Regeneration is expected to lock by "<agent name>_MEAGENT_PROVISION"; the sample is
        // taken at its metadata update log line.
        List<Boolean> locked = locksDuring("crm_MEAGENT_PROVISION", "regenerateMetaForApplicationAgents():Metadata information update",
                () -> op.regenerateApplicationAgentMetadata(new String[]{"crm"}));

        assertEquals(List.of(true), locked);
        assertFalse(op.isLocked("crm_MEAGENT_PROVISION"));
        assertEquals("2.0", versionRow(101L, "zip").get("APPLICATION_VERSION"));
        assertEquals("http://s/linux.zip", tagObject(new JSONArray(published("crm", "metadata.json")), "linux").get("publish_url"));
        assertTrue(Files.exists(home.resolve("meagent/application-store.json")));

        // An entry without application_tag must fail regeneration with EXTERNAL_ERROR, clear the
        // key's flag and leave the failure recorded.
        write("crm-agent.json", "[{'application_version':'2.1'}]");
        MEAgentException e = assertThrows(MEAgentException.class, () -> op.regenerateApplicationAgentMetadata(new String[]{"crm"}));

        assertEquals(MEAgentErrorCodes.EXTERNAL_ERROR, e.getErrorCode());
        assertFalse(op.isLocked("crm_MEAGENT_PROVISION"));
        assertTrue(op.isPreviousfailure());
    }

    @Test
    void isLockedSeesTheGlobalFlagOrTheKey() throws Exception {
        // A key is locked when its own parameter or ALL_MEAGENT_PROVISION is set; another key
        // stays free until the global one is set.
        assertFalse(op.isLocked("crm_MEAGENT_PROVISION"));
        MEDynamicDBHandler.getInstance().setUESSystemParam("crm_MEAGENT_PROVISION");
        assertTrue(op.isLocked("crm_MEAGENT_PROVISION"));
        assertFalse(op.isLocked("erp_MEAGENT_PROVISION"));
        MEDynamicDBHandler.getInstance().setUESSystemParam("ALL_MEAGENT_PROVISION");
        assertTrue(op.isLocked("erp_MEAGENT_PROVISION"));
    }

    @Test
    void missingVersionFailsTheInstanceWhileOtherEntriesRunAndTheNextCallIsRefused() throws Exception {
        // win has no application_version, so its row is never written while linux's still is; the
        // error comes at the end, and the next call is refused with PRECONDITION_FAILED.
        write("crm-agent.json", "[{'application_tag':'win'},{'application_tag':'linux','application_version':'2.0'}]");

        MEAgentException first = assertThrows(MEAgentException.class, op::applicationAgentProvisioning);

        assertEquals(MEAgentErrorCodes.EXTERNAL_ERROR, first.getErrorCode());
        assertTrue(op.isPreviousfailure());
        assertFalse(op.isLocked("any"));
        assertTrue(RowStore.getRows("MeApplicationAgentVersion", versionCriteria(101L)).isEmpty());
        assertEquals("2.0", versionRow(102L, "zip").get("APPLICATION_VERSION"));
        MEAgentException refused = assertThrows(MEAgentException.class, op::applicationAgentProvisioning);
        assertEquals(MEAgentErrorCodes.PRECONDITION_FAILED, refused.getErrorCode());
    }

    @Test
    void checksumFailureIsCollectedWhileTheRowsAreStillWrittenAndPublished() throws Exception {
        // win points at a package that does not exist, so no checksum can be made; its row is
        // still written with a null checksum, and both tags are published.
        write("crm-server.json", "[{'application_tag':'win','application_local_url':'/pkg/missing.zip','publish_url':'http://s/win.zip'},"
                + "{'application_tag':'linux','application_local_url':'/pkg/linux.zip','publish_url':'http://s/linux.zip'}]");

        assertThrows(MEAgentException.class, op::applicationAgentProvisioning);

        assertNull(versionRow(101L, "zip").get("CHECKSUM"));
        assertEquals(2, new JSONArray(published("crm", "metadata.json")).length());
    }

    @Test
    void serverFileOverlaysTheAgentFileAndAnAgentLackingAFileContributesNothing() throws Exception {
        write("crm-agent.json", "[{'application_tag':'win','application_version':'2.0','publish_url':'http://agent/win.zip'},"
                + "{'application_tag':'linux','application_version':'2.0','publish_url':'http://agent/linux.zip'}]");
        // win takes the server file's URL over the agent file's; linux, with no server URL, gets
        // null despite the agent file's; mac has no tag row.
        write("crm-server.json", "[{'application_tag':'win','publish_url':'http://s/win.zip'},{'application_tag':'linux'},{'application_tag':'mac'}]");
        // erp has no server file, so its tag 103 is expected to get no version row.
        addAgent(12L, 1L, "erp", "crm-agent.json", null);
        addRow("MeApplicationAgentMetadata", "METADATA_ID", 103L, "APPLICATION_AGENT_ID", 12L, "APPLICATION_TAG_NAME", "win");

        op.applicationAgentProvisioning();

        assertEquals("http://s/win.zip", versionRow(101L, "zip").get("PUBLISH_URL"));
        assertNull(versionRow(102L, "zip").get("PUBLISH_URL"));
        assertTrue(RowStore.getRows("MeApplicationAgentVersion", versionCriteria(103L)).isEmpty());
    }

    @Test
    void unchangedVersionsWriteNothingAndAChangedOneIsUpdated() throws Exception {
        // The first run records 2.0 for both tags; deleting the published file then shows whether
        // a second op rewrites it.
        op.applicationAgentProvisioning();
        Files.delete(home.resolve("meagent/crm/metadata.json"));

        MEAgentProvisionOp again = new MEAgentProvisionOp();
        again.applicationAgentProvisioning();

        // Same versions, so no change is reported and no file is written.
        assertFalse(again.isChanged());
        assertFalse(Files.exists(home.resolve("meagent/crm/metadata.json")));

        // Bumping only win updates win, leaves linux at 2.0 and republishes metadata.json.
        write("crm-agent.json", "[{'application_tag':'win','application_version':'2.1'},{'application_tag':'linux','application_version':'2.0'}]");
        again.applicationAgentProvisioning();

        assertTrue(again.isChanged());
        assertEquals("2.1", versionRow(101L, "zip").get("APPLICATION_VERSION"));
        assertEquals("2.0", versionRow(102L, "zip").get("APPLICATION_VERSION"));
        assertEquals("2.1", tagObject(new JSONArray(published("crm", "metadata.json")), "win").get("application_version"));
    }

    @Test
    void metadataFilePathJoinsServerHomeRootDirAndPath() throws Exception {
        // Joins server home, root_dir and the argument with the platform separator.
        assertEquals(home + File.separator + "meagent" + File.separator + "m.json", op.getMetadataFilePath("m.json"));
    }

    /** Runs the job and gives what isLocked(key) answered at each log message that starts so. */
    private List<Boolean> locksDuring(String key, String logMessage, Executable job) throws Throwable {
        // Collects one isLocked answer per matching log record, in the order the job logs them.
        List<Boolean> locked = new ArrayList<>();
        Logger logger = Logger.getLogger("MEAgentFrameworkLogger");
        Handler watch = new Handler() {
            public void publish(LogRecord record) {
                // startsWith lets a message carry more text after the given start.
                if (record.getMessage().startsWith(logMessage)) {
                    // java.util.logging calls handlers inside the logging call, so this reads the
                    // lock state at that moment of the job.
                    locked.add(op.isLocked(key));
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Attached to the logger the code logs to and removed in finally, so a failing job does
        // not leave it on for later tests.
        logger.addHandler(watch);
        try {
            job.execute();
        } finally {
            logger.removeHandler(watch);
        }
        return locked;
    }

    private void addAgent(Long agentId, Long applicationId, String name, String agentFile, String serverFile) {
        // A null server file stores a null SERVER_METADATA_FILE, the case of an agent with no
        // server file.
        addRow("MeApplicationAgent", "APPLICATION_AGENT_ID", agentId, "APPLICATION_ID", applicationId, "APPLICATION_AGENT_NAME", name,
                "AGENT_METADATA_FILE", home.resolve(agentFile).toString(), "SERVER_METADATA_FILE", serverFile == null ? null : home.resolve(serverFile).toString());
    }

    private void addRow(String tableName, Object... columnsAndValues) {
        Row row = new Row(tableName);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        RowStore.addRow(row);
    }

    /**
     * Same match as MEStaticDBHandler.versionCriteria, which is package-level in another package
     * and so cannot be called from here.
     */
    private Criteria versionCriteria(Long metadataId) {
        return new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataId, 0);
    }

    /**
     * get(0) throws IndexOutOfBoundsException when no row has that tag and type, which fails the
     * test.
     */
    private Row versionRow(Long metadataId, String type) {
        return RowStore.getRows("MeApplicationAgentVersion", versionCriteria(metadataId)
                .and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), type, 0))).get(0);
    }

    /**
     * Published arrays are not keyed by tag, so entries are found by application_tag; a missing
     * one fails with an AssertionError that names the tag.
     */
    private JSONObject tagObject(JSONArray tagVersions, String tag) {
        for (Object tagVersion : tagVersions) {
            if (tag.equals(((JSONObject) tagVersion).get("application_tag"))) {
                return (JSONObject) tagVersion;
            }
        }
        throw new AssertionError("No published entry for " + tag);
    }

    private void write(String name, String content) throws Exception {
        Files.createDirectories(home.resolve(name).getParent());
        // Single quotes become double quotes so the fixtures are valid JSON; folders are made for
        // names like pkg/win.zip.
        Files.writeString(home.resolve(name), content.replace('\'', '"'));
    }

    private String published(String... names) throws Exception {
        // For example, published("crm", "metadata.json") reads <home>/meagent/crm/metadata.json.
        return Files.readString(Path.of(home.resolve("meagent").toString(), names));
    }

    private static String sha256(String content) throws Exception {
        // getBytes uses the platform charset, and the fixtures are ASCII, so the digest equals
        // that of the file that writeString wrote as UTF-8.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes()));
    }
}
