package com.melrebex.broker.crypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Twofish 블록 암호 (16 바이트 블록). 암호 작업은 BouncyCastle 의 {@link TwofishEngine} 이 하며,
 * {@link #generateKey(String)} 가 만든 키마다 암호화/복호화 engine 을 둔다.
 */
public final class TwoFish {
    /** round sub key 수 (whitening 8 + round 32) */
    public static final int SUB_KEY_LENGTH = 40;

    private static final int BLOCK_SIZE = 16;

    /** 키 확인용 블록: 이 블록을 암호화한 값이 키의 checksum */
    public static final byte[] CHECKSUM_BYTES = new byte[BLOCK_SIZE];

    private static final TwoFish instance = new TwoFish();

    public static final TwoFish getInstance() {
        return instance;
    }

    private TwoFish() {
    }

    /* key -> { encrypt engine, decrypt engine } */
    private final Map<EncKey, TwofishEngine[]> engines = Collections.synchronizedMap(new WeakHashMap<EncKey, TwofishEngine[]>());

    /**
     * 문자열(UTF-8) 키. Twofish 규칙대로 128/192/256 bit 중 맞는 길이까지 0 으로 채운다.
     */
    public final EncKey generateKey(String key) {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        // The key is zero-padded up to the first Twofish key size that fits. For example, 5 bytes
        // become 16, 20 bytes become 24 and 30 bytes become 32. A key longer than 32 bytes is
        // passed on unchanged.
        for (int size = 16; size <= 32; size += 8) {
            if (bytes.length <= size) {
                bytes = Arrays.copyOf(bytes, size);
                break;
            }
        }
        KeyParameter param = new KeyParameter(bytes);
        TwofishEngine encrypt = new TwofishEngine();
        encrypt.init(true, param);
        TwofishEngine decrypt = new TwofishEngine();
        decrypt.init(false, param);

        EncKey encKey = EncKey.getInstance();
        // The map holds keys weakly, so this engine pair is dropped once the returned EncKey is no
        // longer strongly referenced.
        engines.put(encKey, new TwofishEngine[] { encrypt, decrypt });
        return encKey;
    }

    public final void blockEncrypt(byte[] in, int inOffset, byte[] out, int outOffset, EncKey key) {
        // A key that did not come from generateKey, or has been collected, finds no engine pair
        // here and fails with a NullPointerException.
        engines.get(key)[0].processBlock(in, inOffset, out, outOffset);
    }

    public final void blockDecrypt(byte[] in, int inOffset, byte[] out, int outOffset, EncKey key) {
        engines.get(key)[1].processBlock(in, inOffset, out, outOffset);
    }

    /**
     * in 의 length 바이트를 블록 단위로 암호화해서 out 에 쓴다. 마지막 블록은 0 으로 채운다.
     */
    public final void encryptStream(EncKey key, InputStream in, OutputStream out, int length) throws IOException {
        byte[] block = new byte[BLOCK_SIZE];
        for (int remain = length; remain > 0; remain -= BLOCK_SIZE) {
            // The block is reused and encrypted in place, so it is cleared each round. This keeps
            // the tail of a short last block zero.
            Arrays.fill(block, (byte) 0);
            // Example: length 20 gives two blocks and 32 output bytes; the second block holds 4
            // data bytes and 12 zeros. Output is always a multiple of 16, and a length of 0 writes
            // nothing.
            in.readNBytes(block, 0, Math.min(remain, BLOCK_SIZE));
            blockEncrypt(block, 0, block, 0, key);
            out.write(block);
        }
    }
}
