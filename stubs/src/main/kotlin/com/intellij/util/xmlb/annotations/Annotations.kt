// Stand-in for the host platform's serialization annotations (markers only).
package com.intellij.util.xmlb.annotations

/** Serializes the field as a collection of elements. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class XCollection

/** Binds the field to the XML attribute of the name. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class Attribute(val value: String = "")

/** Leaves the member out of XML binding. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION)
annotation class Transient
