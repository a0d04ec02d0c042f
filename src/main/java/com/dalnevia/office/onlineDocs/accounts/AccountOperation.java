package com.dalnevia.office.onlineDocs.accounts;

/**
 * Work done with an account's service client (C), giving R.
 */
public interface AccountOperation<C, R> {
    R run(C client) throws Exception;
}
