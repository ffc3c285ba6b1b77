// Stand-in for the host platform's navigatables that go to their place in a coroutine.
package com.intellij.platform.ide.navigation.impl

interface AsyncNavigatable {
  suspend fun navigateAsync(requestFocus: Boolean)
}
