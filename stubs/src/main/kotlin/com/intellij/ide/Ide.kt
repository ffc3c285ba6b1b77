// Stand-in for the host platform's lifecycle listeners and recent-projects list.
package com.intellij.ide

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.Collections
import java.util.WeakHashMap

interface AppLifecycleListener {
  /** Before the application starts closing, while its projects and sessions are still there. */
  fun beforeAppWillBeClosed(isRestart: Boolean) {}

  fun appWillBeClosed(isRestart: Boolean) {}

  companion object {
    @JvmField
    val TOPIC = Topic(AppLifecycleListener::class.java)
  }
}

class RecentProjectsManagerBase {
  private val hidden = Collections.newSetFromMap(WeakHashMap<Project, Boolean>())

  fun setProjectHidden(project: Project, hidden: Boolean) {
    if (hidden) this.hidden.add(project) else this.hidden.remove(project)
  }

  companion object {
    private val instance = RecentProjectsManagerBase()

    @JvmStatic
    fun getInstanceEx(): RecentProjectsManagerBase = instance
  }
}

/** A handler whose action has a title of its own. */
interface TitledHandler {
  fun getActionTitle(): String
}
