// Stand-in for the host platform's contributors of names to the old goto popups.
package com.intellij.navigation

import com.intellij.openapi.project.Project

interface ChooseByNameContributor {
  fun getNames(project: Project?, includeNonProjectItems: Boolean): Array<String>
  fun getItemsByName(name: String?, pattern: String?, project: Project?, includeNonProjectItems: Boolean): Array<NavigationItem>
}
