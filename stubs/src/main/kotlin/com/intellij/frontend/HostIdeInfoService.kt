// Stand-in for the host platform's question, asked by its update checks, about the backend's product.
package com.intellij.frontend

data class HostInfo(val productCode: String, val osName: String, val osVersion: String)

interface HostIdeInfoService {
  /** Null while the backend has not told. */
  fun getHostInfo(): HostInfo?
}
