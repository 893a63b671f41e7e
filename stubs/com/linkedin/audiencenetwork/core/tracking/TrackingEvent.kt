// Stand-in for the LinkedIn Audience Network SDK's tracking event.
package com.linkedin.audiencenetwork.core.tracking

import org.json.JSONObject

interface TrackingEvent {
    fun toJson(): JSONObject
}
