// Stand-in for the terminal's device SDK (com.ftpos.library.smartpos), not the real library.
package com.ftpos.library.smartpos.emv;

/** A certification authority public key, for Emv.manageCAPubKey. */
public class CAPublicKeyInfo {
    byte[] rid;
    byte index;
    byte[] pubKey;
    byte[] exponent;
    byte digestFlag;

    public void setRid(byte[] rid) { this.rid = rid; }
    public void setIndex(byte index) { this.index = index; }
    public void setPubKey(byte[] modulus) { this.pubKey = modulus; }
    public void setExponent(byte[] exponent) { this.exponent = exponent; }
    public void setDigestFlag(byte flag) { this.digestFlag = flag; }
}
