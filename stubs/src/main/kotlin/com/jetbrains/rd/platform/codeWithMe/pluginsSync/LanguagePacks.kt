// Stand-in for the remote-development platform's list of language-pack plugins, whose install or
// removal needs both sides restarted: the ids given at the start (system property
// "remoteDev.language.packs", comma-separated).
package com.jetbrains.rd.platform.codeWithMe.pluginsSync

import com.intellij.openapi.util.registry.Registry

val languagePacks: List<String>
  @JvmName("languagePacksOf") get() = System.getProperty("remoteDev.language.packs").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

fun getLanguagePacks(): List<String> = languagePacks

/** Whether every plugin counts as one that needs the restart (registry key "rdct.plugins.sync.any.plugin"). */
fun isAnyPluginRestart(): Boolean = Registry.`is`("rdct.plugins.sync.any.plugin", false)

/** The name of a language pack to show: its id here. */
fun langPackName(id: String): String = id
