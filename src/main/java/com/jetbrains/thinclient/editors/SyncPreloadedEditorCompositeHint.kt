/*
 * Open-options hint that carries a precomputed composite model flow and an initializer.
 * SyncFrontendEditorCompositeManager builds one for each file opened from the backend.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptionsHint

import kotlinx.coroutines.flow.Flow

class SyncPreloadedEditorCompositeHint(
  val model: Flow<EditorCompositeModel>,
  val init: (EditorComposite) -> Unit,
) : FileEditorOpenOptionsHint
