// Stand-in for the host platform's action id provider: an action that tells the id under which its
// use is counted.
package com.intellij.internal.statistic.collectors.fus.actions.persistence

interface ActionIdProvider {
  fun getId(): String?
}
