/*
 * Holds certificate bytes and key string together; CertProvider returns one.
 */
package com.velrito.turnover.network

class QCert(var data : ByteArray?, var key : String?)
