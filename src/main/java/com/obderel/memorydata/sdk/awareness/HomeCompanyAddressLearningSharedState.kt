/*
 * Holds shared key names and integer status codes for home and company address learning and for
 * the auto-learn setting.
 */
package com.obderel.memorydata.sdk.awareness

object HomeCompanyAddressLearningSharedState {
    const val KEY_HOME_LEARNING_STATUS = "memorydata_home_address_learning_status"
    const val KEY_COMPANY_LEARNING_STATUS = "memorydata_company_address_learning_status"
    const val KEY_AUTO_LEARN_STATE = "memorydata_home_company_auto_learn_state"
    /**
     * Both status groups use -1 for unknown and 0 for disabled.
     */
    const val LEARNING_STATUS_UNKNOWN = -1
    const val LEARNING_STATUS_DISABLED = 0
    const val LEARNING_STATUS_LEARNING = 1
    const val LEARNING_STATUS_LEARNED = 2
    const val AUTO_LEARN_STATE_UNKNOWN = -1
    const val AUTO_LEARN_STATE_DISABLED = 0
    const val AUTO_LEARN_STATE_ENABLED = 1
}
