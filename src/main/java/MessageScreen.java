/*
 * Draws the full-screen dialogs of a paid continue and activation flow on a 176x208 canvas and
 * turns soft-key presses into menu-state changes. Each screen method clears the screen, lays out
 * its text and polls MainCanvas for soft keys in the same call, so one frame both renders and
 * reacts. drawWrappedText wraps and scrolls the text and sets hasMore. The prompt screen reads
 * hasMore to offer OK only once the last line is visible. startRequest resets state to 0 and
 * creates a PaymentRequest. drawActivateScreen then waits for state to become 1 or 2 through
 * setState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageScreen
{
    /**
     * Index of the first visible wrapped line. It is static and shared by every screen, and
     * nothing here resets it between texts.
     */
    public static int scrollOffset;
    public static String moneyCountKey = "MoneyCount";
    private static String[] messages = new String[]
    {
        "\u0412\u044B \u0445\u043E\u0442\u0435\u043B\u0438 \u0431\u044B \u043E\u0436\u0438\u0432\u0438\u0442\u044C \u043F\u0435\u0440\u0441\u043E\u043D\u0430\u0436\u0430?",
        "\u0423 \u0432\u0430\u0441 \u043E\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u044D\u043D\u0435\u0440\u0433\u0438\u0438!\u0425\u043E\u0442\u0438\u0442\u0435 \u0432\u043E\u0441\u0442\u0430\u043D\u043E\u0432\u0438\u0442\u044C!",
        "\u041F\u043E\u0437\u0434\u0440\u0430\u0432\u043B\u044F\u0435\u043C!\u0412\u044B \u043C\u043E\u0436\u0438\u0442\u0435 \u043F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C \u0438\u0433\u0440\u0443!",
        "\u0410\u043A\u0442\u0438\u0432\u0430\u0446\u0438\u044F \u043D\u0435 \u0443\u0434\u0430\u043B\u0430\u0441\u044C,\u043F\u043E\u043F\u0440\u043E\u0431\u043E\u0432\u0430\u0442\u044C \u0435\u0449\u0435 \u0440\u0430\u0437?"
    };
    /**
     * -1 before any request and 0 while one is pending after startRequest. drawActivateScreen maps
     * 2 to menu state 3 and 1 to menu state 4.
     */
    private static short state = -1;
    /**
     * True when the text fits on screen or has been scrolled to its last line.
     */
    public static boolean hasMore;

    public static void drawOkButton(Graphics g) {
        // Anchor 36 is BOTTOM|LEFT, putting OK in the bottom-left corner; Cancel uses BOTTOM|RIGHT
        // (40) at x 176.
        g.drawString("OK", 0, 208, 36);
    }

    public static void drawCancelButton(Graphics g) {
        g.drawString("\u041E\u0442\u043C\u0435\u043D\u0430", 176, 208, 40);
    }

    public static void drawPromptScreen(Graphics g) {
        clearScreen(g);
        g.setColor(0xffffff);
        drawWrappedText(g, messages[0], 8, 3);
        if(hasMore) drawOkButton(g);
        drawCancelButton(g);
        // The left soft key is ignored until the text is fully scrolled. The return stops the
        // right key from also being handled in the same frame.
        if(hasMore && MainCanvas.isLeftSoft()) {
            PaymentData.prepare("02", "03", 2);
            startRequest(PaymentData.address, PaymentData.message);
            Game.setMenuState((byte) 2);
            return;
        }
        if(MainCanvas.isRightSoft()) {
            // Cancel raises menuRequested, deactivates the player and clears menuState to -1.
            Game.menuRequested = true;
            Game.player.active = false;
            Game.menuState = -1;
            return;
        }
    }

    public static void drawNoEnergyScreen(Graphics g) {
        clearScreen(g);
        g.setColor(0xffffff);
        drawWrappedText(g, messages[1], 8, 3);
        drawOkButton(g);
        drawCancelButton(g);
        // OK is always offered here, and both keys are checked in one frame without returning.
        if(MainCanvas.isLeftSoft()) {
            PaymentData.prepare("02", "03", 2);
            startRequest(PaymentData.address, PaymentData.message);
            Game.setMenuState((byte) 2);
        }
        if(MainCanvas.isRightSoft()) {
            Game.menuRequested = true;
            Game.player.active = false;
            Game.menuState = -1;
        }
    }

    public static void drawActivateScreen(Graphics g) {
        clearScreen(g);
        g.setColor(0xffffff);
        g.drawString("\u0410\u043A\u0442\u0438\u0432\u0438\u0440\u043E\u0432\u0430\u0442\u044C?", 88, 104, 17);
        // Polled every frame, so state 0 or -1 keeps this screen showing.
        if(state == 2) Game.setMenuState((byte) 3);
        if(state == 1) Game.setMenuState((byte) 4);
    }

    public static void drawCongratsScreen(Graphics g) {
        clearScreen(g);
        g.setColor(0xffffff);
        drawWrappedText(g, messages[2], 8, 3);
        drawOkButton(g);
        if(MainCanvas.isLeftSoft()) {
            // Confirming activates the game, then restarts the player and leaves the menu.
            Game.activate();
            Game.player.restart();
            Game.player.active = false;
            Game.menuState = -1;
        }
    }

    public static void drawActivationFailed(Graphics g) {
        clearScreen(g);
        g.setColor(0xffffff);
        drawWrappedText(g, "\u0410\u043A\u0442\u0438\u0432\u0430\u0446\u0438\u044F \u043D\u0435 \u0443\u0434\u0430\u043B\u0430\u0441\u044C,\u043F\u043E\u043F\u0440\u043E\u0431\u043E\u0432\u0430\u0442\u044C \u0435\u0449\u0435 \u0440\u0430\u0437?", 8, 3);
        drawOkButton(g);
        drawCancelButton(g);
        if(MainCanvas.isLeftSoft()) {
            // Retrying returns to menu state 0.
            Game.setMenuState((byte) 0);
            return;
        }
        if(MainCanvas.isRightSoft()) {
            Game.menuRequested = true;
            Game.player.active = false;
            Game.menuState = -1;
            return;
        }
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
    }

    public static void drawWrappedText(Graphics g, String s, int scrollRate, int lineSpacing) {
        Font font = g.getFont();
        int x = scrollRate * MainCanvas.FONT.charWidth('\u554A');
        // Punctuation from this set is not left at the start of a new line
        String breakChars = ",.!?()\uFF0C\u3002\uFF01\uFF1F\uFF08\uFF09";
        Vector v = new Vector();
        int lineStart = 0;
        int index = 0;
        int length = s.length();
        // Split the text into lines no wider than x, also breaking at '\n'
        while(index++ < length - 1) {
            // Tests the width from lineStart through the current character inclusive.
            if(MainCanvas.FONT.substringWidth(s, lineStart, (index - lineStart) + 1) > x) {
                // Backing up one character moves the preceding character down with the
                // punctuation, so the new line does not open with it.
                if(breakChars.indexOf(s.charAt(index)) != -1) {
                    index--;
                }
                v.addElement(s.substring(lineStart, index));
                lineStart = index;
                // The overflowing last character starts the final line on its own.
                if(index == length - 1) {
                    v.addElement(s.substring(lineStart));
                }
                continue;
            }
            // The newline itself belongs to neither line because lineStart skips past it.
            if(s.charAt(index) == '\n') {
                v.addElement(s.substring(lineStart, index));
                lineStart = index + 1;
                continue;
            }
            // The last character closes the final line, unless it overflowed above.
            if(index == length - 1) {
                v.addElement(s.substring(lineStart, index + 1));
            }
        }
        // A font height of 16 gives (208 - 16) / 19 = 10 visible lines.
        int visibleLines = (208 - font.getHeight()) / (font.getHeight() + 3);
        // Only the first line's width sets the left edge, and every line is drawn from that same
        // x.
        int textX = (176 - font.stringWidth(v.elementAt(0).toString())) >> 1;
        if(visibleLines < v.size()) {
            hasMore = false;
            // hasMore turns true only at the last scroll position.
            if(scrollOffset == v.size() - visibleLines) {
                hasMore = true;
            }
            // Up and Down move one line per frame, clamped to 0 through size - visibleLines.
            if(MainCanvas.isUp()) {
                if(scrollOffset == 0) {
                    scrollOffset = 0;
                } else {
                    scrollOffset--;
                }
            } else if(MainCanvas.isDown()) {
                if(scrollOffset == v.size() - visibleLines) {
                    scrollOffset = v.size() - visibleLines;
                } else {
                    scrollOffset++;
                }
            }
            g.drawImage(MainCanvas.sjImage, 175 - MainCanvas.sjImage.getWidth(), 2, 0);
            MainCanvas.drawImageDirect(g, MainCanvas.sjImage, 175 - MainCanvas.sjImage.getWidth(), (208 - font.getHeight()) - 2 - MainCanvas.sjImage.getHeight(), 16384);
            // Example: a 150 px track and 13 lines with 10 visible give a range of 3 and a thumb
            // of 150 / 4 = 37 px. Offset 1 places the thumb 37 px down; at offset 3 it is pinned
            // to the bottom at 113.
            int trackHeight = ((208 - font.getHeight()) - 2 * MainCanvas.sjImage.getHeight()) - 6;
            int barX = (176 - MainCanvas.sjImage.getWidth()) + 1;
            int barY = MainCanvas.sjImage.getHeight() + 3;
            int thumbHeight = trackHeight / ((v.size() - visibleLines) + 1);
            int thumbY = barY;
            if(scrollOffset == (v.size() - visibleLines)) {
                thumbY += (trackHeight - thumbHeight);
            } else {
                thumbY += ((scrollOffset * trackHeight) / ((v.size() - visibleLines) + 1));
            }
            int color = 9803157;
            g.setColor(color);
            g.fillRect(barX, barY, 3, trackHeight);
            color = 4815243;
            g.setColor(color);
            g.fillRect(barX, thumbY, 3, thumbHeight);
            g.setColor(0xffffff);
            int line = 0;
            while(line < visibleLines) {
                // Anchor 20 is TOP|LEFT; lines start at y 0, each one font height plus 3 px apart.
                g.drawString(v.elementAt(scrollOffset + line).toString(), textX, line * (font.getHeight() + 3), 20);
                line++;
            }
            return;
        }
        hasMore = true;
        int textY = 208;
        int lineCount = v.size();
        // Centres the block vertically: height 16 and 3 lines give 48 + 6 = 54 px, and (208 - 54)
        // >> 1 = 77.
        textY = (textY - ((font.getHeight() * lineCount) + (3 * (lineCount - 1)))) >> 1;
        for(int line = 0; line < v.size(); line++) {
            g.drawString(v.elementAt(line).toString(), textX, textY + (line * (font.getHeight() + 3)), 20);
        }
    }

    public static void handleResult(boolean success, String s) {
        if(s.endsWith("")) {
            PaymentData.prepare("03", "04", 2);
        }
    }

    public static void setState(short s) {
        state = s;
    }

    public static short getState() {
        return state;
    }

    /**
     * Marks the request as pending before the PaymentRequest is created.
     */
    public static void startRequest(String address, String message) {
        state = 0;
        new PaymentRequest(address, message);
    }
}
