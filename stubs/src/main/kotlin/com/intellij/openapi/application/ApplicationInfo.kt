// Stand-in for the host platform's facts about the running client: its build number.
package com.intellij.openapi.application

import com.intellij.openapi.util.BuildNumber

class ApplicationInfo(val build: BuildNumber) {
  companion object {
    /**
     * The build comes from a system property here, not from the product's own data.
     */
    private val instance = ApplicationInfo(BuildNumber.fromStringWithProductCode(System.getProperty("standin.build", "FE-1.0"), "FE")!!)

    @JvmStatic
    fun getInstance(): ApplicationInfo = instance
  }
}
