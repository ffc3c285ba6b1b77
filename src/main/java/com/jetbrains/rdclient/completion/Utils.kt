/*
 * Unwraps decorator delegates until a protocol item is found. It returns null for null input or
 * when the chain ends in any other element.
 */
package com.jetbrains.rdclient.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator

fun tryGetProtocolItem(item: LookupElement?): ProtocolLookupItemBase? {
  var lookupItem: LookupElement? = item
  while (lookupItem != null) {
    when (lookupItem) {
      is ProtocolLookupItemBase -> return lookupItem
      is LookupElementDecorator<*> -> lookupItem = lookupItem.delegate
      else -> return null
    }
  }

  return null
}
