// Stand-in for the LinkedIn Audience Network SDK's tracking service interface.
package com.linkedin.audiencenetwork.core.tracking

import com.linkedin.audiencenetwork.core.data.ResultWrapper

interface TrackingService {
    suspend fun <Event : TrackingEvent> send(event: TrackingEventWrapper<Event>): ResultWrapper<Unit>
}
