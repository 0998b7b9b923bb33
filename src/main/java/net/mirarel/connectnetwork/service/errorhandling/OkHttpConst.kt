/*
 * Shared JSON content-type header value, visible only within this module.
 */
package net.mirarel.connectnetwork.service.errorhandling

object OkHttpConst {
    internal const val CONTENT_TYPE = "application/json; charset=UTF-8"
}
