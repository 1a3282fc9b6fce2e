/*
 * Adds a retry limit of 2 by default and a private loading flag to AdBase.
 */
package com.lordavia.ad.base;

public abstract class AdBaseState extends AdBase {

    protected int maxRetries = 2;
    private boolean loading = false;

}
