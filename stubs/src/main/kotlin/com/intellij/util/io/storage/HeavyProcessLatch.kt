// Stand-in for the host platform's latch of heavy processes (indexing, syncing...), during which
// code analysis waits.
package com.intellij.util.io.storage

/**
 * Only the kinds; unlike the platform's latch, this stub tracks no running process.
 */
object HeavyProcessLatch {
  enum class Type { Indexing, Syncing, Processing }
}
