// Stand-in for the host platform's languages: each language registers itself under its id when
// created, and is found again by that id.
package com.intellij.lang

import java.util.concurrent.ConcurrentHashMap

open class Language protected constructor(val id: String) {
  /**
   * A taken id keeps its first language; the platform throws.
   */
  init {
    registered.putIfAbsent(id, this)
  }

  override fun toString() = "Language: $id"

  companion object {
    private val registered = ConcurrentHashMap<String, Language>()

    /** Any language. */
    @JvmField
    val ANY: Language = object : Language("") {}

    @JvmStatic
    fun findLanguageByID(id: String?): Language? = id?.let { registered[it] }

    internal val registeredLanguages: Collection<Language> get() = registered.values
  }
}

object LanguageUtil {
  /** The registered language of that id, any case. */
  @JvmStatic
  fun findRegisteredLanguage(name: String): Language? = Language.registeredLanguages.firstOrNull { it.id.equals(name, ignoreCase = true) }
}
