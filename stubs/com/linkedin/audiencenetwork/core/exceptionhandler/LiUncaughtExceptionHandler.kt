// Stand-in for the LinkedIn Audience Network SDK's exception handler: only passed along here.
package com.linkedin.audiencenetwork.core.exceptionhandler

class LiUncaughtExceptionHandler
