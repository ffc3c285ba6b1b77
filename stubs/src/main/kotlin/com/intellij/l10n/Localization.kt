// Stand-in for the host platform's UI language: the locale the user selected (English unless given
// at the start with -Didea.locale=TAG) and the languages this host offers.
package com.intellij.l10n

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic
import java.util.Locale

interface LocalizationListener {
  fun localeChanged()

  companion object {
    @JvmField
    val UPDATE_TOPIC = Topic(LocalizationListener::class.java)
  }
}

class LocalizationStateService private constructor() {
  @Volatile
  var selectedLocale: String = System.getProperty("idea.locale") ?: Locale.ENGLISH.toLanguageTag()
    private set

  /** The user selects the UI language; the listeners are told. */
  fun setSelectedLocale(localeTag: String) {
    selectedLocale = localeTag
    ApplicationManager.getApplication().messageBus.syncPublisher(LocalizationListener.UPDATE_TOPIC).localeChanged()
  }

  companion object {
    private val instance = LocalizationStateService()

    /** Null where the host has no language selection (not here). */
    @JvmStatic
    fun getInstance(): LocalizationStateService? = instance
  }
}

object LocalizationUtil {
  /** The selected UI language; the flag asks only for a language whose pack is there, as English always is. */
  @JvmStatic
  @JvmOverloads
  fun getLocale(onlyIfPluginExists: Boolean = false): Locale = Locale.forLanguageTag(LocalizationStateService.getInstance()!!.selectedLocale)

  /** The languages offered and their names: English, the one built in. */
  @JvmStatic
  fun getAllAvailableLocales(): Pair<List<Locale>, Map<Locale, String>> = listOf(Locale.ENGLISH) to mapOf(Locale.ENGLISH to "English")
}
