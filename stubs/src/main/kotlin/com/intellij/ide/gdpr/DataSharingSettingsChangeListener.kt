// Stand-in for the host platform's notice that the user's data-sharing consent was written.
package com.intellij.ide.gdpr

import com.intellij.util.messages.Topic

interface DataSharingSettingsChangeListener {
  fun consentWritten()

  companion object {
    @JvmField
    val TOPIC = Topic(DataSharingSettingsChangeListener::class.java)
  }
}
