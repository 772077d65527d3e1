package com.bytedance.radioservice.smartdds;

import java.util.concurrent.Executor;

/**
 * 智能数据切网回调，各回调方法默认空实现，按需覆盖。
 *
 * <p>需要在构造时传入的 executor 上执行时使用 {@link #invokeFromExecutor(Runnable)} 委派：</p>
 * <pre>
 * {@code
 * public void onStateChanged(StateSnapshot snapshot) {
 *     invokeFromExecutor(() -> mActivity.updateUiState(snapshot));
 * }
 * }
 * </pre>
 */
public class SmartDataSwitchCallback {

    private final Executor mExecutor;

    /**
     * @param executor 调用方提供的派发器
     */
    public SmartDataSwitchCallback(Executor executor) {
        // No null check here; with a null executor, invokeFromExecutor throws
        // NullPointerException.
        mExecutor = executor;
    }

    /**
     * @return 内部 executor 的引用
     */
    public Executor getExecutor() {
        return mExecutor;
    }

    /**
     * 把一段回调体交给内部 executor 执行。
     */
    public void invokeFromExecutor(Runnable r) {
        // Returns after handing r off; when and on which thread r runs is up to the executor.
        mExecutor.execute(r);
    }

    /** 切网事件回调。 */
    public void onSwitchEvent(SwitchEvent event, StateSnapshot snapshot) {
    }

    public void onStateChanged(StateSnapshot snapshot) {
    }

    public void onReturnTriggerEvaluation(int hit, String detail) {
    }

    public void onRetryExhausted(int retryCount, int maxRetries, String transition) {
    }

    public void onStateTransition(String from, String to, String cause) {
    }
}
