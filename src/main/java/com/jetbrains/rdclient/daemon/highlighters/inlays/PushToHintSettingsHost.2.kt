package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.platform.rpc.topics.ProjectRemoteTopic
import kotlinx.serialization.builtins.serializer

/**
 * Project-level remote topic carrying the Push-To-Hint enabled flag as a Boolean.
 */
val PUSH_TO_HINT_TOPIC: ProjectRemoteTopic<Boolean> = ProjectRemoteTopic("PushToHintIsEnabledTopic", Boolean.serializer())
