// Stand-in for the protocol platform's root marshallers and stable type identities.
package com.jetbrains.rd.protocol

import com.jetbrains.rd.framework.IIdentities
import com.jetbrains.rd.framework.MarshallersProvider

object IdeRootMarshallersProvider : MarshallersProvider

object StableIdentities : IIdentities
