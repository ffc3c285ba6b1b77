// Stand-in for the host platform's connection settings: each a value with its default, which the
// connection-settings widget may change.
package com.intellij.platform.split.connection.impl.config

class ConnectionConfigurationValue<T>(val defaultValue: T) {
  @Volatile
  var value: T = defaultValue
}
