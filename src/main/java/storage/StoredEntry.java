/*
 * Holds one row read from an entry table: its id as text, the parsed JSON and the version string.
 */
package storage;

import org.json.JSONObject;

public class StoredEntry {
    public String entryId;
    public JSONObject json;
    public String version;

    public StoredEntry(String entryId, JSONObject json, String version) {
        this.entryId = entryId;
        this.json = json;
        this.version = version;
    }
}
