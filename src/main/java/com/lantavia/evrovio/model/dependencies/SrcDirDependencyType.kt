package com.lantavia.evrovio.model.dependencies

/**
 * Source folder (com.lantavia.evrovio.<srcDirName>) of each SDK bridge shipped with the app, as
 * listed by SdksDependenciesService, and the SDK it bridges.
 */
enum class SrcDirDependencyType(val srcDirName: String, val sdkDependencyType: SdkDependencyType) {
    ANTITHEFT("antitheft", SdkDependencyType.ANTITHEFT_SDK),
    FENTAREL("fentarel", SdkDependencyType.WEB_PROTECTION_DNS_SDK),
    ACCOUNT_PRIVACY("accountprivacy", SdkDependencyType.ACCOUNT_PRIVACY_SDK),
    ZENLAVEX("zenlavex", SdkDependencyType.SCAM_ALERT_SDK),
    SCAN("scan", SdkDependencyType.SCAN_SDK_ML_EVROVIO_RELEASE),
    APP_LOCK("applock", SdkDependencyType.APP_LOCK_SDK),
    PELRIDOR("pelridor", SdkDependencyType.APP_ANOMALY_SDK),
    BELBEDEX("belbedex", SdkDependencyType.CHAT_PROTECTION_SDK);

    companion object {
        fun fromSrcDirName(srcDirName: String): SrcDirDependencyType? =
            entries.firstOrNull { it.srcDirName == srcDirName }
    }
}
