// Stand-in for the host platform's update check: it asks the contributors of the extension point
// "com.intellij.updateRequestParametersContributor" for the parameters of its request.
package com.intellij.openapi.updateSettings.impl

import com.intellij.openapi.extensions.ExtensionPointName

interface UpdateRequestParametersContributor {
  fun amendUpdateRequest(parameters: MutableMap<String, String>)

  companion object {
    private val EP_NAME = ExtensionPointName<UpdateRequestParametersContributor>("com.intellij.updateRequestParametersContributor")

    /** The parameters of the next update request, as the contributors amend them. */
    fun updateRequestParameters(): Map<String, String> = LinkedHashMap<String, String>().also { parameters ->
      EP_NAME.extensionList.forEach { it.amendUpdateRequest(parameters) }
    }
  }
}
