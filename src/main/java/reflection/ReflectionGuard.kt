/*
 * Runs reflective lookups that turn a missing class or method into false instead of an exception.
 * It also checks a Method's exact return type and whether it is public.
 */
package reflection

import java.lang.reflect.Method
import kotlin.reflect.KClass

object ReflectionGuard {

    @JvmStatic
    fun guardBoolean(
        errorMessage: String?,
        block: () -> Boolean,
    ): Boolean {
        // Only these two exceptions are caught, and any other exception from block propagates. A
        // false result logs errorMessage when one is given.
        return try {
            val result = block()
            if (result.not()) {
                errorMessage?.let {
                    android.util.Log.e("ReflectionGuard", it)
                }
            }
            result
        } catch (e: ClassNotFoundException) {
            android.util.Log.e("ReflectionGuard", "ClassNotFound: ${errorMessage ?: ""}")
            false
        } catch (e: NoSuchMethodException) {
            android.util.Log.e("ReflectionGuard", "NoSuchMethod: ${errorMessage ?: ""}")
            false
        }
    }

    /**
     * Also catches NoClassDefFoundError, an Error that an Exception catch would not cover.
     */
    fun classExists(classLoader: () -> Class<*>): Boolean {
        return try {
            classLoader()
            true
        } catch (e: ClassNotFoundException) {
            false
        } catch (e: NoClassDefFoundError) {
            false
        }
    }

    fun Method.returnsClass(clazz: KClass<*>): Boolean {
        return returnTypeMatches(clazz.java)
    }

    /**
     * Uses exact class equality, so a subclass or a boxed/primitive counterpart does not match.
     */
    fun Method.returnTypeMatches(clazz: Class<*>): Boolean {
        return returnType == clazz
    }
    fun Method.isPublic(): Boolean = java.lang.reflect.Modifier.isPublic(modifiers)

}
