/*
 * SM4 block encryption over byte arrays. A fresh Bouncy Castle cipher is built on every call, so
 * an instance keeps no state between calls.
 */
package com.dorritor.infrastructure.utils.cryptor;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 分组密码, ECB 模式, PKCS7 填充, 16 字节密钥.
 */
public class SM4_Context {

    private byte[] process(final boolean forEncryption, final byte[] input, final byte[] key) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(forEncryption, new KeyParameter(key));
        // getOutputSize is an upper bound that includes padding: encrypting 20 bytes needs 32, and
        // a full 16 bytes also needs 32 because a whole padding block is added.
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        length += cipher.doFinal(output, length);
        // Decryption strips the padding, so fewer bytes are written than the buffer holds and the
        // result is trimmed to the real length.
        byte[] response = new byte[length];
        System.arraycopy(output, 0, response, 0, length);
        return response;
    }

    public byte[] EncryptByte(final byte[] plain, final byte[] key) {
        try {
            return process(true, plain, key);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public byte[] DecryptStrByte(final byte[] cipher, final byte[] key) throws InvalidCipherTextException {
        return process(false, cipher, key);
    }
}
