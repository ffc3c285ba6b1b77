// Stand-in for the split-mode request by which the backend asks the client to open its Settings: at
// one page (by id) or at the groups of the names given, for a project or the default project.
package com.intellij.platform.split.settings

import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.topics.ApplicationRemoteTopic
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

@Serializable
data class ShowSettingsRequest(
  @Contextual val projectId: ProjectId?,
  val isDefaultProject: Boolean,
  val configurableId: String,
  val filter: String?,
  val groupDisplayNames: List<String>,
)

val SHOW_SETTINGS_REMOTE_TOPIC: ApplicationRemoteTopic<ShowSettingsRequest> = ApplicationRemoteTopic("ShowSettings", serializer<ShowSettingsRequest>())
