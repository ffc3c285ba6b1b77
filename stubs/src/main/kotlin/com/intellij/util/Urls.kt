// Stand-in for the host platform's URI helpers: the fragment holds key=value parameters joined by '&'.
package com.intellij.util

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

val URI.fragmentParameters: Map<String, String>
  get() = rawFragment.orEmpty().split('&').filter { it.isNotEmpty() }.associate { parameter ->
    val key = parameter.substringBefore('=')
    URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(parameter.substringAfter('=', ""), Charsets.UTF_8)
  }

fun URI.newURIWithFragmentParameters(parameters: Map<String, String>): URI {
  val fragment = parameters.entries.joinToString("&") { (key, value) ->
    URLEncoder.encode(key, Charsets.UTF_8) + "=" + URLEncoder.encode(value, Charsets.UTF_8)
  }
  return URI(toString().substringBefore('#') + if (fragment.isEmpty()) "" else "#$fragment")
}

/** The same URI with another scheme. */
fun URI.withScheme(scheme: String): URI = URI(scheme, schemeSpecificPart, fragment)

/** The same URI with another fragment, or none. */
fun URI.withFragment(fragment: String?): URI = URI(scheme, schemeSpecificPart, fragment)

/** Keeps the settings the client restarts with. */
object Restarter {
  @Volatile
  var mainAppArgs: List<String> = emptyList()
    private set

  @JvmStatic
  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
  }
}
