package com.jetbrains.rdclient.daemon

import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rd.util.reactive.IOptPropertyView

/**
 * The state of the frontend's own analysis of one document, in the backend daemon's terms.
 */
class FrontendDaemonModel(val state: IOptPropertyView<BackendDaemonStateEnum>)
