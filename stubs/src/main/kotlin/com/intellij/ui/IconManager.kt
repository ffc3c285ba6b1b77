// Stand-in for the host platform's icon manager: the class loader that holds a plugin's icons. Here
// one class loader loads every class.
package com.intellij.ui

class IconManager private constructor() {
  fun getClassLoader(pluginId: String, moduleId: String?): ClassLoader? = IconManager::class.java.classLoader

  companion object {
    private val instance = IconManager()

    @JvmStatic
    fun getInstance(): IconManager = instance
  }
}
