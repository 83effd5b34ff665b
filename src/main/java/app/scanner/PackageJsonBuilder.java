/*
 * Turns an Android package into a compact JSON object with a manifest part under "m", a hash part
 * under "h" and a marker under "l". readApkManifestJson opens an APK file as a zip and hands its
 * AndroidManifest.xml entry to ManifestParser. When the zip has duplicate entry names it falls
 * back to buildEmptyJson instead. buildInstalledPackageJson builds the same layout from a
 * PackageInfo, with component names shortened and deduplicated per kind. Failures are reported by
 * returning null, except that a null PackageInfo throws.
 */
package app.scanner;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.bd.android.shared.BDHashing;
import com.bd.android.shared.BDUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageJsonBuilder {

    /**
     * Returns null when the file is missing, can't be read as a zip, has no AndroidManifest.xml
     * entry or fails to parse. A ZipException whose message mentions duplicate entry names yields
     * the placeholder from buildEmptyJson instead.
     */
    public static JSONObject readApkManifestJson(final String filePath, final String pkgName, final boolean systemApp) {
        ZipFile zFile = null;
        try {
            // Assigned inside the try so the finally block only closes a zip that actually opened.
            zFile = new ZipFile(new File(filePath), ZipFile.OPEN_READ);
            final ZipEntry zipEnt = zFile.getEntry("AndroidManifest.xml");
            JSONObject json = null;
            if (zipEnt != null) {
                // The entry stream is not closed here; closing the ZipFile in finally also closes
                // the streams it handed out.
                InputStream is = zFile.getInputStream(zipEnt);
                json = ManifestParser.parse(filePath, is, pkgName, false, systemApp);
            }
            return json;
        } catch (FileNotFoundException e) {
            return null;
        } catch (ZipException e) {
            String msg = e.getMessage();
            // A ZipException without a message can't be classified, so it gives null without
            // logging.
            if (msg == null) {
                return null;
            }
            // A zip with duplicate names still gets a result, built only from the file's hash and
            // carrying "l" set to 1.
            if (msg.contains("Duplicate entry name")) {
                return buildEmptyJson(filePath);
            }
            BDUtils.logDebugError(null, "ZipException in PackageAnalyzer - GetFilePackageMandHJSON : " + e.toString());
            return null;
        } catch (Exception e) {
            BDUtils.logDebugError(null, "Error in PackageAnalyzer - GetFilePackageMandHJSON : " + e.toString());
            return null;
        } finally {
            if (zFile != null) {
                try {
                    zFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Builds a placeholder with the same layout as buildInstalledPackageJson but with no
     * components or permissions. It sets the version code to 0, "n" and "p" to the literal string
     * "null", and "l" to 1 rather than 0. Returns null if any put throws JSONException.
     */
    public static JSONObject buildEmptyJson(String filePath) {
        //general JSON object
        JSONObject jsonObject = new JSONObject();

        //object values
        JSONObject manifestJSON = new JSONObject();
        JSONObject componentsJSON = new JSONObject();
        JSONObject hashesJSON = new JSONObject();

        //list of actual components to be later set into componentsJSON
        JSONArray nDxActivities = new JSONArray();
        JSONArray nDxProviders = new JSONArray();
        JSONArray nDxReceivers = new JSONArray();
        JSONArray nDxServices = new JSONArray();
        JSONArray nDxUses = new JSONArray();

        try {
            // putOpt skips null values, so if BDHashing.file_md5 returns null the hash object
            // stays empty instead of failing.
            hashesJSON.putOpt("m", BDHashing.file_md5(filePath));
            manifestJSON.putOpt("c", 0);
            manifestJSON.putOpt("n", "null");
            manifestJSON.putOpt("p", "null");

            // fill manifestJSON
            componentsJSON.putOpt("a", nDxActivities);
            componentsJSON.putOpt("p", nDxProviders);
            componentsJSON.putOpt("r", nDxReceivers);
            componentsJSON.putOpt("s", nDxServices);
            manifestJSON.putOpt("a", componentsJSON);
            manifestJSON.putOpt("u", nDxUses);

            // fill package information
            jsonObject.putOpt("m", manifestJSON);
            jsonObject.putOpt("h", hashesJSON);
            jsonObject.putOpt("l", 1);
            return jsonObject;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Throws InvalidParameterException for a null PackageInfo. Each component kind goes through
     * the same steps: skip null entries, strip the package-name prefix, collect names in
     * first-seen order without duplicates, copy them into a JSONArray, then clear the shared list
     * before the next kind.
     */
    public static JSONObject buildInstalledPackageJson(PackageInfo packageInfo, String hashValue) {
        if (packageInfo == null) throw new InvalidParameterException();

        try {

            // set manifest
            // basic information
            JSONObject jsonObject = new JSONObject();
            JSONObject packageInfoJson = new JSONObject();
            packageInfoJson.put("c", packageInfo.versionCode);
            // When versionName is null the version code is used as text, e.g. versionCode 42 gives
            // "42".
            packageInfoJson.put("n", packageInfo.versionName == null ? "" + packageInfo.versionCode : packageInfo.versionName);
            packageInfoJson.put("p", packageInfo.packageName);

            // components
            JSONObject componentsJSON = new JSONObject();

            // One list is reused by every section, so each section must clear it before the next
            // starts or its names would leak into the next array. Lookups with contains are
            // linear, so deduplication costs grow quadratically with the number of components.
            List<String> distinctComponents = new LinkedList<>();

            // activities
            JSONArray nDxActivities = new JSONArray();
            if (packageInfo.activities != null) {
                for (ActivityInfo activity : packageInfo.activities) {
                    if (activity != null) {
                        String name;

                        // For an activity alias the target is used, so the alias and the activity
                        // it points to map to the same name and collapse into one entry.
                        if (activity.targetActivity != null) {
                            if (activity.targetActivity.startsWith(packageInfo.packageName)) {
                                // Removing the package prefix keeps the leading dot, e.g. package
                                // com.example.app with activity com.example.app.MainActivity gives
                                // ".MainActivity"; names outside the package stay whole.
                                name = activity.targetActivity.substring(packageInfo.packageName.length());
                            } else {
                                name = activity.targetActivity;
                            }
                        } else {
                            if (activity.name.startsWith(packageInfo.packageName)) {
                                name = activity.name.substring(packageInfo.packageName.length());
                            } else {
                                name = activity.name;
                            }
                        }
                        // Deduplication matters after prefix stripping, since two declarations can
                        // end up with the same short name.
                        if (!distinctComponents.contains(name)) {
                            distinctComponents.add(name);
                        }
                    }
                }
            }

            for (String component : distinctComponents) {
                nDxActivities.put(component);
            }
            // Cleared here so the providers section starts from an empty list.
            distinctComponents.clear();
            componentsJSON.put("a", nDxActivities);

            // fill providers
            JSONArray nDxProviders = new JSONArray();
            if (packageInfo.providers != null) {
                for (ProviderInfo provider : packageInfo.providers) {
                    if (provider != null) {
                        String name;
                        // Providers, receivers and services use the same prefix rule as activities
                        // but have no target to prefer.
                        if (provider.name.startsWith(packageInfo.packageName)) {
                            name = provider.name.substring(packageInfo.packageName.length());
                        } else {
                            name = provider.name;
                        }
                        if (!distinctComponents.contains(name)) {
                            distinctComponents.add(name);
                        }
                    }
                }
            }

            for (String component : distinctComponents) {
                nDxProviders.put(component);
            }
            distinctComponents.clear();
            componentsJSON.put("p", nDxProviders);

            // fill receivers
            JSONArray nDxReceivers = new JSONArray();
            if (packageInfo.receivers != null) {
                for (ActivityInfo receiver : packageInfo.receivers) {
                    if (receiver != null) {
                        String name;
                        if (receiver.name.startsWith(packageInfo.packageName)) {
                            name = receiver.name.substring(packageInfo.packageName.length());
                        } else {
                            name = receiver.name;
                        }
                        if (!distinctComponents.contains(name)) {
                            distinctComponents.add(name);
                        }
                    }
                }
            }

            for (String component : distinctComponents) {
                nDxReceivers.put(component);
            }
            distinctComponents.clear();
            componentsJSON.put("r", nDxReceivers);

            // fill services
            JSONArray nDxServices = new JSONArray();
            if (packageInfo.services != null) {
                for (ServiceInfo service : packageInfo.services) {
                    if (service != null) {
                        String name;
                        if (service.name.startsWith(packageInfo.packageName)) {
                            name = service.name.substring(packageInfo.packageName.length());
                        } else {
                            name = service.name;
                        }
                        if (!distinctComponents.contains(name)) {
                            distinctComponents.add(name);
                        }
                    }
                }
            }

            for (String component : distinctComponents) {
                nDxServices.put(component);
            }
            distinctComponents.clear();
            componentsJSON.put("s", nDxServices);

            // The four component arrays sit together under "a" inside the manifest object.
            packageInfoJson.put("a", componentsJSON);

            // fill permissions
            JSONArray nDxUses = new JSONArray();
            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    // Only platform permissions are kept, e.g. android.permission.INTERNET becomes
                    // INTERNET; any other permission is dropped. Unlike components, permissions
                    // are added without a duplicate check, so a repeated request appears twice.
                    if (permission != null && permission.startsWith("android.permission.")) {
                        // strip the preamble
                        distinctComponents.add(permission.substring("android.permission.".length()));
                    }
                }
            }

            for (String component : distinctComponents) {
                nDxUses.put(component);
            }
            distinctComponents.clear();
            packageInfoJson.put("u", nDxUses);

            jsonObject.put("m", packageInfoJson);

            JSONObject hashes = new JSONObject();
            // putOpt leaves "h" as an empty object when hashValue is null.
            hashes.putOpt("m", hashValue);
            jsonObject.put("h", hashes);

            // Set to 0 here, where buildEmptyJson sets 1, so the two kinds of result can be told
            // apart.
            jsonObject.put("l", 0);

            return jsonObject;
        } catch (JSONException e) {
            // Any JSONException is logged, and the method falls through to return null.
            BDUtils.logDebugError(null, "Error in GetInstalledPackageMandHJSON: PackageAnalyzer");
        }
        return null;
    }
}
