package com.calvodex.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.json.JSONArray;

/**
 * File helpers for application agents: metadata files and checksums.
 */
public class MeApplicationUtil {

    private static final MeApplicationUtil INSTANCE = new MeApplicationUtil();

    public static MeApplicationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the JSON array held by the file at path, or null when there is no such file.
     */
    public JSONArray readJSONArray(String path) throws IOException {
        Path file = Path.of(path);
        if (!Files.exists(file)) {
            return null;
        }
        return new JSONArray(Files.readString(file));
    }

    /**
     * Returns the hex SHA-256 of the file at path; throws when it can't be read.
     */
    public String getSHA256CheckSum(String path) throws IOException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Path.of(path)));
        return HexFormat.of().formatHex(digest);
    }
}
