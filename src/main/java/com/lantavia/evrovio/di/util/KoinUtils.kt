package com.lantavia.evrovio.di.util

import com.lantavia.evrovio.model.dependencies.SrcDirDependencyType
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import org.koin.core.module.Module

private const val commonSdksKoinModulesProviderClassName = "InternalKoinModules"
private const val commonSdksKoinModulesProviderMethodName = "getKoinModules"

/**
 * Builds the provider class name from the source directory name, e.g. srcDirName "x" gives
 * "com.lantavia.evrovio.x.bridge.di.InternalKoinModules".
 */
fun getFeatureSdkModuleInternalKoinModules(srcDirDependencyType: SrcDirDependencyType): List<Module> {
    val classNameForSrcType =
            "com.lantavia.evrovio.${srcDirDependencyType.srcDirName}.bridge.di.$commonSdksKoinModulesProviderClassName"
    DebugLogger.i(PLUGIN_TAG,"Init Koin - getFeatureSdkModuleInternalKoinModules classNameForSrcType: $classNameForSrcType")
    return loadKoinModulesListByReflection(
        className = classNameForSrcType,
        methodName = commonSdksKoinModulesProviderMethodName
    )
}

// Invokes the static provider method and falls back to an empty list when it is missing or returns no list.
private fun loadKoinModulesListByReflection(className: String, methodName: String): List<Module> {
    return try {
        val clazz = Class.forName(className)
        // invoke(null) works only for a static method with no parameters; any failure here lands
        // in the catch and yields an empty list.
        val instance = clazz.getMethod(methodName).invoke(null)
        (instance as? List<Module>).orEmpty()
    } catch (e: Exception) {
        DebugLogger.w(PLUGIN_TAG,"Init Koin - loadKoinModulesListByReflection for className: $className and method: $methodName failed: $e")
        return emptyList()
    }
}
