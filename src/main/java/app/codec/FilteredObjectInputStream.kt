package app.codec

import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/**
 * ObjectInputStream that only reads lists and simple values (strings, numbers, booleans,
 * characters, and arrays of these), so stored data cannot instantiate other classes.
 */
class FilteredObjectInputStream(input: InputStream) : ObjectInputStream(input) {

    override fun resolveClass(desc: ObjectStreamClass): Class<*> {
        val cls = super.resolveClass(desc)
        if (!isAllowed(cls)) {
            throw InvalidClassException(desc.name, "Class not allowed")
        }
        return cls
    }

    private fun isAllowed(cls: Class<*>): Boolean {
        if (cls.isArray) return isAllowed(cls.componentType!!)
        return cls.isPrimitive ||
            cls == Any::class.java ||
            cls == String::class.java ||
            cls == java.lang.Boolean::class.java ||
            cls == java.lang.Character::class.java ||
            Number::class.java.isAssignableFrom(cls) ||
            List::class.java.isAssignableFrom(cls)
    }
}
