// Stand-in for the LinkedIn Audience Network SDK's coroutine context qualifier.
package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String)
