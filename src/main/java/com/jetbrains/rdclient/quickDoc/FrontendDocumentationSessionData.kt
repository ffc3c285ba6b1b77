/*
 * Common contract of the full and lightweight session kinds. Because it is sealed, implementations
 * are limited to this module and package, and each one owns its own cleanup through Disposable.
 */
package com.jetbrains.rdclient.quickDoc

import com.intellij.openapi.Disposable
import com.jetbrains.rd.framework.IRdCall
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocNavigationArgs
import com.jetbrains.rd.ide.model.TextControlId

sealed interface FrontendDocumentationSessionData : Disposable {
  val textControl: TextControlId?
  val initialInfo: QuickDocElementInfo
  /**
   * Sends a link string to the backend and answers with that element's info.
   */
  val fetchInfoCall: IRdCall<String, QuickDocElementInfo>

  fun navigate(args: QuickDocNavigationArgs)
}
