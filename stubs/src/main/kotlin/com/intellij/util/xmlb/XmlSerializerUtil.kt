// Stand-in for the host platform's bean serialization helpers.
package com.intellij.util.xmlb

import java.lang.reflect.Modifier

object XmlSerializerUtil {
  /** Copies the value of each instance field of the source's class into the target. */
  @JvmStatic
  fun <T : Any> copyBean(from: T, to: T) {
    var type: Class<*>? = from.javaClass
    while (type != null && type != Any::class.java) {
      // Copies every instance field, private or Transient ones too, unlike the platform, which
      // copies serialized properties only.
      for (field in type.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }) {
        field.isAccessible = true
        field.set(to, field.get(from))
      }
      type = type.superclass
    }
  }
}
