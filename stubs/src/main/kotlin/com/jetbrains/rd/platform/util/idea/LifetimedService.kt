// Stand-in for the remote-development platform's services with a lifetime: the lifetime ends when
// the service is disposed with its container.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedService : Disposable {
  val serviceLifetime: LifetimeDefinition = Lifetime.Eternal.createNested()

  override fun dispose() = serviceLifetime.terminate()
}

/** A project service with a lifetime, which ends when the project's services are disposed. */
abstract class LifetimedProjectService(val project: com.intellij.openapi.project.Project) : LifetimedService()
