// Stand-in for the host platform's description of how a setting is synchronized between the two
// sides: which side a value starts from, and which side an endpoint is.
package com.intellij.ide.settings

class RemoteSettingInfo(val direction: Direction) {
  enum class Direction { InitialFromFrontend, InitialFromBackend }

  enum class Endpoint { Frontend, Backend }
}
