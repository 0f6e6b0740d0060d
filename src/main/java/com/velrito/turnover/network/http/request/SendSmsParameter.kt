/*
 * Request body carrying one phone number as a plain string.
 */
package com.velrito.turnover.network.http.request

data class SendSmsParameter(var phoneNumber: String)
