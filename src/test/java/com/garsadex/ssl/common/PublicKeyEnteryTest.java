/*
 * Checks that PublicKeyEntery.getCryptKey returns an empty string, rather than throwing, when the
 * file it is given holds plain ASCII text instead of a loadable key store.
 */
package com.garsadex.ssl.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PublicKeyEnteryTest {
    @Test
    public void aKeyStoreThatDoesNotLoadGivesNoCryptKey() throws Exception {
        File notAKeyStore = File.createTempFile("keystore", ".jks");
        notAKeyStore.deleteOnExit();
        Files.write(notAKeyStore.toPath(), "not a key store".getBytes(StandardCharsets.US_ASCII));
        assertEquals("", PublicKeyEntery.getCryptKey(notAKeyStore.getPath(), "secret", "app"));
    }
}
