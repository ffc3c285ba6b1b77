// Stand-in for the protocol platform's guard against updates that echo back while one is applied.
package com.jetbrains.rd.ui.bedsl.extensions

class UpdateFlag {
  var isUpdating: Boolean = false
    internal set
}

/** Runs the action unless the flag's update is already running on this call path. */
fun UpdateFlag.ignoreOnReentrancy(action: () -> Unit) {
  if (isUpdating) return
  isUpdating = true
  try {
    action()
  }
  finally {
    isUpdating = false
  }
}
