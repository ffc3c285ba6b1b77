// Stand-in for the host platform's application facts: whether it runs inside an integration test
// (started with -Didea.is.integration.test=true).
package com.intellij.openapi.application.ex

object ApplicationManagerEx {
  @JvmStatic
  fun isInIntegrationTest(): Boolean = System.getProperty("idea.is.integration.test").toBoolean()

  @JvmStatic
  fun getApplicationEx(): com.intellij.openapi.application.Application = com.intellij.openapi.application.ApplicationManager.getApplication()
}
