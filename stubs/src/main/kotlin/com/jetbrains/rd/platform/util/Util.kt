// Stand-in for the remote-development platform's small helpers.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.IdentityHashMap

private val reentered = ThreadLocal.withInitial { Collections.newSetFromMap(IdentityHashMap<Any, Boolean>()) }

/** Runs the action unless this thread is already inside an action for the same key. */
fun noReenter(key: Any, action: () -> Unit) {
  val inside = reentered.get()
  if (!inside.add(key)) return
  try {
    action()
  }
  finally {
    inside.remove(key)
  }
}

val DataContext.project: Project? get() = CommonDataKeys.PROJECT.getData(this)
