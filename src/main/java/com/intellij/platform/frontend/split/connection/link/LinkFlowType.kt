package com.intellij.platform.frontend.split.connection.link

/**
 * The kinds of link flow, by the name of their flow; the string id is what update checks and usage
 * statistics report.
 */
enum class LinkFlowType(val stringId: String) {
  /**
   * Matched by the constant's name "Gateway", not by its string id "gateway".
   */
  Gateway("gateway");

  fun toFusValue(): String = stringId
}

/**
 * The kind of link flow this client was connected by; null when it connected directly.
 */
var remDevLinkFlowType: LinkFlowType? = null
  /**
   * Only this module sets it.
   */
  internal set
