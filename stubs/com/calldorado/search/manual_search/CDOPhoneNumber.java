// Stand-in for the caller-ID SDK's phone number of a manual search.
package com.calldorado.search.manual_search;

public class CDOPhoneNumber {
    private final String number;

    public CDOPhoneNumber(String number) {
        this.number = number;
    }
}
