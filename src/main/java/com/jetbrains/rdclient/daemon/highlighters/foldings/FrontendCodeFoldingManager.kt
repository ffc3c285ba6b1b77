/*
 * Application service that supplies the rule deciding whether a folding starts expanded;
 * subclasses can replace that rule.
 */
package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager

open class FrontendCodeFoldingManager {
  companion object {
    /**
     * Throws instead of returning null when the service is missing, naming the class, its class
     * loader and the current client id.
     */
    fun getInstance(): FrontendCodeFoldingManager {
      return ApplicationManager.getApplication().getService(FrontendCodeFoldingManager::class.java)
             ?: throw RuntimeException("Cannot find service ${FrontendCodeFoldingManager::class.java.name} (classloader=${FrontendCodeFoldingManager::class.java.classLoader}, client=${ClientId.currentOrNull})")
    }
  }

  /**
   * The default factory returns a predicate that expands a folding exactly when it is not
   * collapsed by default.
   */
  open val foldingExpandedCallbackFactory: () -> (FoldingInfo) -> Boolean
    get() = {
      { foldingInfo -> !foldingInfo.collapsedByDefault }
    }
}
