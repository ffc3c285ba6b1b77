// Stand-in for the host platform's status report of a backend, as its launcher prints it in JSON.
package com.intellij.remoteDev.hostStatus

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class UnattendedHostStatus(val joinLink: String?) {
  companion object {
    @JvmStatic
    fun fromJson(json: String): UnattendedHostStatus {
      val link = Json.parseToJsonElement(json).jsonObject["joinLink"]
      return UnattendedHostStatus(if (link == null || link is JsonNull) null else link.jsonPrimitive.content)
    }
  }
}
