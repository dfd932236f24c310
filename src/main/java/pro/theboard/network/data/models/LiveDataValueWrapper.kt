/*
 * Pairs an optional value with a message, status code and success flag.
 */
package pro.theboard.network.data.models

class LiveDataValueWrapper<T>(
        val value: T? = null,
        val localizrMessage: String = "",
        val code: Int = 200,
        val isSuccessful: Boolean = true
)
