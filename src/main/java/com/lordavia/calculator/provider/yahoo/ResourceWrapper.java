/*
 * One element of the resources array, wrapping its resource object.
 */
package com.lordavia.calculator.provider.yahoo;

public class ResourceWrapper {
    private Resource resource;

    public Resource getResource() {
        return resource;
    }
}
