// Stand-in for Intercom's UserAttributes: attributes to set on the identified user.
package io.intercom.android.sdk

class UserAttributes private constructor(val customAttributes: Map<String, Any?>) {

    class Builder {
        private val custom = LinkedHashMap<String, Any?>()

        fun withCustomAttribute(key: String, value: Any?): Builder = apply { custom[key] = value }

        fun build(): UserAttributes = UserAttributes(LinkedHashMap(custom))
    }
}
