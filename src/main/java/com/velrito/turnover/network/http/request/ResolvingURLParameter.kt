/*
 * Request body wrapping a single link string as its only field.
 */
package com.velrito.turnover.network.http.request

data class ResolvingURLParameter(var link: String)
