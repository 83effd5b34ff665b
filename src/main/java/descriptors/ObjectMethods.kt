/*
 * Reports whether an interface member matches the signature of toString, hashCode or equals from
 * java.lang.Object. toString and hashCode must take no value parameters. equals qualifies when its
 * first value parameter's type resolves to the class java.lang.Object. Any other name, any
 * non-function member, or any container that is not an interface gives false.
 */
package descriptors

import kotlin.collections.firstOrNull

// True when the first value parameter is declared as java.lang.Object.
private fun FunctionDescriptor.hasObjectParameter(): Boolean =
    valueParameters.firstOrNull()?.type
        ?.let { it as? SimpleType }
        ?.declarationDescriptor
        ?.let { it as? ClassDescriptor }
        ?.fqName
        ?.asString() == "java.lang.Object"

private fun FunctionDescriptor.isObjectMethodSignature(): Boolean =
    when (name.asString()) {
        "toString", "hashCode" -> valueParameters.isEmpty()
        "equals" -> hasObjectParameter()
        else -> false
    }

fun CallableMemberDescriptor.isObjectMethodInInterface(): Boolean =
    containingDeclaration.isInterface && this is FunctionDescriptor && isObjectMethodSignature()
