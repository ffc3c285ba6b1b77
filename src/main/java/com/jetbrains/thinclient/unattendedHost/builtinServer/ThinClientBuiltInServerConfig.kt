/*
 * Reads the registry key for the built-in server ports and turns its text into an IntRange. It
 * returns null when the value is blank or cannot be parsed. readPortsRangeRegistryValue fetches
 * the string, logging and returning null if the registry lookup throws. It then hands the string
 * to parseRegistryPortsRangeValue, which accepts either one integer or two integers joined by
 * "..".
 */
package com.jetbrains.thinclient.unattendedHost.builtinServer

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import kotlin.text.toIntOrNull

/**
 * A class to manage host built-in server configuration from registry
 */
object ThinClientBuiltInServerConfig {
  private val logger = Logger.getInstance(ThinClientBuiltInServerConfig::class.java)

  private const val remoteDevBuiltInServerPortsRegistryKey = "remoteDev.builtInServer.ports"

  /**
   * Reads [remoteDevBuiltInServerPortsRegistryKey] value from registry. The value can specify a separate port or a ports range.
   * Examples: `1234`, `1111..2222`.
   */
  fun readPortsRangeRegistryValue(): IntRange? {
    logger.info("Getting client built-in server port configuration from registry key: '$remoteDevBuiltInServerPortsRegistryKey'.")
    val builtInServerRegistryPortsString = try {
      Registry.stringValue(remoteDevBuiltInServerPortsRegistryKey)
    }
    catch (t: Throwable) {
      logger.error("Unable to get built-in server ports range from registry key: '$remoteDevBuiltInServerPortsRegistryKey'", t)
      return null
    }
    return parseRegistryPortsRangeValue(builtInServerRegistryPortsString)
  }

  fun parseRegistryPortsRangeValue(portsRangeString: String): IntRange? {
    // Blank or whitespace-only text means no setting, and null tells the caller to use the default
    // range.
    if (portsRangeString.trim().isEmpty()) {
      logger.debug("Registry key '$remoteDevBuiltInServerPortsRegistryKey' to configure host built-in server ports range is not specified. Use default range.")
      return null
    }

    // A single number becomes a one-port range, e.g. "1234" gives 1234..1234. toIntOrNull does not
    // trim, so " 1234" is not read here and ends in the error branch below.
    portsRangeString.toIntOrNull()?.let { port ->
      logger.info("Got single port for host built-in server configuration from registry: '$port'.")
      return port..port
    }

    val portsParts = portsRangeString.split("..")
    // One part means the text had no ".." and was not a number either, e.g. "abc".
    if (portsParts.size == 1) {
      logger.error("Unable to parse single port value from registry value: '${portsRangeString}'.")
      return null
    }
    // Three or more parts, e.g. "1..2..3", are rejected.
    if (portsParts.size != 2) {
      logger.error("Unable to parse ports range from registry value: '${portsRangeString}'. Expected ports range format: 123..456")
      return null
    }
    val rangeStartValue = portsParts.first().toIntOrNull() ?: run {
      logger.error("Unable to parse ports range start number from registry value: '${portsRangeString}'. Expected ports range format: 123..456")
      return null
    }
    val rangeEndValue = portsParts.last().toIntOrNull() ?: run {
      logger.error("Unable to parse ports range end number from registry value: '${portsRangeString}'. Expected ports range format: 123..456")
      return null
    }
    // The bounds are used exactly as parsed, e.g. "1111..2222" gives 1111..2222.
    val range = rangeStartValue..rangeEndValue
    logger.info("Read ports range from registry key '$remoteDevBuiltInServerPortsRegistryKey': $range")
    return range
  }
}
