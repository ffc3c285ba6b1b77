// Stand-in for the host platform's handling of its protocol links (scheme://command/target?a=b#f):
// a link's command goes to the processors that plugins register (extension point
// "com.intellij.protocolNavigationCommandProcessor"), the first answer is the result.
package com.intellij.ide.protocolHandler

import com.intellij.openapi.extensions.ExtensionPointName
import java.net.URI
import java.net.URLDecoder

interface ProtocolNavigationCommandProcessor {
  /** A message for the user, or null. */
  suspend fun execute(target: String?, parameters: Map<String, String>, fragment: String?): String?

  companion object {
    private val EP_NAME = ExtensionPointName<ProtocolNavigationCommandProcessor>("com.intellij.protocolNavigationCommandProcessor")

    /** Opens a protocol link of the host: its path is the target, its query the parameters. */
    suspend fun open(link: URI): String? {
      val parameters = link.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
      }
      val target = link.path?.trim('/')?.takeIf { it.isNotEmpty() }
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.execute(target, parameters, link.fragment) }
    }
  }
}
