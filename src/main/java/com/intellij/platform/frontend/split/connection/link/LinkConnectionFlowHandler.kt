package com.intellij.platform.frontend.split.connection.link

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Offers a connection flow for the links of its kind; the connection flow manager hands each link to
 * the first handler that creates a flow for it.
 */
interface LinkConnectionFlowHandler {
  /**
   * The handler's own name; flows are matched to LinkFlowType by the flow's name.
   */
  val name: String

  /**
   * True while a flow of this handler runs.
   */
  val isActive: Boolean

  /**
   * Null for a link of another kind.
   */
  fun createFlow(url: ConnectionFlowArguments): LinkConnectionFlow?

  companion object {
    // Handlers are asked in extension-list order, and the first non-null flow wins. Order decides
    // when two handlers take the same link.
    val EP_NAME: ExtensionPointName<LinkConnectionFlowHandler> = ExtensionPointName.create("com.intellij.frontend.linkConnectionFlowHandler")
  }
}
