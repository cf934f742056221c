/*
 * Checks three text helpers: writing a file and echoing it, re-decoding GB2312 bytes carried in a
 * Latin-1 string and printing a table of Unicode escapes, and sizing a message window to its text.
 * Anything printed is read back by swapping System.out for an in-memory stream for the length of
 * one call.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TextToolsTest {

    /**
     * Runs the action with System.out pointed at a UTF-8 buffer and returns what it printed. The
     * finally block puts the old stream back even when the action throws, so later tests print
     * normally again.
     */
    private static String captureOutput(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void writesTestFileAndEchoesIt() {
        TextFileUtil.writeFile("first line\nsecond line");
        assertEquals("first line\nsecond line", captureOutput(TextFileUtil::printFile));
    }

    @Test
    void redecodesGb2312BytesAndPrintsUnicodeEscapes() throws Exception {
        // Encoding to GB2312 and then decoding as ISO-8859-1 maps each byte to one char, so the
        // string carries the raw bytes that toGb2312 must turn back into the two characters.
        String latin1 = new String("管道".getBytes("GB2312"), StandardCharsets.ISO_8859_1);
        assertEquals("管道", TextFileUtil.toGb2312(latin1));
        String table = captureOutput(() -> TextFileUtil.printUnicodeTable(null));
        assertTrue(table.startsWith("管道系统 \\u7ba1\\u9053\\u7cfb\\u7edf"), table);
        // The whole table must come to exactly 75 lines.
        assertEquals(75, table.split("\n").length);
    }

    @Test
    void messageWindowFitsItsText() {
        MessageWindow window = new MessageWindow("Tiles saved", "Export");
        try {
            assertTrue(window.isVisible());
            assertEquals("Export", window.getTitle());
            // Width expected: 11 widths of 'T', 11 being the length of "Tiles saved", plus 24.
            // Height expected: the font height plus 60.
            assertEquals(11 * window.fmet.charWidth('T') + 24, window.getWidth());
            assertEquals(60 + window.fmet.getHeight(), window.getHeight());
        } finally {
            // The window is disposed in finally, so a failed assertion does not leave it showing.
            window.dispose();
        }
    }
}
