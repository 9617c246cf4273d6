package ak.im.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ak.im.module.ChatEmoji;
import ak.im.uitls.AKTools;
import ak.smack.ErrorTextParser;
import app.resources.Md5Utils;
import app.util.IdCardUtils;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void emojiPanelsAreBuiltFromTheDrawableTable() {
        ExpressionUtil.initAKEmotionData();
        List<List<ChatEmoji>> defaults = ExpressionUtil.default_emoji_items;
        List<List<ChatEmoji>> akey = ExpressionUtil.akey_emoji_items;
        assertFalse(defaults.isEmpty());
        assertFalse(akey.isEmpty());
        List<ChatEmoji> first = akey.get(0);
        assertEquals(18, first.size());
        assertEquals(app.im.R.drawable.emoji_delete_default, first.get(17).getId());
        assertEquals(21, defaults.get(0).size());
        for (List<ChatEmoji> page : defaults) {
            for (ChatEmoji e : page.subList(0, page.size() - 1)) assertEquals(1, e.getCharacter().length());
        }
        String grin = new String(Character.toChars(0x1F600));
        assertTrue(ExpressionUtil.isAkeyEmotion(grin));
        assertFalse(ExpressionUtil.isAkeyEmotion("ab"));
        int grinId = app.resources.DrawableIds.emoji_1f600;
        boolean found = false;
        for (List<ChatEmoji> page : akey) {
            for (ChatEmoji e : page) if (e.getId() == grinId && grin.equals(e.getCharacter())) found = true;
        }
        assertTrue(found);
    }

    @Test
    public void stringHelpers() {
        assertEquals("alice", StringUtils.getUserNameByJid("alice@im.local/android"));
        assertTrue(StringUtils.isContainsSplicer("bob#s2"));
        assertEquals(10, StringUtils.randomArr().size());
        assertEquals("abc...", StringUtils.dealNameWithLimit("abcdef", 3));
        assertEquals("ab", StringUtils.getInputContent("12345678", "abc", 10));
        assertEquals("d83d", StringUtils.string2Unicode("\uD83D"));
        assertEquals(2, StringUtils.string2Asii("ab[x"));
        assertEquals(4, StringUtils.string2Asii("abcd"));
        assertEquals(SessionUtils.getSessionIdByName("bob", "alice"), SessionUtils.getSessionIdByName("alice@x", "bob"));
        assertTrue(StringUtils.dontNeedSyncAllGroup(41, 42, 1));
        assertFalse(StringUtils.dontNeedSyncAllGroup(41, 43, 1));
    }

    @Test
    public void pinyinDigestsAndDates() {
        assertEquals("zhangsan", PinyinUtil.getPingYin("张三"));
        assertEquals("zs", PinyinUtil.getPinYinHeadChar("张三"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.MD5Encode("abc"));
        assertEquals("Jan", DateUtils.getMonthAbbreviation(0));
        assertEquals("1h 1m 1s", DateUtils.getTimeDifference(new java.util.Date(0), new java.util.Date(3661000)));
        long t = DateUtils2.str2Long("2024-03-05 10:20:30", "yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-03-05 10:20", DateUtils2.format2ymFormat(DateUtils2.getDate(t)));
        assertTrue(DateUtils2.isTheSameDay(t, t + 60_000));
    }

    @Test
    public void qrCodesDecodeBackToTheirContent() throws Exception {
        Bitmap bitmap = QrCodeUtils.encodeAsBitmap("https://example.test/qrcode?id=abc", null);
        assertNotNull(bitmap);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        assertEquals("https://example.test/qrcode?id=abc", text);
    }

    @Test
    public void checksOfIdsPhonesPasswordsAndErrors() {
        assertTrue(IdCardUtils.checkIDNo("11010519491231002X"));
        assertFalse(IdCardUtils.checkIDNo("110105194912310021"));
        assertTrue(IdCardUtils.isMobileNumberNew("13800000000"));
        assertEquals(0, AKTools.checkAKPwd("abc12345"));
        assertTrue(AKTools.checkAKPwd("abcdefgh") > 0);
        assertTrue(AKTools.isIpAddress("127.0.0.1"));
        assertFalse(AKTools.isIpAddress("im.local"));
        assertEquals("+8613800000000", GardeRexUtils.getWholePhone("86", "138 0000 0000"));
        assertEquals("+86 138****0000", GardeRexUtils.getDisplayPhone("86", "13800000000"));
        assertArrayEquals(new int[]{240, 120}, GardeRexUtils.calculateScaledSize(1000, 500));
        assertEquals("{\"description\":\"wrong\"}", ErrorTextParser.parseErrorText(
                "<error type='cancel'><internal-server-error xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                        + "<text xml:lang='en' xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>{&quot;description&quot;:&quot;wrong&quot;}</text></error>"));
    }

    @Test
    public void filesAreCopiedNamedAndTyped() throws Exception {
        File dir = Files.createTempDirectory("fu").toFile();
        File src = new File(dir, "a.txt");
        Files.write(src.toPath(), "hello".getBytes());
        String dest = new File(dir, "b/c.txt").getAbsolutePath();
        assertTrue(FileUtil.copyFile(src.getAbsolutePath(), dest));
        assertEquals("hello", FileUtil.readFile(new File(dest)));
        assertEquals(new File(dir, "a(1).txt").getAbsolutePath(), FileUtil.generateAFileWithoutRepeatName(src.getAbsolutePath()));
        assertEquals("image", FileUtil.getFileType("x.JPG", false));
        assertTrue(FileUtil.judgeCanReviewByFileName("x.pdf", false));
        assertFalse(FileUtil.judgeCanReviewByFileName("x.apk", false));
        assertTrue(FileUtil.checkFileValid(src.getAbsolutePath(), Md5Utils.MD5Encode("hello")));
    }
}
