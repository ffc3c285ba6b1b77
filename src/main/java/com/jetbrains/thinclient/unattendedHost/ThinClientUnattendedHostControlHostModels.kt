/*
 * Converts IDE font preferences and an AWT graphics configuration into the protocol model types
 * sent to the remote side.
 */
@file:JvmName("ThinClientUnattendedHostControlHostKt")

package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.editor.colors.FontPreferences
import com.jetbrains.codeWithMe.model.FontFamily2Size
import com.jetbrains.codeWithMe.model.FontPreferencesModel
import com.jetbrains.codeWithMe.model.RemoteGraphicsConfigurationModel
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import java.awt.GraphicsConfiguration

/**
 * Sizes cover the union of effective and real families, so a family present in both appears once,
 * with its size from getSize2D.
 */
internal fun FontPreferences.toModel(): FontPreferencesModel =
  FontPreferencesModel(effectiveFontFamilies,
                       realFontFamilies,
                       (effectiveFontFamilies union realFontFamilies).map { FontFamily2Size(it, getSize2D(it)) },
                       boldSubFamily,
                       regularSubFamily,
                       useLigatures(),
                       lineSpacing)

fun GraphicsConfiguration.toModel(): RemoteGraphicsConfigurationModel =
  RemoteGraphicsConfigurationModel(device.iDstring,
                                   this.bounds.toLx(),
                                   this.defaultTransform.toLx(),
                                   this.normalizingTransform.toLx())
