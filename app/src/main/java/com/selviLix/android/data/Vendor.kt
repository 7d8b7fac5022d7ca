/*
 * Gson maps the "name" string of a JSON object into this single-field holder.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class Vendor(
    @SerializedName("name")
    val name: String
)
