/*
 * Declares one suspending recovery step that implementations supply.
 */
package com.jetbrains.rdclient.requests.recovering

interface RecoveringStrategy {
  suspend fun recover()
}
