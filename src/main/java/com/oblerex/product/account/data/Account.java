/*
 * An account identified by a Long id that is fixed at construction.
 */
package com.oblerex.product.account.data;

public class Account {
    private final Long accountId;

    public Account(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAccountId() {
        return accountId;
    }
}
