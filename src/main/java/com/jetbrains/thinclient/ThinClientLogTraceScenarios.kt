/*
 * Adds logger categories to the shared RdLogTraceScenarios groups and declares further scenario
 * objects for actions, project view, connections and the Lux client. The init block changes shared
 * scenario objects, so the extensions apply only once an instance is constructed. Each later
 * construction calls extend on them again.
 */
package com.jetbrains.thinclient

import com.jetbrains.rd.platform.diagnostics.LogTraceScenario
import com.jetbrains.rd.platform.diagnostics.RdLogTraceScenarios

class ThinClientLogTraceScenarios {
  init {
    RdLogTraceScenarios.Documents.extend(
      "#com.jetbrains.rd.ide.document",
      "#com.jetbrains.rd.ide.requests",
      "#com.jetbrains.rdclient.requests",
      "#com.jetbrains.thinclient.document"
    )
    // Copies every Documents category into Editors. This must come after the Documents extension
    // above, or Editors would miss the four categories just added.
    RdLogTraceScenarios.Editors.extend(
      *RdLogTraceScenarios.Documents.categories.toTypedArray()
    )
    RdLogTraceScenarios.Editors.extend(
      "#com.jetbrains.thinclient.editors",
      "#com.jetbrains.rdclient.editorActions.cwm",
    )
    // Completion and Protocol get only their own categories. Unlike Editors, they do not inherit
    // the Documents set.
    RdLogTraceScenarios.Completion.extend(
      "#com.jetbrains.rdclient.completion.cwm",
      "#com.jetbrains.thinclient.completion"
    )
    RdLogTraceScenarios.Protocol.extend("#com.jetbrains.rd.platform.protocol")
  }

  object Actions : LogTraceScenario(
    "#com.jetbrains.rdclient.actions.cwm"
  )

  object ProjectView : LogTraceScenario(
    "#com.jetbrains.thinclient.projectView"
  )

  object Connections : LogTraceScenario(
    "#com.jetbrains.thinclient.connection.ThinClientProjectInitializer",
    "#com.jetbrains.thinclient.connection.ThinClientConnectionHandler"
  )

  object LuxClient : LogTraceScenario(
    "#com.jetbrains.thinclient.lux.LuxClientService",
    "#com.jetbrains.thinclient.lux.event.EdtEventsSpy",
    "#com.jetbrains.thinclient.lux.LuxEventSynchronizer",
    "#com.jetbrains.thinclient.lux.adapter.LuxFrontendPanelAdapter",
    "#com.jetbrains.thinclient.lux.adapter.LuxFrontendWindowAdapter",
    "#com.jetbrains.thinclient.unattendedHost.UnattendedHostSession",
    "#com.jetbrains.thinclient.unattendedHost.BeneluxViewControl"
  )

  /**
   * Each entry puts a paranoid prefix before the usual # category form and names one of three
   * classes also listed in LuxClient.
   */
  object LuxClientParanoid : LogTraceScenario(
    "paranoid#com.jetbrains.thinclient.lux.adapter.LuxFrontendPanelAdapter",
    "paranoid#com.jetbrains.thinclient.lux.adapter.LuxFrontendWindowAdapter",
    "paranoid#com.jetbrains.thinclient.unattendedHost.BeneluxViewControl",
  )
}
