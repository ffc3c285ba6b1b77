/*
 * Converts Navigatable values for RPC by encoding only FrontendNavigatable instances as their bare
 * id, and rebuilding FrontendNavigatable objects with their flags from incoming DTOs.
 */
package com.jetbrains.thinclient.navigation

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.pom.Navigatable
import com.jetbrains.rd.platform.codeWithMe.navigation.NavigatableDto
import fleet.openmap.SerializedValue
import kotlinx.serialization.builtins.serializer

internal class FrontendNavigatableRpcSerializer : CustomTypeRpcSerializer<Navigatable>(Navigatable::class) {

  override fun serialize(value: Navigatable): SerializedValue? {
    // Any other Navigatable gives null and is not encoded here.
    val value = value as? FrontendNavigatable ?: return null
    return SerializedValue.fromDeserializedValue(value.id, Int.serializer())
  }

  override fun deserialize(serializedValue: SerializedValue): Navigatable {
    // The incoming form is a full NavigatableDto, not the bare Int that serialize writes.
    val dto = serializedValue.get(NavigatableDto.serializer())
    return FrontendNavigatable(dto.id, dto.canNavigate, dto.canNavigateToSource)
  }
}
