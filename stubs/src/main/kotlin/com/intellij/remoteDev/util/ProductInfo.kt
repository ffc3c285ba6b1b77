// Stand-in for the remote-development platform's product info: what a product's
// "product-info.json" says of it.
package com.intellij.remoteDev.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ProductInfo(val productCode: String) {
  companion object {
    /** Reads the product code of the JSON text. */
    @JvmStatic
    fun fromJson(json: String): ProductInfo =
      ProductInfo(Json.parseToJsonElement(json).jsonObject["productCode"]?.jsonPrimitive?.content ?: error("No product code in product info"))
  }
}
