/*
 * Checks three utility classes under Robolectric: HumaUtils' encrypt and decrypt pair against a
 * plain JDK AES/CBC/PKCS5 cipher in both directions, ToolsUtils.checkPhone against accepted and
 * rejected strings, and PicCompressUtil.imageCompress on a large PNG written to a nested target
 * path. The tests share no state. The image test writes only under the per-test TemporaryFolder,
 * which JUnit deletes afterwards.
 */
package com.selmedor.selmedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * NATIVE graphics mode makes Bitmap encode and decode real pixels, so the PNG and compressed file
 * sizes checked below are real byte counts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the JDK cipher that stands for the other end of the link. The key and IV strings are
     * used as raw UTF-8 bytes, so the IV string must stay 16 bytes long for CBC. Decryption in the
     * test succeeds only if HumaUtils uses the same algorithm, padding, key and IV.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec("S3on8n0kXtmnZzeKohLjaHzbffxf2708".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("S3lm3d0rIvVec016".getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    // The backend side: plain JDK, MIME decoder (Android's Base64 flag 0 wraps lines).
    @Test
    public void humaUtilsMatchesBackend() throws Exception {
        // The JSON holds non-ASCII characters, so the round trip also checks that both sides
        // encode and decode the text as UTF-8.
        String json = "{\"mobile\":\"13800138000\",\"password\":\"密码123\",\"goods\":[{\"id\":1,\"number\":2}]}";
        String sent = HumaUtils.toEncrypt(json);
        // If HumaUtils used a different key, IV or padding, doFinal would throw or yield other
        // bytes, and the test fails before or at the equality check.
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(sent));
        assertEquals(json, new String(plain, StandardCharsets.UTF_8));

        // This direction uses the basic encoder, which adds no line breaks, so toDecrypt must
        // accept unwrapped Base64 as well.
        String reply = Base64.getEncoder().encodeToString(
                cipher(Cipher.ENCRYPT_MODE).doFinal(json.getBytes(StandardCharsets.UTF_8)));
        assertEquals(json, HumaUtils.toDecrypt(reply));
    }

    @Test
    public void checkPhone() {
        assertTrue(ToolsUtils.checkPhone("13800138000"));
        assertTrue(ToolsUtils.checkPhone("19912345678"));
        // Each bad string breaks one rule: empty, 10 digits, 12 digits, a leading 2, a letter, and
        // a leading space. The input is passed as the failure message so the case that fails is
        // named.
        for (String bad : new String[]{"", "1380013800", "138001380001", "23800138000", "1380013800a", " 13800138000"}) {
            assertFalse(bad, ToolsUtils.checkPhone(bad));
        }
    }

    @Test
    public void imageCompress() throws Exception {
        // Random pixels barely compress in PNG, so this 1000x1000 image (4,000,000 raw bytes)
        // gives a file over 1 MB. Seed 1 makes the pixels the same on every run.
        Bitmap noise = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        Random r = new Random(1);
        int[] px = new int[1000 * 1000];
        for (int i = 0; i < px.length; i++) {
            // ORing with 0xFF000000 makes every pixel opaque. nextInt(0xFFFFFF) gives RGB values
            // from 0 to 0xFFFFFE.
            px[i] = 0xFF000000 | r.nextInt(0xFFFFFF);
        }
        noise.setPixels(px, 0, 1000, 0, 0, 1000, 1000);
        File src = tmp.newFile("big.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Checks the premise: if the source were already small, the size check after compression
        // would prove nothing.
        assertTrue(src.length() > 1024 * 1024);

        // The Pic/sub folders do not exist yet, so imageCompress returns true here only if it
        // creates the parent folders.
        File target = new File(tmp.getRoot(), "Pic/sub/big.png");
        assertTrue(PicCompressUtil.imageCompress(src.getPath(), target.getPath(), 200));
        // The limit is in kilobytes: 200 * 1024 = 204800 bytes at most, and the file must not be
        // empty.
        assertTrue(target.length() > 0 && target.length() <= 200 * 1024);
        // BitmapFactory.decodeFile needs --add-opens java.base/java.io under Robolectric
        try (FileInputStream in = new FileInputStream(target)) {
            // Proves the output is a decodable image and not just bytes of the right size.
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        // A missing source file makes imageCompress return false instead of throwing.
        assertFalse(PicCompressUtil.imageCompress(new File(tmp.getRoot(), "none.jpg").getPath(),
                new File(tmp.getRoot(), "out/none.jpg").getPath(), 200));
    }
}
