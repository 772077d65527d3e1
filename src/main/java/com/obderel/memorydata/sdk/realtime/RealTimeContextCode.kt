package com.obderel.memorydata.sdk.realtime

/**
 * 实时语境响应码
 */
object RealTimeContextCode {

    // 成功
    const val OK = 0

    // 参数错误
    const val ERR_INVALID_PARAMS = 1002

    // 内部错误
    const val ERR_INTERNAL_ERROR = 1004

    // 模型未准备好
    const val ERR_MODEL_NOT_READY = 1005

    // Package运行超时
    const val ERR_PACKAGE_RUN_TIMEOUT = 1007
}
