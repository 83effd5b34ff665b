/*
 * Checked exception for a corrupted stored entry. Its message is a small JSON object holding a
 * short description and the bad data, with fallback text when that data is null.
 */
package com.lantavia.lambada.sql;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.errors.ExceptionReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class CorruptedEntryException extends Exception {

    public static final String FOUND_AT_BEGINNING = "current version corrupted";
    public static final String FOUND_INSIDE_TABLE = "corrupted version in table";

    private final String shortDescription;
    private final String corruptedEntryData;

    /**
     * A null corruptedEntryData is replaced with "data could not be recovered", so the "d" field
     * is never missing.
     */
    public CorruptedEntryException(@NonNull String shortDescription, String corruptedEntryData) {
        super();
        this.shortDescription = shortDescription;
        if (corruptedEntryData != null) {
            this.corruptedEntryData = corruptedEntryData;
        } else {
            this.corruptedEntryData = "data could not be recovered";
        }
    }

    /**
     * Builds a new JSON string on every call, for example {"msg":"current version
     * corrupted","d":"data could not be recovered"}.
     */
    @Nullable
    public String getMessage() {
        JSONObject object = new JSONObject();
        try {
            object.put("msg", shortDescription);
            object.put("d", corruptedEntryData);
        } catch (JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return object.toString();
    }
}
