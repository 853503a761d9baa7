/*
 * Plain data holder for a row of the stored whitelist, read by the memory scan.
 */
package com.vellelix.cleanmyphone.model;

/**
 * A stored whitelist entry: whether the package is kept out of cleaning.
 */
public class WhiteProcess {
    public String packageName;
    public String name;
    public boolean whitelisted;
}
