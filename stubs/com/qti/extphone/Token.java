package com.qti.extphone;

/**
 * Stand-in for the extended telephony service's request token (vendor framework
 * {@code com.qti.extphone}): the number that pairs a command with its later response.
 */
public class Token {
    private final int mKey;

    public Token(int key) {
        mKey = key;
    }

    public int get() {
        return mKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Token && ((Token) o).mKey == mKey;
    }

    @Override
    public int hashCode() {
        return mKey;
    }

    @Override
    public String toString() {
        return "Token{" + mKey + "}";
    }
}
