/*
 * One shared serializer for TextAttributesKeyModel, delegating every call to an rd-blob serializer
 * built with the model's companion.
 */
package com.jetbrains.thinclient.daemon

import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import kotlinx.serialization.KSerializer

internal object TextAttributesKeyModelSerializer : KSerializer<TextAttributesKeyModel> by TextAttributesKeyModelRdSerializer(TextAttributesKeyModel)
