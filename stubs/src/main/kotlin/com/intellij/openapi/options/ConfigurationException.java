// Stand-in for the host platform's error of a settings page that cannot apply what the user entered.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message) {
    super(message);
  }
}
