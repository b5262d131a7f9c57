/*
 * Checks that SM4Utils string encryption round-trips with the same 16-character key and throws
 * IllegalArgumentException for a different or too-short key. It also checks that SM4_Context
 * encrypts a known block to a known value.
 */
package com.dorritor.infrastructure.utils.cryptor;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SM4UtilsTest {

    @Test
    void encryptedTextDecryptsOnlyWithItsKey() {
        String cipher = SM4Utils.EncryptStr("价格表 v1", "1234567890abcdef");
        assertNotEquals("价格表 v1", cipher);
        assertEquals("价格表 v1", SM4Utils.DecryptStr(cipher, "1234567890abcdef"));
        // A wrong key must throw instead of returning garbled text.
        assertThrows(IllegalArgumentException.class, () -> SM4Utils.DecryptStr(cipher, "fedcba0987654321"));
        assertThrows(IllegalArgumentException.class, () -> SM4Utils.DecryptStr(cipher, "short"));
    }

    @Test
    void cipherMatchesTheStandardSm4Block() {
        byte[] block = HexFormat.of().parseHex("0123456789abcdeffedcba9876543210");
        // The same block serves as key and plaintext; 16 bytes in give 32 bytes out, so only the
        // first 16 are compared.
        byte[] cipher = new SM4_Context().EncryptByte(block, block);
        assertEquals(32, cipher.length);
        assertEquals("681edf34d206965e86b3e94f536e4246", HexFormat.of().formatHex(Arrays.copyOf(cipher, 16)));
    }
}
