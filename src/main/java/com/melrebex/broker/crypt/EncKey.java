/*
 * Holds working tables for one key: an S-box of 1024 ints and a sub-key array sized by the shared
 * TwoFish instance's SUB_KEY_LENGTH. It can be built only through getInstance, and close simply
 * calls finalize, which marks it finalized once.
 */
package com.melrebex.broker.crypt;

import java.io.Closeable;
import java.io.IOException;

public final class EncKey implements Closeable {
    private static final TwoFish twoFish = TwoFish.getInstance();

    public static final EncKey getInstance() {
        return new EncKey();
    }

    private EncKey() {
        sBox = new int[1024];
        subKeys = new int[twoFish.SUB_KEY_LENGTH];
    }

    // assent strict distruct.
    private boolean finalize = false;

    protected final synchronized void finalize() {
        if (finalize) {
            return;
        }
        finalize = true;
    }

    public void close() throws IOException {
        finalize();
    }

    final int[] sBox;
    final int subKeys[];
}
