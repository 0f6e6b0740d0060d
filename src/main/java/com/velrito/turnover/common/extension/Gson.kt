/*
 * Wraps one Gson with default settings for serializing, and for parsing that returns null instead
 * of throwing.
 */
package com.velrito.turnover.common.extension

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

val gson: Gson = GsonBuilder().create()

fun Any.toJson(): String = gson.toJson(this)

fun Any.toJsonTree(): JsonElement = gson.toJsonTree(this)

/**
 * Prints the stack trace on failure, so a null result means either bad input or JSON that parses
 * to null.
 */
fun <T> String.fromJson(classOfT: Class<T> ): T? = try {
    gson.fromJson(this, classOfT)
} catch (e: Exception) {
    e.printStackTrace()
    null
}

/**
 * The TypeToken overloads keep generic arguments, such as List element types, that a Class cannot
 * carry.
 */
fun <T> String.fromJson(typeOfT: TypeToken<T>) : T? = try {
    gson.fromJson(this, typeOfT.type)
} catch (e: Exception) {
    e.printStackTrace()
    null
}

fun <T> JsonElement.fromJson(classOfT: Class<T> ): T? = try {
    gson.fromJson(this, classOfT)
} catch (e: Exception) {
    e.printStackTrace()
    null
}

fun <T> JsonElement.fromJson(typeOfT: TypeToken<T>): T? = try {
    gson.fromJson(this, typeOfT.type)
} catch (e: Exception) {
    e.printStackTrace()
    null
}
