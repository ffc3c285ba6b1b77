package com.jetbrains.rdclient.daemon.components

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.BackendHighlightingProgressStateEnum
import com.jetbrains.rd.ide.model.RdDaemonModel

/**
 * Throws if no markup contributor exists for this editor's document, so call it only on editors
 * the frontend markup host knows.
 */
val Editor.backendDaemon: RdDaemonModel get() = FrontendMarkupHost.getMarkupContributor(this.project, this.document)!!.markupAdapter.daemonModel

/**
 * Reads false while the progress state has no value yet, and likewise for the global check below.
 */
val RdDaemonModel.isWorkingLocal
  get() = this.highlightingProgressState.valueOrNull?.isWorkingLocal ?: false

val RdDaemonModel.isWorkingGlobal
  get() = this.highlightingProgressState.valueOrNull?.isWorkingGlobal ?: false

/**
 * True only for the local stages state; any other state, including global stages, gives false.
 */
val BackendHighlightingProgressStateEnum.isWorkingLocal
  get() = this == BackendHighlightingProgressStateEnum.LOCAL_STAGES

val BackendHighlightingProgressStateEnum.isWorkingGlobal
  get() = this == BackendHighlightingProgressStateEnum.GLOBAL_STAGES
