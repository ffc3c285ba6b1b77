// Stand-in for the host platform's remote topics: the backend sends an event on a topic, and the
// frontend's listeners of that topic (extension point
// "com.intellij.platform.rpc.applicationRemoteTopicListener") handle it on the UI thread.
package com.intellij.platform.rpc.topics

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.serialization.KSerializer

class ApplicationRemoteTopic<E : Any>(val id: String, val serializer: KSerializer<E>) {
  /** Sends the event to the frontend's listeners of this topic. */
  @Suppress("UNCHECKED_CAST")
  fun sendToClient(event: E) = ApplicationManager.getApplication().invokeLater {
    listeners.extensionList.filter { it.topic.id == id }.forEach { (it as ApplicationRemoteTopicListener<E>).handleEvent(event) }
  }

  override fun toString() = "ApplicationRemoteTopic($id)"

  private companion object {
    val listeners = ExtensionPointName<ApplicationRemoteTopicListener<*>>("com.intellij.platform.rpc.applicationRemoteTopicListener")
  }
}

interface ApplicationRemoteTopicListener<E : Any> {
  val topic: ApplicationRemoteTopic<E>
  fun handleEvent(event: E)
}

/** A topic of one project: the host broadcasts an event on it to the project's clients. */
class ProjectRemoteTopic<E : Any>(val id: String, val serializer: KSerializer<E>) {
  /** The events broadcast, by project, last one last. */
  internal val sent = java.util.concurrent.ConcurrentHashMap<com.intellij.openapi.project.Project, MutableList<E>>()

  override fun toString() = "ProjectRemoteTopic($id)"
}

/** Broadcasts the event on the topic to the clients of the project. */
fun <E : Any> ProjectRemoteTopic<E>.broadcast(project: com.intellij.openapi.project.Project, event: E) {
  // Only records the event for the project; no client receives it, unlike the platform's
  // broadcast.
  sent.computeIfAbsent(project) { java.util.concurrent.CopyOnWriteArrayList() }.add(event)
}
