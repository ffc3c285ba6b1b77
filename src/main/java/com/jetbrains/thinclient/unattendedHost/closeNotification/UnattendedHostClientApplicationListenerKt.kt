/*
 * Declares the project user-data key that, when set to true, lets closing proceed without the exit
 * dialog.
 */
@file:JvmName("UnattendedHostClientApplicationListenerKt")

package com.jetbrains.thinclient.unattendedHost.closeNotification

import com.intellij.openapi.util.Key

val ShouldHideExitDialogKey = Key.create<Boolean>("shouldHideExitDialog")
