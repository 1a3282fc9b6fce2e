/*
 * Inner layer of one quote: its fields object, read as a Quote.
 */
package com.lordavia.calculator.provider.yahoo;

public class Resource {
    private Quote fields;

    public Quote getFields() {
        return fields;
    }
}
