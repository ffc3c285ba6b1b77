// Stand-in for the host platform's region setting: the region the user chose, which the host
// tells its listeners about when it changes.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

enum class Region(private val externalName: String, val displayName: String) {
  NOT_SET("not_set", "Not set"),
  AMERICA("america", "America"),
  EUROPE("europe", "Europe"),
  ASIA("asia", "Asia"),
  CHINA("china", "China");

  /** The name under which the region is stored and sent. */
  fun externalName(): String = externalName
}

object RegionSettings {
  @Volatile
  private var region = Region.NOT_SET

  @JvmStatic
  fun getRegion(): Region = region

  /** The user chooses the region (the host's Language and Region page). */
  @JvmStatic
  fun setRegion(value: Region) {
    region = value
    ApplicationManager.getApplication().messageBus.syncPublisher(RegionSettingsListener.TOPIC).regionChanged()
  }

  interface RegionSettingsListener {
    fun regionChanged()

    companion object {
      @JvmField
      val TOPIC = Topic(RegionSettingsListener::class.java)
    }
  }
}
