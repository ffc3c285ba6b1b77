// Stand-in for the protocol library's optional property that tells whether a change came from this
// side. Both sides share it in this process: a change made by the frontend is local; one the backend
// stand-in makes (as the host, AppMode.runAsRemoteDevHost) comes from the other side.
package com.jetbrains.rd.framework.impl

import com.intellij.idea.AppMode
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty

class RdOptionalProperty<T : Any> private constructor(private val property: OptProperty<T>) : IOptProperty<T> by property {
  constructor() : this(OptProperty())

  /** While the change is told: whether the frontend made it. */
  @Volatile
  var isLocalChange: Boolean = false
    private set

  override fun set(newValue: T) {
    val before = isLocalChange
    isLocalChange = !AppMode.isRemoteDevHost()
    try {
      property.set(newValue)
    }
    finally {
      isLocalChange = before
    }
  }
}
