// Stand-in for the host platform's activities run once the application has started.
package com.intellij.ide

interface ApplicationActivity {
  suspend fun execute()
}
