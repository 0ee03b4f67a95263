/*
 * Rejects a type string, naming it and the class that does not accept it.
 */
package io.github.fensano.chat_sdk.internal.exception

import kotlin.reflect.KClass

internal class UnsupportedTypeException(val value: String, clazz: KClass<*>) :
    IllegalArgumentException("Type $value is not supported type of [${clazz.simpleName}]")
