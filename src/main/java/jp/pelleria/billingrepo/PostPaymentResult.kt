/*
 * Enumerates eight payment outcomes, each paired with a fixed reasonKey string that callers read
 * through that property.
 */
package jp.pelleria.billingrepo

enum class PostPaymentResult(val reasonKey: String) {
    Success("payment.success"),
    Failed("payment.failed"),
    InProgress("payment.error.inprogress"),
    Owned("payment.error.owned"),
    UserCanceled("payment.cancel"),
    Ignore(""),
    InvalidPayment("payment.error.invalid"),
    UnknownError("payment.error.unknown")
}
