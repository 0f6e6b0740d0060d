/*
 * Response body that carries a verify token, which is null when absent.
 */
package com.velrito.turnover.network.http.response

class BioVerifyTokenResultModel(var verifyToken: String? = null)
