/*
 * Gson calls serialize when writing a Date and deserialize when reading one. Both use the same
 * pattern, and a blank string reads back as null instead of failing to parse.
 */
package com.taltelor.app.service

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads and writes dates in the app's format, "yyyy-MM-dd HH:mm:ss".
 */
class GsonDateUtil : JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * A fresh formatter is built per call because SimpleDateFormat is not synchronized; it follows
     * the device's default locale.
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(format().format(src))

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? =
        if (json.asString.isBlank()) null else format().parse(json.asString)
}
