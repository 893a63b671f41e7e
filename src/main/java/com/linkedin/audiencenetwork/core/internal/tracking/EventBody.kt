package com.linkedin.audiencenetwork.core.internal.tracking

import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper

import org.json.JSONObject

/**
 * The POST body for one event: {"eventTime": <ms>, "event": {...}}, the event's own fields nested.
 */
internal fun <E : TrackingEvent> eventBody(event: TrackingEventWrapper<E>): JSONObject =
    JSONObject()
        .put("eventTime", event.eventTime)
        .put("event", event.event.toJson())
