/*
 * Checks the navigatable the frontend builds from a NavigatableDto. It keeps the dto's canNavigate
 * and canNavigateToSource flags. Navigating it makes the backend record its id. Serializing it
 * back gives just the id, while a navigatable not made from a dto serializes to null.
 */
package com.jetbrains.thinclient.navigation

import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.pom.Navigatable
import com.jetbrains.rd.platform.codeWithMe.navigation.NavigatableDto
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import fleet.openmap.SerializedValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** N15: a navigatable that comes over RPC goes to the backend by its id when used. */
class FrontendNavigatableRpcSerializerTest {
  @Test
  fun `a navigatable from the backend keeps its flags, navigates through the backend, and goes back as its id`() {
    val client = TestClient()
    client.project()
    val navigatable = CustomTypeRpcSerializer.deserializeFromRpc(Navigatable::class,
      SerializedValue.fromDeserializedValue(NavigatableDto(7, true, false), NavigatableDto.serializer()))!!
    assertEquals(true to false, navigatable.canNavigate() to navigatable.canNavigateToSource())
    client.onEdt { navigatable.navigate(true) }
    // Navigation reaches the backend later, so the test polls until a navigation is recorded.
    waitFor { client.backend.navigation.navigated.takeIf { it.isNotEmpty() } }
    assertEquals(listOf("navigatable 7"), client.backend.navigation.navigated)
    assertEquals("7", CustomTypeRpcSerializer.serializeToRpc(Navigatable::class, navigatable).toString())
    // A navigatable built on the client has no backend id, so it is not serialized.
    assertNull(CustomTypeRpcSerializer.serializeToRpc(Navigatable::class, object : Navigatable { override fun navigate(requestFocus: Boolean) {} }))
    client.stop()
  }
}
