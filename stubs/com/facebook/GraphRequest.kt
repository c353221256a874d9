// Stand-in for the Facebook SDK's GraphRequest (Graph API is Facebook's service, not rebuilt): the "me"
// request answers from the account the access token was granted for, with the fields asked for in the
// "fields" parameter (id and name when none are asked for); email only when the login was granted the
// "email" permission and the account has one. The callback runs on the main thread, as the SDK's does.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest private constructor(
    private val accessToken: AccessToken,
    private val callback: GraphJSONObjectCallback?
) {

    var parameters: Bundle = Bundle()

    fun interface GraphJSONObjectCallback {
        fun onCompleted(jsonObject: JSONObject, response: GraphResponse)
    }

    fun executeAsync() {
        Handler(Looper.getMainLooper()).post {
            val json = me()
            callback?.onCompleted(json, GraphResponse(json))
        }
    }

    private fun me(): JSONObject {
        val account = accessToken.account
        val fields = parameters.getString("fields")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: listOf("id", "name")
        val json = JSONObject()
        for (field in fields) {
            when (field) {
                "id" -> json.put("id", account.id)
                "name" -> json.put("name", account.name)
                "first_name" -> json.put("first_name", account.name.substringBefore(' '))
                "last_name" -> json.put("last_name", account.name.substringAfter(' ', ""))
                "email" -> if (account.email.isNotEmpty() && "email" in accessToken.permissions) {
                    json.put("email", account.email)
                }
            }
        }
        return json
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken, callback: GraphJSONObjectCallback?): GraphRequest =
            GraphRequest(accessToken, callback)
    }
}
