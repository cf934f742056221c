/*
 * Opens a titled frame that shows one message in a 36-point monospaced font, sized to fit the text
 * and made visible as soon as it is built.
 */
package app.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;

class MessageWindow extends Frame {

    FontMetrics fmet;
    String word;

    MessageWindow(String message, String title) {
        setTitle(title);
        word = message;
        Font f = new Font("Monospaced", Font.PLAIN, 36);
        fmet = getFontMetrics(f);
        setFont(f);
        int width = 0;
        // Summing each character's advance gives the width of the text; the 24 added next leaves a
        // margin at the sides.
        for (int i = 0; i < word.length(); i++) {
            width += fmet.charWidth(word.charAt(i));
        }
        width += 24;
        setSize(width, 60 + fmet.getHeight());
        setLocation(getSize().width / 2, getSize().height / 2);
        setVisible(true);
    }

    @Override
    public void paint(Graphics g) {
        Insets inset = getInsets();
        int x = inset.left;
        int y = inset.top;

        g.drawString(word, x + 6, y + fmet.getAscent() + 14);
    }

}
