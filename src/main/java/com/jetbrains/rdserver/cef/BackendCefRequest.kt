/*
 * Adapts an RdCefRequest model into a read-only CefRequest. Getters read straight from the model,
 * setters throw UnsupportedOperationException, and fields the model lacks, such as referrer,
 * first-party URL and resource type, return null. Post data is wrapped in a new BackendCefPostData
 * on each call, and the transition type is rebuilt from the model's packed integer.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefRequest
import org.cef.network.CefPostData
import org.cef.network.CefRequest

internal class BackendCefRequest(private val model: RdCefRequest) : CefRequest() {
  override fun dispose() {
  }

  override fun getIdentifier(): Long {
    return model.id
  }

  override fun isReadOnly(): Boolean {
    return true
  }

  override fun getURL(): String {
    return model.url
  }

  override fun setURL(url: String?) {
    throw UnsupportedOperationException()
  }

  override fun getMethod(): String {
    return model.method
  }

  override fun setMethod(method: String?) {
    throw UnsupportedOperationException()
  }

  override fun setReferrer(url: String?, policy: ReferrerPolicy?) {
    throw UnsupportedOperationException()
  }

  override fun getReferrerURL(): String? {
    return null
  }

  override fun getReferrerPolicy(): CefRequest.ReferrerPolicy? {
    return null
  }

  override fun getPostData(): CefPostData? {
    return model.postData?.let { BackendCefPostData(it) }
  }

  override fun setPostData(postData: CefPostData?) {
    throw UnsupportedOperationException()
  }

  /**
   * Scans the model headers with an exact, case-sensitive match, so with a duplicated name the
   * first entry in iteration order wins.
   */
  override fun getHeaderByName(name: String): String? {
    for ((n, v) in model.headers) {
      if (name == n) {
        return v
      }
    }

    return null
  }

  override fun setHeaderByName(name: String?, value: String?, overwrite: Boolean) {
    throw UnsupportedOperationException()
  }

  /**
   * Copies every entry into the caller's map, so with a duplicated name the later value overwrites
   * the earlier one, unlike getHeaderByName.
   */
  override fun getHeaderMap(headerMap: MutableMap<String, String>) {
    for ((n, v) in model.headers) {
      headerMap[n] = v
    }
  }

  override fun setHeaderMap(headerMap: MutableMap<String, String>?) {
    throw UnsupportedOperationException()
  }

  override fun set(url: String?, method: String?, postData: CefPostData?, headerMap: MutableMap<String, String>?) {
    throw UnsupportedOperationException()
  }

  override fun getFlags(): Int {
    return 0
  }

  override fun setFlags(flags: Int) {
    throw UnsupportedOperationException()
  }

  override fun getFirstPartyForCookies(): String? {
    return null
  }

  override fun setFirstPartyForCookies(url: String?) {
    throw UnsupportedOperationException()
  }

  override fun getResourceType(): CefRequest.ResourceType? {
    return null
  }

  override fun getTransitionType(): CefRequest.TransitionType? {
    val modelValue = model.transitionType
    // the low byte holds the transition source, the rest are qualifier flags
    val modelSource = modelValue and 0xFF

    // For example, a packed value of 0x01000001 has source 1; null is returned when no entry has
    // that source.
    val type = TransitionType.entries.firstOrNull {
      it.source == modelSource
    } ?: return null

    // Entries are shared enum constants that carry qualifier state, so flags left over from an
    // earlier call are cleared before the qualifiers from the full packed value are added.
    TransitionFlags.entries.forEach {
      type.removeQualifier(it)
    }

    type.addQualifiers(modelValue)

    return type
  }
}
