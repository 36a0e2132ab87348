/*
 * Lists the three answers a community vote can carry: yes, no, unknown.
 */
package com.dalnonex.app.domain

enum class CommunityAnswer { YES, NO, UNKNOWN }
