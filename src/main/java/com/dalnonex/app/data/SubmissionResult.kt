/*
 * Enumerates three outcomes a submission can have: sent, queued or rejected.
 */
package com.dalnonex.app.data

enum class SubmissionResult { SENT, QUEUED, REJECTED }
