// Stand-in for the protocol platform's access to the extensions of a text control model (its
// traversal policy, its markup).
package com.jetbrains.rd.ide.editor

import com.jetbrains.rd.ide.model.HasTemplateTraversalPolicyExtension
import com.jetbrains.rd.ide.model.TextControlModel

fun TextControlModel.getHasTemplateTraversalPolicyExtension(): HasTemplateTraversalPolicyExtension? =
  extensions.filterIsInstance<HasTemplateTraversalPolicyExtension>().firstOrNull()

/** The text control's markup model. */
fun TextControlModel.getMarkup(): com.jetbrains.rd.util.reactive.OptProperty<com.jetbrains.rd.ide.model.RdMarkupModelBase> = markup

/** The same, as a property. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val TextControlModel.markup: com.jetbrains.rd.util.reactive.OptProperty<com.jetbrains.rd.ide.model.RdMarkupModelBase>
  @JvmName("markupProperty") get() = markup
