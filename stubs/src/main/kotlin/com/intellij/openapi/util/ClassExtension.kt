// Stand-in for the host platform's class extensions: extensions registered for a class (the
// descriptor's "forClass"), found for that class or the nearest superclass that has one.
package com.intellij.openapi.util

import com.intellij.openapi.extensions.ExtensionsArea

open class ClassExtension<T : Any>(private val epName: String) {
  fun findSingle(clazz: Class<*>): T? {
    val byClassName = ExtensionsArea.getKeyedExtensions<T>(epName)
    // Only superclasses are searched here; the platform's lookup also tries interfaces.
    return generateSequence(clazz) { it.superclass }.firstNotNullOfOrNull { byClassName[it.name] }
  }
}
