package com.oblerex.product.account.data;

/**
 * Holds the account logged in on each thread.
 */
public class AccountContextManager {
    private static final AccountContextManager INSTANCE = new AccountContextManager();

    private final ThreadLocal<Account> loginAccount = new ThreadLocal<Account>();

    public static AccountContextManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the account logged in on this thread, or null
     */
    public Account getLoginAccount() {
        return loginAccount.get();
    }

    public void setLoginAccount(Account account) {
        loginAccount.set(account);
    }
}
