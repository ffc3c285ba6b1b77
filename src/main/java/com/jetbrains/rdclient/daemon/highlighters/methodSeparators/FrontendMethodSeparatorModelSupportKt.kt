/*
 * Converts the protocol's method-separator placement into the editor's SeparatorPlacement; the
 * JvmName fixes the class name Java callers see.
 */
@file:JvmName("FrontendMethodSeparatorModelSupportKt")

package com.jetbrains.rdclient.daemon.highlighters.methodSeparators

import com.intellij.openapi.editor.markup.SeparatorPlacement
import com.jetbrains.rd.ide.model.MethodSeparatorPlacement

internal fun MethodSeparatorPlacement.fromModel(): SeparatorPlacement = when (this) {
  MethodSeparatorPlacement.TOP -> SeparatorPlacement.TOP
  MethodSeparatorPlacement.BOTTOM -> SeparatorPlacement.BOTTOM
}
