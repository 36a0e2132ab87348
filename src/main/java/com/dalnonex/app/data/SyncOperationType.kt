/*
 * Names seven operation kinds, covering sessions, parking zones, status checks and community
 * reports.
 */
package com.dalnonex.app.data

enum class SyncOperationType {
    CREATE_SESSION,
    UPDATE_SESSION,
    REPORT_PARKING_ZONE,
    STATUS_CHECK,
    REVIEW_ALERT_REPORT,
    CONFIRM_COMMUNITY_REPORT,
    DISPUTE_COMMUNITY_REPORT,
}
