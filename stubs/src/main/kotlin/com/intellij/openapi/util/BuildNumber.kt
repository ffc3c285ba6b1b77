// Stand-in for the host platform's build numbers: a product code and numeric components, compared
// component by component.
package com.intellij.openapi.util

class BuildNumber(val productCode: String, vararg val components: Int) : Comparable<BuildNumber> {
  override fun compareTo(other: BuildNumber): Int {
    for (i in 0 until maxOf(components.size, other.components.size)) {
      val difference = components.getOrElse(i) { 0 }.compareTo(other.components.getOrElse(i) { 0 })
      if (difference != 0) return difference
    }
    return 0
  }

  override fun equals(other: Any?) = other is BuildNumber && productCode == other.productCode && compareTo(other) == 0

  override fun hashCode() = productCode.hashCode()

  override fun toString() = "$productCode-" + asStringWithoutProductCode()

  fun asStringWithoutProductCode(): String = components.joinToString(".")

  companion object {
    /** Parses "CODE-1.2.3" or "1.2.3" (then with the given code); null when a component is not a number. */
    @JvmStatic
    fun fromStringWithProductCode(version: String, productCode: String): BuildNumber? {
      val code = version.substringBefore('-', "").ifEmpty { productCode }
      // A "SNAPSHOT" or "*" component gives null here, while the platform's parser accepts both.
      val components = version.substringAfter('-').split('.').map { it.toIntOrNull() ?: return null }
      return BuildNumber(code, *components.toIntArray())
    }
  }
}
