package com.lordavia.calculator.provider.yahoo;

/**
 * Root of the quote service's JSON answer: {"list":{"resources":[{"resource":{"fields":{...}}}]}}.
 */
public class JsonOutput {
    private ListWrapper list;

    public ListWrapper getList() {
        return list;
    }
}
