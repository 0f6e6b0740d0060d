/*
 * Empty open base type extended by request payloads such as WSReceiveData.
 */
package com.velrito.turnover.network.websocket.core

open class WSRequestData
