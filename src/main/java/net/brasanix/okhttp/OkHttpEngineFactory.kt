/*
 * Singleton whose a runs the caller's block on a fresh OkHttpEngineConfig and builds an
 * OkHttpEngine from it; equality reduces to a type check.
 */
package net.brasanix.okhttp

/**
 * Create and configure [OkHttpEngine].
 */
public object OkHttpEngineFactory : ty.i_2<OkHttpEngineConfig> {
    override fun a(block: OkHttpEngineConfig.() -> Unit): ty.a_2 = OkHttpEngine(OkHttpEngineConfig().apply(block))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OkHttpEngineFactory) return false
        return true
    }

    override fun hashCode(): Int = -1133440277

    override fun toString(): String = "OkHttp"
}
