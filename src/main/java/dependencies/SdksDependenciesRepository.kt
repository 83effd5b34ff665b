package dependencies

import com.lantavia.evrovio.datasource.services.dependencies.SdksDependenciesService
import com.lantavia.evrovio.di.util.getFeatureSdkModuleInternalKoinModules
import com.lantavia.evrovio.model.dependencies.SdkDependencyType
import com.lantavia.evrovio.model.dependencies.SrcDirDependencyType

/**
 * Which optional SDKs this build ships, read once from SdksDependenciesService (artifact -> source
 * folder). An SDK whose bridge folder is not listed is neither enabled nor configured.
 */
class SdksDependenciesRepository {

    private val dependencyMap: Map<SdkDependencyType, SrcDirDependencyType> by lazy {
        SdksDependenciesService.getSdksDependencies().values
            .mapNotNull { SrcDirDependencyType.fromSrcDirName(it) }
            // a bridge whose Koin modules are not in this build cannot take calls
            .filter { getFeatureSdkModuleInternalKoinModules(it).isNotEmpty() }
            .associateBy { it.sdkDependencyType }
    }

    fun getSdkDependencies(): Map<SdkDependencyType, SrcDirDependencyType> = dependencyMap

    /** True when the SDK's bridge is part of this build, so its repository may take calls. */
    fun isSdkEnabled(sdkDependencyType: SdkDependencyType): Boolean =
        dependencyMap.containsKey(sdkDependencyType)

    /** True when the SDK's module can be configured and added to the client builder. */
    fun isSdkConfigurationAvailable(sdkDependencyType: SdkDependencyType): Boolean =
        isSdkEnabled(sdkDependencyType)
}
