package com.alipay.sdk.app;

/** Test-only switch of the billing stand-in: makes payV2 answer paid ("9000") until set back. */
public final class OrderTestBilling {
    private OrderTestBilling() {
    }

    /** Sets the answer and returns the previous one, to be handed back to restore. */
    public static String paid() {
        String old = PayTask.resultStatus;
        PayTask.resultStatus = "9000";
        return old;
    }

    public static void restore(String status) {
        PayTask.resultStatus = status;
    }
}
