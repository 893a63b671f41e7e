// Stand-in for the LinkedIn Audience Network SDK's event envelope.
package com.linkedin.audiencenetwork.core.tracking

class TrackingEventWrapper<E : TrackingEvent>(
    val event: E,
    val eventTime: Long = System.currentTimeMillis()
)
