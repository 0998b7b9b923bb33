/*
 * Holds the text read from the error_message JSON key.
 */
package net.mirarel.visits.gva.ws.msg

import com.google.gson.annotations.SerializedName

data class VisitFailedErrorMessage(
    @SerializedName("error_message")
    val errorMessage: String
)
