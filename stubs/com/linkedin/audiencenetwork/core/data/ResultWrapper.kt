// Stand-in for the LinkedIn Audience Network SDK's call result.
package com.linkedin.audiencenetwork.core.data

sealed class ResultWrapper<out T> {
    object SuccessWithoutData : ResultWrapper<Unit>()

    data class Failure(
        val reason: String,
        val throwable: Throwable?,
        val message: String?
    ) : ResultWrapper<Nothing>()
}
