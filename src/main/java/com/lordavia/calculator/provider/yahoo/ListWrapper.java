/*
 * Middle layer of the quote JSON: the list object that holds the resources array.
 */
package com.lordavia.calculator.provider.yahoo;

import java.util.List;

public class ListWrapper {
    private List<ResourceWrapper> resources;

    public List<ResourceWrapper> getResources() {
        return resources;
    }
}
