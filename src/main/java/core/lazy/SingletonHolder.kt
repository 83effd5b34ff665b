package core.lazy

// Builds the instance once on first access (double-checked), then drops the creator.
open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        return instance ?: synchronized(this) {
            val saved = instance

            when(saved) {
                null -> creator!!(arg).also {
                    instance = it
                    creator = null
                }
                else -> saved
            }
        }
    }

}
