package com.obderel.memorydata.sdk

/**
 * OK is 0, and every failure code falls in 400 to 407, so any nonzero value signals an error.
 */
object ErrorCode {
    const val OK: Int = 0
    const val INTERNAL_ERROR: Int = 400

    // remote api not supported
    // 接口不支持
    const val UNSUPPORTED_API: Int = 401

    // no permission to access remote api
    // 无权限访问远程接口
    const val NO_PERMISSION: Int = 402

    // remote api is disabled
    // 远程接口不可用
    const val API_DISABLED: Int = 403

    // service is not ready after binding
    // 服务就绪失败
    const val SERVICE_NOT_READY: Int = 404

    // parameter error
    // 参数错误
    const val INVALID_PARAMETER: Int = 405

    // bind service failed or timeout
    // 绑定服务失败或者调用超时
    const val SERVICE_BIND_TIMEOUT = 406

    // service component is disabled
    // 服务组件被禁用
    const val SERVICE_COMPONENT_DISABLED: Int = 407
}
