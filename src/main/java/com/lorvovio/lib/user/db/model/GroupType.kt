/*
 * Int codes stored in Group.groupType, which defaults to NORMAL_TYPE.
 */
package com.lorvovio.lib.user.db.model

object GroupType {
    const val NORMAL_TYPE = 0
    const val LILLTER_TYPE = 1
    const val LARGER_TYPE = 2
    const val VIP_TYPE = 3
    const val FRIEND_TYPE = 4
}
