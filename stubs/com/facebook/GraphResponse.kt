// Stand-in for the Facebook SDK's GraphResponse: the answer of a Graph request.
package com.facebook

import org.json.JSONObject

class GraphResponse internal constructor(val jsonObject: JSONObject)
