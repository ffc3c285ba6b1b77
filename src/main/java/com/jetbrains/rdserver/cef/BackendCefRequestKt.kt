/*
 * Turns an RdCefRequest model into a read-only CefRequest view backed by BackendCefRequest.
 */
@file:JvmName("BackendCefRequestKt")

package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefRequest
import org.cef.network.CefRequest

internal fun RdCefRequest.fromModel(): CefRequest {
  return BackendCefRequest(this)
}
