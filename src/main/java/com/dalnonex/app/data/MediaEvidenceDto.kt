/*
 * Plain record for one piece of media evidence; the last three fields may be absent.
 */
package com.dalnonex.app.data

data class MediaEvidenceDto(
    val id: String,
    val filename: String,
    val stored: Boolean,
    val contentType: String? = null,
    val byteSize: Long? = null,
    val createdAt: String? = null
)
