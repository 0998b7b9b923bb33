/*
 * Wraps the single user_token JSON field, which Gson binds to userToken.
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

data class UserTokenResponse(@SerializedName("user_token") val userToken: String)
