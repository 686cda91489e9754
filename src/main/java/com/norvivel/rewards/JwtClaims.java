/*
 * Holds JWT claims iss, iat, exp, qsh and sub; sub has no setter here, and iat and exp stay 0
 * until set.
 */
package com.norvivel.rewards;

public class JwtClaims {

    protected String iss;
    protected long iat;
    protected long exp;
    protected String qsh;
    protected String sub;

    public void setIss(String iss) {
        this.iss = iss;
    }

    public void setQsh(String qsh) {
        this.qsh = qsh;
    }

    public void setExp(long exp) {
        this.exp = exp;
    }

    public long getIat() {
        return this.iat;
    }

    public void setIat(long iat) {
        this.iat = iat;
    }

}
