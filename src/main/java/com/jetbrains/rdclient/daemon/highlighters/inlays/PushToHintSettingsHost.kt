/*
 * Project service for push-to-hint settings. On a remote development host it relays each
 * pushToHintEnabled value from the backend settings model to PUSH_TO_HINT_TOPIC for this project,
 * for as long as the project lives. On other hosts it does nothing when it is created.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.idea.AppMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.platform.rpc.topics.ProjectRemoteTopic
import com.intellij.platform.rpc.topics.broadcast
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.platform.util.idea.LifetimedProjectService
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rdclient.services.IdeBackend
import kotlinx.serialization.builtins.serializer

open class PushToHintSettingsHost(project: Project) : LifetimedProjectService(project) {
  init {
    if (AppMode.isRemoteDevHost()) {
      val model = IdeBackend.getInstance(project).protocol.settingsModel
      model.pushToHintEnabled
        .advise(project.lifetime) { enabled ->
          PUSH_TO_HINT_TOPIC.broadcast(project, enabled)
        }
    }
  }

  /**
   * The base defaults are disabled with no tap duration, and subclasses may override both.
   */
  open val isEnabled: Boolean
    get() = false

  @Suppress("ACCIDENTAL_OVERRIDE")
  open val tapDuration: IOptProperty<Int>?
    get() = null
}

val PUSH_TO_HINT_TOPIC: ProjectRemoteTopic<Boolean> = ProjectRemoteTopic("PushToHintIsEnabledTopic", Boolean.serializer())
