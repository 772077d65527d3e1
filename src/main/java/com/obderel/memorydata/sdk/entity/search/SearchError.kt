/*
 * Integer result codes: OK is zero, and every error code lies between 1000 and 1007.
 */
package com.obderel.memorydata.sdk.entity.search

object SearchError {
    const val OK = 0
    const val ERR_UNKNOWN = 1000
    const val ERR_NO_PERMISSION = 1001
    const val ERR_INVALID_PARAMS = 1002
    const val ERR_QUERY_UNDERSTANDING_FAILED = 1003
    const val ERR_INTERNAL_ERROR = 1004
    const val ERR_MODEL_NOT_READY = 1005
    const val ERR_PACKAGE_FAILED = 1006
    const val ERR_PACKAGE_RUN_TIMEOUT = 1007
}
