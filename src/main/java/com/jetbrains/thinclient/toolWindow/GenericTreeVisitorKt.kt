/*
 * Logger shared in this package, named after GenericTreeVisitor for debug output.
 */
package com.jetbrains.thinclient.toolWindow

import com.intellij.openapi.diagnostic.logger

internal val LOG = logger<GenericTreeVisitor>()
