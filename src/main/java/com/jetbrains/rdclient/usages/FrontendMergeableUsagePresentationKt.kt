/*
 * Text styles for usage presentations, converted from SimpleTextAttributes: regular and bold for
 * alternating chunks, grayed italic for the position hint, and the error style for invalid text.
 */
@file:JvmName("FrontendMergeableUsagePresentationKt")

package com.jetbrains.rdclient.usages

import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.SimpleTextAttributes

internal val regularStyle: TextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES.toTextAttributes()
internal val boldStyle: TextAttributes = SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES.toTextAttributes()
internal val hintStyle: TextAttributes = SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES.toTextAttributes()
internal val errorStyle: TextAttributes = SimpleTextAttributes.ERROR_ATTRIBUTES.toTextAttributes()
