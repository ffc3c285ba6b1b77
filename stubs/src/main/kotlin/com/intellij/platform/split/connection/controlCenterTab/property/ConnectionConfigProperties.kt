// Stand-in for the split-mode connection's editable values of the connection-settings widget: a
// value is text the user edits (a number, and for a duration also its unit); each change that
// parses is handed to the owner.
package com.intellij.platform.split.connection.controlCenterTab.property

import com.intellij.platform.split.connection.impl.config.ConnectionConfigurationValue
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A duration as the user entered it: an amount in a unit. */
class ConnectionConfigDurationValue(val amount: String, val unit: DurationUnit) {
  fun toKotlinDurationOrNull(): Duration? = amount.trim().toLongOrNull()?.toDuration(unit)
}

abstract class ConnectionConfigProperty<T>(val entryName: String, private val defaultText: String) {
  /** The text the user sees and edits. */
  val value = Property(defaultText)

  open fun isDefault(): Boolean = value.value == defaultText

  open fun reset() {
    value.set(defaultText)
  }
}

class ConnectionConfigDurationProperty internal constructor(entryName: String, initialValue: Long, private val initialUnit: DurationUnit) :
  ConnectionConfigProperty<Duration>(entryName, initialValue.toString()) {
  val unit = Property(initialUnit)

  override fun isDefault(): Boolean = super.isDefault() && unit.value == initialUnit

  override fun reset() {
    unit.set(initialUnit)
    super.reset()
  }
}

class ConnectionConfigIntProperty internal constructor(entryName: String, initialValue: Int) :
  ConnectionConfigProperty<Int>(entryName, initialValue.toString())

object ConnectionPropertyFactory {
  fun createDurationProperty(
    lifetime: Lifetime,
    entryName: String,
    initialValue: Long,
    initialUnit: DurationUnit,
    onChange: (ConnectionConfigDurationValue) -> Unit,
  ): ConnectionConfigDurationProperty = ConnectionConfigDurationProperty(entryName, initialValue, initialUnit).also { property ->
    val changed = { onChange(ConnectionConfigDurationValue(property.value.value, property.unit.value)) }
    property.value.change.advise(lifetime) { changed() }
    property.unit.change.advise(lifetime) { changed() }
  }

  /** A duration property for a setting, in seconds, starting at the setting's value. */
  fun createDurationProperty(
    lifetime: Lifetime,
    setting: ConnectionConfigurationValue<Duration>,
    onChange: (ConnectionConfigDurationValue) -> Unit,
  ): ConnectionConfigDurationProperty =
    createDurationProperty(lifetime, "", setting.value.inWholeSeconds, DurationUnit.SECONDS, onChange)

  /** A number property for a setting; text that is no number is not handed on. */
  fun createIntProperty(lifetime: Lifetime, setting: ConnectionConfigurationValue<Int>, onChange: (Int) -> Unit): ConnectionConfigIntProperty =
    ConnectionConfigIntProperty("", setting.value).also { property ->
      property.value.change.advise(lifetime) { text -> text.trim().toIntOrNull()?.let(onChange) }
    }
}
