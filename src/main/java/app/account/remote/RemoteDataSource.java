/*
 * Implements the remote account service by sending requests through BdMelnoRex to
 * connect/overflow, one RPC method per action: list, check, discard, add, remove, validate and
 * resend_validation. Each request first needs an app id and a PDI object built from it, and
 * missing either ends the call with a status before any request is sent. Responses are read in a
 * fixed order: a non-200 HTTP code is returned as is, a missing result gives the JSON-RPC error
 * code, and otherwise the result's status field decides. listAccounts and checkOverflow also turn
 * the inventory and summary arrays into Account objects with Leak lists through parseAccounts and
 * applyLeaks.
 */
package app.account.remote;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.cloudcom.BdMelnoRex;
import com.bd.android.shared.cloudcom.BdMelnoRexResponse;
import com.lantavia.accountprivacy.sdk.commands.Account;
import com.lantavia.accountprivacy.sdk.commands.ExtensionsKt;
import com.lantavia.accountprivacy.sdk.commands.Leak;
import com.lantavia.evrovio.sdk.core.EvroVioProvider;

import connect.login.PdiBuilder;

import limits.AccountLimits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle {@link Account} and {@link Leak} remotely via {@link BdMelnoRex}
 */
public class RemoteDataSource implements AccountRemoteService {

    private static final String TAG = "RemoteDataSource";

    @Override
    public RemoteResult<List<Account>> getAccounts() {
        return listAccounts();
    }

    @Override
    public RemoteResult<Void> addAccount(String email) {
        // The action string is used as the RPC method name; add sends only the email, so no code
        // field appears in the payload.
        final int error = sendAccountAction("add", email, null);
        return new RemoteResult<>(null, error);
    }

    @Override
    public RemoteResult<RetryInfo> checkAccounts(List<Account> accountList) {
        return checkOverflow(accountList);
    }

    @Override
    public RemoteResult<Void> removeAccount(String email) {
        final int error = sendAccountAction("remove", email, null);
        return new RemoteResult<>(null, error);
    }

    @Override
    public RemoteResult<Void> validateAccount(String email, String code) {
        final int error = sendAccountAction("validate", email, code);
        return new RemoteResult<>(null, error);
    }

    @Override
    public RemoteResult<Void> resendValidation(String email) {
        final int error = sendAccountAction("resend_validation", email, null);
        return new RemoteResult<>(null, error);
    }

    @Override
    public RemoteResult<Void> discardLeak(Leak leak, boolean solved) {
        // Uses the same request and response handling as sendAccountAction, but builds the payload
        // from the leak and returns 163 when the leak has no name or the JSON cannot be built.
        BdMelnoRex bdMelnoRex = new BdMelnoRex();
        JSONObject jObj = new JSONObject();
        String appId = getAppId();
        if (appId == null) {
            return new RemoteResult<>(null, -110);
        }

        JSONObject pdi = PdiBuilder.getPdi(appId);
        if (pdi == null) {
            return new RemoteResult<>(null, -101);
        }

        try {
            if (leak.getName() == null) {
                return new RemoteResult<>(null, 163);
            }
            jObj.put("leak", leak.getName());
            jObj.put("date", leak.getTimestamp());
            jObj.put("email", leak.getEmail());
            // A false solved flag adds undo_solved_leak = 1; a true flag sends only the leak, date
            // and email fields.
            if (!solved) {
                jObj.put("undo_solved_leak", 1);
            }
        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, e.getMessage());
            return new RemoteResult<>(null, 163);
        }

        // A null response, or a result whose status is missing (read as -1) or nonzero, falls
        // through to -101.
        BdMelnoRexResponse bdMelnoRexResponse = bdMelnoRex.request("connect/overflow", "discard", jObj, pdi);
        if (bdMelnoRexResponse != null) {
            int http_status = bdMelnoRexResponse.getHttpResponseCode();
            if (http_status != 200) {
                return new RemoteResult<>(null, http_status);
            }

            JSONObject responseObj = bdMelnoRexResponse.getResultResponse();
            if (responseObj == null) {
                int errorCodeFromJSONRPC = bdMelnoRexResponse.getErrorCodeFromJsonRPC();
                return new RemoteResult<>(null, errorCodeFromJSONRPC);
            }
            final int status = responseObj.optInt("status", -1);
            if (status == 0) {
                return new RemoteResult<>(null, 0);
            }
        }

        return new RemoteResult<>(null, -101);
    }

    /**
     * Builds Account objects from the inventory array; a null array gives an empty list, and
     * entries whose email or state is missing, empty or unreadable are skipped.
     */
    public final List<Account> parseAccounts(JSONArray accounts) {
        List<Account> accountList = new LinkedList<>();
        if (accounts == null) {
            return accountList;
        }

        for (int accountIndex = 0; accountIndex < accounts.length(); ++accountIndex) {
            String email = null;
            String state = null;
            try {
                JSONObject account = accounts.getJSONObject(accountIndex);
                if (account != null) {
                    // getString throws when a key is absent, so a missing field leaves email or
                    // state null and the check below drops the entry.
                    email = account.getString("email");
                    state = account.getString("state");
                }
            } catch (JSONException e) {
                // incomplete entries are skipped below
            }
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(state)) {
                continue;
            }

            Account item = null;
            ArrayList<Leak> leaks = new ArrayList<>();
            // Only the states validated and pending produce an account, with the third argument
            // true and false respectively; any other state is skipped.
            if (TextUtils.equals(state, "validated")) {
                item = ExtensionsKt.createAccount(null, email, true, leaks, true);
            } else if (TextUtils.equals(state, "pending")) {
                item = ExtensionsKt.createAccount(null, email, false, leaks, true);
            }
            if (item != null) {
                accountList.add(item);
            }
        }

        return accountList;
    }

    /**
     * Returns the app id from EvroVioProvider or null; every caller maps null to status -110.
     */
    public final String getAppId() {
        return EvroVioProvider.INSTANCE.getAppId() != null ? EvroVioProvider.INSTANCE.getAppId() : null;
    }

    /**
     * Asks the server whether a check can run. Status 1 returns a RetryInfo built from the time
     * field, which is 0 if absent, together with status 1. Status 0 applies the summary to the
     * given accounts and returns 161 when any account's leaks were replaced, else 162, with a null
     * value in both cases. A missing status is read as Integer.MIN_VALUE and, like any other
     * unhandled value, ends in -101.
     */
    public final RemoteResult<RetryInfo> checkOverflow(List<Account> accounts) {
        BdMelnoRex bdMelnoRex = new BdMelnoRex();
        String appId = getAppId();
        if (appId == null) {
            return new RemoteResult<>(null, -110);
        }

        JSONObject pdi = PdiBuilder.getPdi(appId);
        if (pdi == null) {
            return new RemoteResult<>(null, -101);
        }

        BdMelnoRexResponse bdMelnoRexResponse = bdMelnoRex.request("connect/overflow", "check", null, pdi);
        if (bdMelnoRexResponse != null) {
            int http_status = bdMelnoRexResponse.getHttpResponseCode();
            if (http_status != 200) {
                return new RemoteResult<>(null, http_status);
            }

            JSONObject responseObj = bdMelnoRexResponse.getResultResponse();
            if (responseObj == null) {
                int errorCodeFromJSONRPC = bdMelnoRexResponse.getErrorCodeFromJsonRPC();
                return new RemoteResult<>(null, errorCodeFromJSONRPC);
            }

            int status;
            try {
                status = responseObj.getInt("status");
            } catch (JSONException e) {
                BDUtils.logDebugError(TAG, e.getMessage());
                status = Integer.MIN_VALUE;
            }

            if (status == 0) {
                JSONArray summary = null;
                try {
                    // A missing summary stays null; applyLeaks then returns 0, which maps to 162.
                    summary = responseObj.getJSONArray("summary");
                } catch (JSONException e) {
                    BDUtils.logDebugError(TAG, e.getMessage());
                }
                int localLeaksStatus = applyLeaks(summary, accounts);
                if (localLeaksStatus == 0) {
                    localLeaksStatus = 162;
                }
                return new RemoteResult<>(null, localLeaksStatus);
            } else if (status == 1) {
                int seconds = responseObj.optInt("time");
                return new RemoteResult<>(new RetryInfo(seconds), 1);
            }
        }

        return new RemoteResult<>(null, -101);
    }

    /**
     * Fetches the inventory and summary, stores positive inventory and scan limits in
     * AccountLimits, and returns the parsed accounts with status 0 even when either array is
     * absent, in which case the list may be empty.
     */
    public final RemoteResult<List<Account>> listAccounts() {
        BdMelnoRex bdMelnoRex = new BdMelnoRex();
        String appId = getAppId();
        if (appId == null) {
            return new RemoteResult<>(null, -110);
        }

        JSONObject pdi = PdiBuilder.getPdi(appId);
        if (pdi == null) {
            return new RemoteResult<>(null, -101);
        }

        BdMelnoRexResponse bdMelnoRexResponse = bdMelnoRex.request("connect/overflow", "list", null, pdi);
        if (bdMelnoRexResponse != null) {
            int http_status = bdMelnoRexResponse.getHttpResponseCode();
            if (http_status != 200) {
                return new RemoteResult<>(null, http_status);
            }

            JSONObject responseObj = bdMelnoRexResponse.getResultResponse();
            if (responseObj == null) {
                int errorCodeFromJSONRPC = bdMelnoRexResponse.getErrorCodeFromJsonRPC();
                return new RemoteResult<>(null, errorCodeFromJSONRPC);
            }

            try {
                int inventoryLimit = responseObj.getInt("inventory_limit");
                // Zero, negative or absent limits leave the stored limit unchanged.
                if (inventoryLimit > 0) {
                    AccountLimits.setInventoryLimit(inventoryLimit);
                }
            } catch (JSONException e) {
                BDUtils.logDebugError(TAG, e.getMessage());
            }
            try {
                int scanLimit = responseObj.getInt("scan_limit");
                if (scanLimit > 0) {
                    AccountLimits.setScanLimit(scanLimit);
                }
            } catch (JSONException e) {
                BDUtils.logDebugError(TAG, e.getMessage());
            }

            JSONArray inventory = null;
            JSONArray summary = null;
            // Both arrays are read in one try, so a missing inventory also leaves summary null:
            // the list comes back empty and no leaks are applied.
            try {
                inventory = responseObj.getJSONArray("inventory");
                summary = responseObj.getJSONArray("summary");
            } catch (JSONException e) {
                BDUtils.logDebugError(TAG, e.getMessage());
            }
            List<Account> accountList = parseAccounts(inventory);
            // The applyLeaks status is dropped; callers see only the updated leak lists.
            applyLeaks(summary, accountList);
            return new RemoteResult<>(accountList, 0);
        }

        return new RemoteResult<>(null, -101);
    }

    /**
     * Sends one account action and returns a status: -110 without an app id; -101 without a PDI,
     * with a null response, or with a result status other than 0; the HTTP code when it is not
     * 200; the JSON-RPC error code when the result is missing; and 0 on success.
     */
    public final int sendAccountAction(@NonNull String action, String email, String code) {
        BdMelnoRex bdMelnoRex = new BdMelnoRex();
        JSONObject jObj = new JSONObject();
        String appId = getAppId();
        if (appId == null) {
            return -110;
        }

        JSONObject pdi = PdiBuilder.getPdi(appId);
        if (pdi == null) {
            return -101;
        }

        try {
            if (email != null) {
                jObj.put("email", email);
            }
            if (code != null) {
                jObj.put("code", code);
            }
        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, e.getMessage());
        }

        BdMelnoRexResponse bdMelnoRexResponse = bdMelnoRex.request("connect/overflow", action, jObj, pdi);
        if (bdMelnoRexResponse != null) {
            int http_status = bdMelnoRexResponse.getHttpResponseCode();
            if (http_status != 200) {
                return http_status;
            }

            JSONObject responseObj = bdMelnoRexResponse.getResultResponse();
            if (responseObj == null) {
                int errorCodeFromJSONRPC = bdMelnoRexResponse.getErrorCodeFromJsonRPC();
                return errorCodeFromJSONRPC;
            }
            // optInt with -1 makes a missing status count as a failure rather than as 0.
            final int status = responseObj.optInt("status", -1);
            if (status == 0) {
                return 0;
            }
        }

        return -101;
    }

    /**
     * Linear search by exact email; returns Integer.MIN_VALUE instead of -1 when the email is
     * absent, and callers compare with that value.
     */
    public final int indexOfEmail(List<Account> accountList, String email) {
        for (int i = 0; i < accountList.size(); i++) {
            if (TextUtils.equals(accountList.get(i).getEmail(), email)) {
                return i;
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Membership is judged by Leak.equals; it keeps duplicates out of each email's list.
     */
    public final boolean containsLeak(List<Leak> list, Leak leak) {
        for (final Leak _leak : list) {
            if (_leak.equals(leak)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups summary entries by email, then for each email found in accountList replaces that
     * account's leak list when it lacks any of the server's leaks. Returns 161 if at least one
     * list was replaced, otherwise 0, including for a null summary. Example: local [A, B] with
     * server [A] keeps [A, B] and gives 0; local [A] with server [A, C] becomes [A, C] and gives
     * 161.
     */
    public int applyLeaks(JSONArray summary, List<Account> accountList) {
        int result = 0;
        if (summary != null) {

            Map<String, List<Leak>> leakMap = new HashMap<>();

            for (int leakIndex = 0; leakIndex < summary.length(); ++leakIndex) {
                String email = null;
                String leakName = null;
                long date = Long.MIN_VALUE;
                int solved = 0;
                try {
                    JSONObject accountLeaks = summary.getJSONObject(leakIndex);
                    if (accountLeaks != null) {
                        email = accountLeaks.getString("email");
                        leakName = accountLeaks.getString("leak");
                        // date and solved are optional and default to Long.MIN_VALUE and 0; email
                        // and leak are required, and an entry missing either is skipped.
                        date = accountLeaks.optLong("date", Long.MIN_VALUE);
                        solved = accountLeaks.optInt("solved", 0);
                    }
                } catch (JSONException e) {
                    // incomplete entries are skipped below
                }
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(leakName)) {
                    continue;
                }

                Leak leak = ExtensionsKt.createLeak(new Leak(), leakName, email, date, null, solved);
                if (!leakMap.containsKey(email)) {
                    leakMap.put(email, new LinkedList<Leak>());
                }
                // Repeated entries for the same email and leak, equal by Leak.equals, are kept
                // once.
                if (!containsLeak(leakMap.get(email), leak)) {
                    leakMap.get(email).add(leak);
                }
            }

            for (String email : leakMap.keySet()) {
                int accountIndex = indexOfEmail(accountList, email);
                // Summary emails with no matching account are ignored, and accounts without
                // summary entries keep their leaks.
                if (Integer.MIN_VALUE == accountIndex) {
                    continue;
                }
                List<Leak> newLeaks = leakMap.get(email);
                List<Leak> leaks = accountList.get(accountIndex).getLeaks();
                if (leaks.containsAll(newLeaks)) {
                    continue;
                }
                // The list returned by getLeaks is changed in place, not swapped on the account.
                leaks.clear();
                leaks.addAll(newLeaks);
                result = 161;
            }
            leakMap.clear();
        }

        return result;
    }
}
