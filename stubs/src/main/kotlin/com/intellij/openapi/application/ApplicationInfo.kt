// Stand-in for the host platform's facts about the running client.
package com.intellij.openapi.application

class ApplicationInfo(val build: String) {
  companion object {
    private val instance = ApplicationInfo(System.getProperty("standin.build", "FE-1.0"))

    @JvmStatic
    fun getInstance(): ApplicationInfo = instance
  }
}
