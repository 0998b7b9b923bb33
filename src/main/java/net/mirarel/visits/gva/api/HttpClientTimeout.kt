/*
 * Groups the connect, write and read timeout values of an HTTP client.
 */
package net.mirarel.visits.gva.api

data class HttpClientTimeout(
        val connect: Long,
        val write: Long,
        val read: Long
)
