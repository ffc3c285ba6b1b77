// Stand-in for the host platform's navigatables: something the user can go to (a file, a symbol...).
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean)
  fun canNavigate(): Boolean = true
  fun canNavigateToSource(): Boolean = false
}
