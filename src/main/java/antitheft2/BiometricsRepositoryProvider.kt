package antitheft2

/**
 * Singleton to make sure only one instance of BiometricsRepository is created.
 */
internal object BiometricsRepositoryProvider {

  @JvmField
  var repositoryOrNull: BiometricsRepository? = null

  @JvmStatic
  val repository: BiometricsRepository
    get() {
      // Built on first access and reused after that. Setting repositoryOrNull to null makes the
      // next read build a new one.
      if (repositoryOrNull == null) {
        repositoryOrNull = BiometricsRepository()
      }
      return repositoryOrNull as BiometricsRepository
    }
}
