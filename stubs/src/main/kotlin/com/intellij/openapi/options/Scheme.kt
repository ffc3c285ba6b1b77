// Stand-in for the host platform's named schemes (colour schemes, keymaps).
package com.intellij.openapi.options

interface Scheme {
  val name: String

  companion object {
    /** The name of the scheme a scheme was copied from; here no scheme is a copy, so its own name. */
    @JvmStatic
    fun getBaseName(schemeName: String): String = schemeName
  }
}
