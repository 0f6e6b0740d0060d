/*
 * Extensions that prefix a string with an http or https scheme.
 */
@file:JvmName("UrlProviderKt")

package com.velrito.turnover.network.http

val String.https: String
    get() {
        return "https://$this"
    }

val String.http: String
    get() {
        return "http://$this"
    }
