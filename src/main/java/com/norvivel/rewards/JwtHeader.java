/*
 * Holds the JWT header's typ and alg strings, with no accessors, only package access.
 */
package com.norvivel.rewards;

public class JwtHeader {
    protected String typ;
    protected String alg;
}
