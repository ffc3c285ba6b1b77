/*
 * Orders intention actions for the thin client by comparing the underlying actions with the
 * backend-only comparator first and using the cached items' own ordering only to break ties.
 */
package com.jetbrains.thinclient.editorActions

import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.IntentionsOrderProvider
import com.jetbrains.rdclient.services.popups.FrontendIntentionAction

class ThinClientIntentionsOrderProvider : IntentionsOrderProvider {
  override fun getSortedIntentions(
    context: CachedIntentions,
    intentions: List<IntentionActionWithTextCaching>
  ): List<IntentionActionWithTextCaching> {
    return intentions.sortedWith { o1, o2 ->
      val backendCompare = FrontendIntentionAction.BACKEND_ONLY_COMPARATOR.compare(o1.action, o2.action)
      // If the backend-only comparator treats the two actions as equal, the items' natural
      // ordering decides.
      if (backendCompare != 0) backendCompare else o1.compareTo(o2)
    }
  }
}
