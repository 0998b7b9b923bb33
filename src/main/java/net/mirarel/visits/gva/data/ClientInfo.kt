/*
 * Mutable client description that Gson serializes under snake_case keys; OS family and platform
 * client default to fixed values, other fields start empty.
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

class ClientInfo {
    @SerializedName("os_version")
    var osVersion = ""
    @SerializedName("os_family")
    var osFamily = "Android"

    @SerializedName("platform_client")
    var platformClient = "android_app"
    @SerializedName("platform_version")
    var platformVersion = ""

    @SerializedName("app_version")
    var appVersion = ""

    @SerializedName("ip")
    var ipAddress = ""
}
