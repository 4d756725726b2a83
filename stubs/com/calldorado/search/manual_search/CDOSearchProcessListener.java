// Stand-in for the caller-ID SDK's manual search listener: B() search started, G(message)
// search limit reached, i(success) search done, A(message) search failed.
package com.calldorado.search.manual_search;

public interface CDOSearchProcessListener {
    void B();

    void G(String message);

    void i(boolean success);

    void A(String message);
}
