/*
 * Open-options hint that gives the editor opening code a preloaded composite model flow, the
 * composite's protocol id and an initializer to run on the created composite.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptionsHint
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId

import kotlinx.coroutines.flow.Flow

class FrontendPreloadedEditorCompositeHint(
  val compositeId: RdFileEditorCompositeId,
  val model: Flow<EditorCompositeModel>,
  val init: (EditorComposite) -> Unit,
) : FileEditorOpenOptionsHint
