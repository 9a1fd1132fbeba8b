/*
 * Builds a fixed catalog from constant.PAYMENT_PRICE_LIST, mapping 1-based number strings to items
 * whose toString is the store product id.
 */
package jp.pelleria.billingrepo

import jp.pelleria.support.constant

class BillingItem(id: String?, val price: Int) {
    private val id: String =
        if (id == null) "Invalid" else "jp.pjgrappler.product" + id

    override fun toString(): String {
        return id
    }

    companion object {
        private val billingItemMap: Map<String, BillingItem> = constant.PAYMENT_PRICE_LIST.withIndex().associate {
            // Keys start at 1: the first price gets key "1" and product id
            // "jp.pjgrappler.product1".
            val id = "${it.index + 1}"
            id to BillingItem(id, it.value)
        }
        val idList: List<String> = billingItemMap.values.map{ it.id }

        fun number(number: String): BillingItem? {
            return billingItemMap[number]
        }

        fun id(productId: String): BillingItem? {
            // Linear search by full product id; returns null when nothing matches.
            return billingItemMap.values.firstOrNull { it.toString() == productId }
        }
    }
}
