// Stand-in for the host platform's settings controllers (extension point
// "com.intellij.settingsController"): what the host asks about stored settings before its own store.
package com.intellij.platform.settings

interface DelegatedSettingsController
