// Stand-in for the protocol platform's access to the extensions of a text control model.
package com.jetbrains.rd.ide.editor

import com.jetbrains.rd.ide.model.HasTemplateTraversalPolicyExtension
import com.jetbrains.rd.ide.model.TextControlModel

fun TextControlModel.getHasTemplateTraversalPolicyExtension(): HasTemplateTraversalPolicyExtension? =
  extensions.filterIsInstance<HasTemplateTraversalPolicyExtension>().firstOrNull()
