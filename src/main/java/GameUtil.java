import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The game's services: resources, random numbers, frame timing, text and boxes, the loading
 * screen, the options record, the scrolling text screens and the menus. The text screens and the
 * menus run in the calling thread; keys reach them from the canvas through a small queue.
 */
public final class GameUtil {
    static GameCanvas canvas;
    static int screenWidth;
    static int screenHeight;
    static Font font;
    static int fontHeight;
    static int textOffsetY;
    static final Random random = new Random();
    static long frameMark;

    //Keys for the text screens and menus
    static final int[] keyQueue = new int[16];
    /**
     * keyQueue is a ring: keyHead is the oldest key and keyCount how many wait. The canvas thread
     * adds keys; the thread running the menu or text screen takes them.
     */
    static int keyHead;
    static int keyCount;
    /**
     * Only up and down (-1, -2, '2', '8') are kept as held, for scrolling and menu auto-repeat;
     * any other press clears it.
     */
    static int heldKey;
    static int heldFrames;

    //Loading screen
    static String loadingText;
    static boolean loadingOpen;
    static int loadTotal;
    static int loadProgress;
    static int loadColour;
    static int barX;
    static int barY;
    static int barWidth;
    static int barHeight;
    static int barFill;
    static Image loadLogo;
    static Image loadSlideLogo;
    static String loadText;

    //Record
    static RecordStore recordStore;
    static byte[] record;
    static int recordPos;

    //Text screen
    static final String[] cheatCodes = {"3141", "1379", "7469"};
    static boolean[] cheatFlags = new boolean[3];
    static String[] textLines;
    static int screenX;
    static int screenY;
    static int screenW;
    static int screenH;
    static int textBoxY;
    static int textBoxH;
    static boolean textFramed;
    static int textBackground;
    static int textBoxColour;
    static int textColour;
    static Image textImage;
    static Image textImage2;
    static int textScroll;
    static boolean textClosed;

    //Menu
    static byte[][] activeMenu;
    static String[] menuLabels;
    static int menuX;
    static int menuY;
    static int menuW;
    static int menuH;
    static int itemHeight;
    static int menuTextColour;
    static int menuSelectColour;
    static int menuBoxColour;
    static Image menuLogo;
    static Image menuLogo2;
    static Image menuSlideLogo;
    static int[] cursorFrames;
    static int cursorFrame;
    static boolean menuOverlay;
    static final byte[] menuPath = new byte[8];
    static int menuDepth;
    static int menuScroll;

    /**
     * Reads up to length bytes of the resource /name from offset; null when it can't be read.
     */
    static byte[] readResource(String name, int offset, int length) {
        InputStream in = null;
        try {
            in = GameUtil.class.getResourceAsStream(new StringBuffer().append('/').append(name).toString());
            // skip may skip fewer bytes than asked, so it repeats until offset is used up or
            // nothing more is skipped.
            for (long skipped; offset > 0 && (skipped = in.skip(offset)) > 0; offset -= (int) skipped) {
            }

            byte[] data = new byte[length];
            int read = 0;
            // read may return fewer bytes than asked; the loop stops at length or at the end of
            // the stream.
            for (int count; read < length && (count = in.read(data, read, length - read)) > 0; read += count) {
            }

            // A resource shorter than offset + length gives a shorter array, never padding.
            if (read < length) {
                byte[] part = new byte[read];
                System.arraycopy(data, 0, part, 0, read);
                data = part;
            }
            return data;
        } catch (Exception e) {
            // A missing resource leaves in null, so its first use throws and lands here.
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A byte table: each row is its length in one byte, then its bytes.
     */
    static byte[][] readTable(String name, int length) {
        byte[] data = readResource(name, 0, length);
        Vector rows = new Vector();
        for (int offset = 0; offset < data.length; ) {
            // The length byte is read unsigned, so a row holds 0 to 255 bytes.
            byte[] row = new byte[data[offset++] & 255];
            System.arraycopy(data, offset, row, 0, row.length);
            offset += row.length;
            rows.addElement(row);
        }

        byte[][] table = new byte[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /**
     * The texts, UTF-8: one text a line, groups parted by an empty line. Null when they can't be
     * read.
     */
    static String[][] loadTexts(String name, int length) {
        try {
            String[] lines = splitLines(new String(readResource(name, 0, length), "UTF-8"));
            Vector groups = new Vector();
            Vector group = new Vector();
            // The pass one past the end closes the last group without a trailing empty line; runs
            // of empty lines make no empty groups.
            for (int index = 0; index <= lines.length; ++index) {
                if (index == lines.length || lines[index].length() == 0) {
                    if (group.size() > 0) {
                        String[] texts = new String[group.size()];
                        group.copyInto(texts);
                        groups.addElement(texts);
                        group = new Vector();
                    }
                } else {
                    group.addElement(lines[index]);
                }
            }

            String[][] texts = new String[groups.size()][];
            groups.copyInto(texts);
            return texts;
        } catch (Exception e) {
            return null;
        }
    }

    private static String[] splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            // A '\r' before the '\n' is dropped, so CRLF and LF text split alike.
            lines.addElement(text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end));
        }
        // A last line without '\n' is kept; text ending in '\n' adds no empty line, and "" gives
        // no lines.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Unpacks the LZ format: two bytes of unpacked size, then tokens. A token byte c below 128 is
     * followed by c + 1 literal bytes; from 128 it copies (c & 127) + 3 bytes from the distance in
     * the next two bytes, plus one, back in the output.
     */
    static byte[] decompress(byte[] data) {
        // The size is 16 bits, high byte first, so the output is at most 65535 bytes.
        byte[] out = new byte[(data[0] & 255) << 8 | data[1] & 255];
        int in = 2;
        int pos = 0;
        while (pos < out.length) {
            int token = data[in++] & 255;
            if (token < 128) {
                // Example: token 2 copies the next 3 bytes as they are.
                System.arraycopy(data, in, out, pos, token + 1);
                in += token + 1;
                pos += token + 1;
            } else {
                // Distance bytes 0, 0 give from = pos - 1.
                int from = pos - ((data[in] & 255) << 8 | data[in + 1] & 255) - 1;
                in += 2;
                // Byte by byte rather than arraycopy, so a copy may overlap its own output: token
                // 130 at distance 0 repeats the last byte 5 times.
                for (int count = (token & 127) + 3; count > 0; --count) {
                    out[pos++] = out[from++];
                }
            }
        }
        return out;
    }

    static int randomBits(int bits) {
        // Java masks shift counts to five bits, so a shift by 32 would be a shift by 0 and return
        // the whole int.
        if (bits <= 0) {
            return 0;
        }
        // The top bits of nextInt: 0 to 2^bits - 1 for bits below 32.
        return random.nextInt() >>> (32 - bits);
    }

    static void startFrameTimer() {
        frameMark = System.currentTimeMillis();
    }

    static void waitFrame(long ms) {
        // The time left of the frame begun at frameMark; a frame that overran does not sleep.
        long wait = frameMark + ms - System.currentTimeMillis();
        if (wait > 0L) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ignored) {
            }
        }
        // Marked after the sleep, so the next frame's logic and drawing count towards its own
        // delay.
        frameMark = System.currentTimeMillis();
    }

    static void init(GameCanvas gameCanvas, int width, int height) {
        canvas = gameCanvas;
        screenWidth = width;
        screenHeight = height;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // HUD numbers are centred on this line in the top bar, from 3 pixels down.
        textOffsetY = (fontHeight < 15 ? 15 : fontHeight) >> 1;
    }

    static int lineHeight() {
        // Two pixels between lines.
        return fontHeight + 2;
    }

    static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Draws in the current colour. VCENTER, which MIDP refuses for text, centres the text on y.
     */
    static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(font);
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP throws IllegalArgumentException for VCENTER in drawString, so it becomes TOP
            // moved up half a font height.
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= fontHeight >> 1;
        }
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * A framed box. A colour with an alpha byte other than 0 and 255 is drawn half-transparent.
     * Leaves white set for the text that goes in it.
     */
    static void drawBox(Graphics graphics, int x, int y, int width, int height, int colour) {
        int alpha = colour >>> 24;
        // setColor ignores the alpha byte, so opaque colours and alpha 0 both take the fillRect
        // path.
        if (alpha != 0 && alpha != 255) {
            // One row of colour is reused for every row, so the buffer is width ints, not width
            // times height.
            int[] line = new int[width];
            for (int index = width - 1; index >= 0; --index) {
                line[index] = colour;
            }
            for (int row = 0; row < height; ++row) {
                // processAlpha true blends the colour with what is already drawn.
                graphics.drawRGB(line, 0, width, x, y + row, width, 1, true);
            }
        } else {
            graphics.setColor(colour);
            graphics.fillRect(x, y, width, height);
        }
        graphics.setColor(16777215);
        // drawRect covers width + 1 pixels, hence the -1 to keep the frame inside the box.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(2109536);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(8425664);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16777215);
    }

    /**
     * An arrow with its tip at x, y, pointing right for direction 1 and left for -1.
     */
    static void drawArrowH(Graphics graphics, int x, int y, int size, int direction) {
        // Example: size 6 puts the base 6 pixels behind the tip, reaching 3 pixels above and below
        // it.
        int baseX = x - direction * size;
        graphics.fillTriangle(x, y, baseX, y - (size >> 1), baseX, y + (size >> 1));
    }

    /**
     * An arrow with its tip at x, y, pointing down for direction 1 and up for -1.
     */
    static void drawArrowV(Graphics graphics, int x, int y, int size, int direction) {
        int baseY = y - direction * size;
        graphics.fillTriangle(x, y, x - (size >> 1), baseY, x + (size >> 1), baseY);
    }

    static void showLoading(int total, int colour, int x, int y, int width, int height, Image logo, Image slideLogo, String text) {
        loadTotal = total;
        loadProgress = 0;
        loadColour = colour;
        barX = x;
        barY = y;
        barWidth = width;
        barHeight = height;
        barFill = 0;
        loadLogo = logo;
        loadSlideLogo = slideLogo;
        loadText = text;
        loadingOpen = true;
        canvas.refresh();
    }

    /**
     * Moves the loading bar; repaints only when the bar grows by a pixel. Does nothing while no
     * loading screen is open.
     */
    static void advanceProgress(int steps) {
        if (loadingOpen) {
            loadProgress += steps;
            // The bar's inside is barWidth - 2 pixels; loadTotal divides, so showLoading needs a
            // total above 0. Example: total 50 and width 102 give 2 pixels a step, 100 at the end.
            int fill = loadProgress * (barWidth - 2) / loadTotal;
            if (fill != barFill) {
                // Steps past the total are clamped to the bar's inside.
                barFill = fill > barWidth - 2 ? barWidth - 2 : fill;
                canvas.refresh();
            }
        }
    }

    /**
     * Shows the bar as it stands at the end of loading, whether or not it grew a pixel.
     */
    static void loadComplete() {
        canvas.refresh();
    }

    static void hideLoading() {
        loadingOpen = false;
        loadLogo = null;
        loadSlideLogo = null;
        loadText = null;
    }

    /**
     * The loading screen, or with none open, loadingText in a box (restarting, saving).
     */
    static void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(15473);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (!loadingOpen) {
            if (loadingText != null) {
                // 8 pixels of padding each side of the text, 5 above and below.
                int width = stringWidth(loadingText) + 16;
                int height = lineHeight() + 10;
                // Subtraction binds before the shift, so this is (screenWidth - width) / 2.
                drawBox(graphics, screenWidth - width >> 1, screenHeight - height >> 1, width, height, 5271224);
                drawString(graphics, loadingText, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }

        if (loadLogo != null) {
            graphics.drawImage(loadLogo, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (loadSlideLogo != null) {
            graphics.drawImage(loadSlideLogo, screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(16777215);
        drawString(graphics, loadText, barX, barY - 2, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        graphics.setColor(loadColour);
        // The fill stays inside the 1-pixel frame.
        graphics.fillRect(barX + 1, barY + 1, barFill, barHeight - 2);
    }

    /**
     * Loads the first record of the store into the read buffer. False when there is none.
     */
    static boolean openRecord(String name, int size) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            // With true an empty store is made when none exists; it counts as no record and is
            // closed again.
            if (recordStore.getNumRecords() == 0) {
                closeRecord();
                return false;
            }
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            record = new byte[size];
            // getRecord returns the byte count, so reading starts at the end of the data, not of
            // the buffer. A stored record longer than size throws and reads as no record.
            recordPos = recordStore.getRecord(records.nextRecordId(), record, 0);
            records.destroy();
            return true;
        } catch (Exception e) {
            closeRecord();
            return false;
        }
    }

    /**
     * Fields are read back from the end of the record, the last written first.
     */
    static int readInt(int defaultValue) {
        // Example: written as intToBytes(score) then booleanToBytes(flag), read as readBoolean()
        // then readInt(0). A shorter record gives defaults for the fields read last.
        if (record == null || recordPos < 2) {
            return defaultValue;
        }
        recordPos -= 2;
        // Unsigned: bytes 1, 44 read as 300.
        return (record[recordPos] & 255) << 8 | record[recordPos + 1] & 255;
    }

    static byte readByte(byte defaultValue) {
        if (record == null || recordPos < 1) {
            return defaultValue;
        }
        return record[--recordPos];
    }

    static boolean readBoolean() {
        return readByte((byte) 0) != 0;
    }

    static void beginRecord(int size) {
        // size must hold every field written before saveRecord; writeBytes never grows the buffer.
        record = new byte[size];
        recordPos = 0;
    }

    static void writeBytes(byte[] bytes) {
        System.arraycopy(bytes, 0, record, recordPos, bytes.length);
        recordPos += bytes.length;
    }

    static byte[] byteToBytes(byte value) {
        return new byte[]{value};
    }

    static byte[] booleanToBytes(boolean value) {
        return new byte[]{(byte) (value ? 1 : 0)};
    }

    /**
     * Two bytes, high first: the record's numbers (the score) stay below 65536.
     */
    static byte[] intToBytes(int value) {
        // Example: 300 gives 1, 44; only the low 16 bits are kept.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * The store keeps one record, replaced on each save.
     */
    static void saveRecord(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                // Only the recordPos bytes written are stored, not the whole buffer.
                recordStore.setRecord(records.nextRecordId(), record, 0, recordPos);
            } else {
                recordStore.addRecord(record, 0, recordPos);
            }
            records.destroy();
        } catch (Exception e) {
            // A failed save is only printed; the game goes on.
            System.out.println(new StringBuffer().append("Save Error ").append(e).toString());
        }
    }

    static void closeRecord() {
        try {
            // With no store open this throws and is ignored, so closing twice does no harm.
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        recordStore = null;
        record = null;
    }

    /**
     * Opens a text screen over x, y, w, h: the image at the top and the text below it, wrapped to
     * the box. framed draws the box behind the text.
     */
    static void openTextScreen(String name, int length, int x, int y, int w, int h, boolean framed, int background, int boxColour, int colour, Image image, Image image2) {
        screenX = x;
        screenY = y;
        screenW = w;
        screenH = h;
        textFramed = framed;
        textBackground = background;
        textBoxColour = boxColour;
        textColour = colour;
        textImage = image;
        textImage2 = image2;
        // 6-pixel margins top and bottom, 4 pixels between each image and the box. Example: y 0, h
        // 200, a 40-pixel image and no second one give a box from 50, 144 high.
        textBoxY = y + 6 + (image != null ? image.getHeight() + 4 : 0);
        textBoxH = y + h - 6 - (image2 != null ? image2.getHeight() + 4 : 0) - textBoxY;
        // With under three lines of room the box takes the whole screen inside the margins and
        // lies over the images.
        if (textBoxH < lineHeight() * 3) {
            textBoxY = y + 6;
            textBoxH = h - 12;
        }
        textScroll = 0;
        // An unreadable resource leaves the text empty: no lines and an empty box.
        String text = "";
        try {
            text = new String(readResource(name, 0, length), "UTF-8");
        } catch (Exception ignored) {
        }
        // The box is 6 pixels in from each side and the text keeps a further margin inside it.
        textLines = wrap(text, w - 24);
        clearKeys();
    }

    private static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        String[] paragraphs = splitLines(text);
        for (int index = 0; index < paragraphs.length; ++index) {
            String paragraph = paragraphs[index];
            StringBuffer line = new StringBuffer();
            int start = 0;
            // <= takes the last word, after the last space, too; an empty paragraph yields one
            // empty line, so blank lines in the text stay.
            while (start <= paragraph.length()) {
                int end = paragraph.indexOf(' ', start);
                if (end < 0) {
                    end = paragraph.length();
                }
                String word = paragraph.substring(start, end);
                // A word wider than width still gets a line of its own, unbroken.
                if (line.length() > 0 && stringWidth(line.toString() + ' ' + word) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
                start = end + 1;
            }
            lines.addElement(line.toString());
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Runs the open text screen until a key closes it. Scrolling by itself, the text rises from
     * the bottom and the screen closes once it has passed; otherwise up and down scroll it. Digits
     * never close it: a cheat code typed there sets its flag.
     */
    static void runTextScreen(boolean auto) {
        // 8 pixels: the 4-pixel inset at the top plus as much below.
        int textHeight = textLines.length * lineHeight() + 8;
        int maxScroll = textHeight > textBoxH ? textHeight - textBoxH : 0;
        StringBuffer typed = new StringBuffer();
        textClosed = false;
        if (auto) {
            // Starts one box height down, so the first line rises from the bottom edge; the screen
            // closes once the scroll passes the whole text height.
            textScroll = -textBoxH;
        }
        startFrameTimer();
        while (!textClosed) {
            for (int key; (key = nextKey()) != 0; ) {
                if (auto) {
                    textClosed = true;
                } else if (key >= '0' && key <= '9') {
                    // Digits pile up until a match, so a code counts wherever it ends the typed
                    // digits.
                    typed.append((char) key);
                    String keys = typed.toString();
                    for (int code = 0; code < cheatCodes.length; ++code) {
                        if (keys.endsWith(cheatCodes[code])) {
                            cheatFlags[code] = true;
                            // Cleared on a match, so digits of a finished code can't start the
                            // next one.
                            typed.setLength(0);
                        }
                    }
                } else if (key != -1 && key != -2) {
                    textClosed = true;
                }
            }

            if (auto) {
                textScroll += 2;
                if (textScroll > textHeight) {
                    textClosed = true;
                }
            } else if (heldKey == -1 || heldKey == '2') {
                // 4 pixels a frame while held, kept between 0 and maxScroll.
                textScroll = textScroll > 4 ? textScroll - 4 : 0;
            } else if (heldKey == -2 || heldKey == '8') {
                textScroll = textScroll + 4 < maxScroll ? textScroll + 4 : maxScroll;
            }
            canvas.refresh();
            waitFrame(canvas.frameDelay);
        }
    }

    static void textKeyPressed(int key) {
        pressKey(key);
    }

    static void textKeyReleased() {
        releaseKey();
    }

    static void drawTextScreen(Graphics graphics) {
        graphics.setClip(screenX, screenY, screenW, screenH);
        graphics.setColor(textBackground);
        graphics.fillRect(screenX, screenY, screenW, screenH);
        int centerX = screenX + (screenW >> 1);
        if (textImage != null) {
            graphics.drawImage(textImage, centerX, screenY + 6, Graphics.HCENTER | Graphics.TOP);
        }
        if (textImage2 != null) {
            graphics.drawImage(textImage2, centerX, screenY + screenH - 6, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (textFramed) {
            drawBox(graphics, screenX + 6, textBoxY, screenW - 12, textBoxH, textBoxColour);
        }
        // Clipped one pixel inside the box, so text never covers its frame.
        graphics.setClip(screenX + 7, textBoxY + 1, screenW - 14, textBoxH - 2);
        graphics.setColor(textColour);
        int lineY = textBoxY + 4 - textScroll;
        for (int index = 0; index < textLines.length; ++index, lineY += lineHeight()) {
            // Only lines reaching into the box are drawn.
            if (lineY > textBoxY - lineHeight() && lineY < textBoxY + textBoxH) {
                drawString(graphics, textLines[index], centerX, lineY, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Later drawing expects the whole screen as its clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void closeTextScreen() {
        textLines = null;
        textImage = null;
        textImage2 = null;
    }

    /**
     * Opens a menu over the byte rows. A submenu row is {0, label, shown children, cursor,
     * children...}, an action {1, label, enabled}, an option {2, value count, value, enabled,
     * value labels...} and a link to a submenu {3, label, submenu row, enabled}. Row 0 is the top.
     */
    static void openMenu(byte[][] rows, String[] labels, int x, int y, int w, int h, int rowHeight, int colour, int selectColour, int boxColour, Image logo, Image logo2, Image slideLogo, int[] cursor, boolean overlay) {
        activeMenu = rows;
        menuLabels = labels;
        menuX = x;
        menuY = y;
        menuW = w;
        menuH = h;
        itemHeight = rowHeight;
        menuTextColour = colour;
        menuSelectColour = selectColour;
        menuBoxColour = boxColour;
        menuLogo = logo;
        menuLogo2 = logo2;
        menuSlideLogo = slideLogo;
        cursorFrames = cursor;
        menuOverlay = overlay;
        // Each submenu's cursor lives in its own row, so it is kept between visits.
        menuPath[0] = 0;
        menuDepth = 0;
        menuScroll = 0;
        clearKeys();
    }

    /**
     * Runs the menu in the calling thread until an action is chosen, and returns its row; -1 for
     * the back key at the top level. Up and down held move on by themselves.
     */
    static byte runMenu() {
        startFrameTimer();
        while (true) {
            for (int key; (key = nextKey()) != 0; ) {
                int chosen = menuKey(key);
                if (chosen != -2) {
                    // -2 is never a row and -1 only means back; rows fit a byte, 0 to 127.
                    return (byte) chosen;
                }
            }

            // Auto-repeat from the sixth frame held, on every second frame: 6, 8, 10. heldKey is
            // only up or down, so a repeat never chooses.
            if (heldKey != 0 && ++heldFrames > 5 && (heldFrames & 1) == 0) {
                menuKey(heldKey);
            }
            if (!menuOverlay) {
                // The main menu keeps the world moving behind it; an overlay menu freezes it.
                canvas.tick();
            }
            // Each cursor image shows for two frames, so the count runs to twice the number of
            // images.
            if (++cursorFrame >= cursorFrames.length << 1) {
                cursorFrame = 0;
            }
            canvas.refresh();
            waitFrame(canvas.frameDelay);
        }
    }

    private static boolean enabled(byte[] item) {
        switch (item[0]) {
            case 1:
                return item[2] != 0;
            case 2:
            case 3:
                return item[3] != 0;
            // Submenu rows are always enabled.
            default:
                return true;
        }
    }

    /**
     * Returns the chosen action's row, -1 for back at the top, or -2 when the menu stays open.
     */
    private static int menuKey(int key) {
        byte[] menu = activeMenu[menuPath[menuDepth]];
        int shown = menu[2];
        switch (key) {
            case -1:
            case '2':
                if (shown > 0) {
                    // Adding shown - 1 instead of subtracting 1 keeps the modulo non-negative:
                    // cursor 0 of 4 goes to 3.
                    menu[3] = (byte) ((menu[3] + shown - 1) % shown);
                }
                return -2;
            case -2:
            case '8':
                if (shown > 0) {
                    menu[3] = (byte) ((menu[3] + 1) % shown);
                }
                return -2;
            case -5:
            case -6:
            case '5': {
                if (shown == 0) {
                    return -2;
                }
                // Children start at byte 4; the cursor indexes them.
                byte row = menu[4 + menu[3]];
                byte[] item = activeMenu[row];
                if (!enabled(item)) {
                    return -2;
                }
                switch (item[0]) {
                    case 0:
                        menuPath[++menuDepth] = row;
                        menuScroll = 0;
                        return -2;
                    case 1:
                        return row;
                    case 2:
                        // Each press moves to the next value, after the last back to the first.
                        item[2] = (byte) ((item[2] + 1) % item[1]);
                        return -2;
                    default:
                        // A link enters its target row, item[2], not its own.
                        menuPath[++menuDepth] = item[2];
                        menuScroll = 0;
                        return -2;
                }
            }
            case -7:
                // The back key leaves one level; only at the top does it return -1.
                if (menuDepth == 0) {
                    return -1;
                }
                --menuDepth;
                menuScroll = 0;
                return -2;
            default:
                return -2;
        }
    }

    static byte optionValue(int row) {
        return activeMenu[row][2];
    }

    static void closeMenu() {
        activeMenu = null;
        menuLabels = null;
        menuLogo = null;
        menuLogo2 = null;
        menuSlideLogo = null;
    }

    static void menuKeyPressed(int key) {
        pressKey(key);
    }

    static void menuKeyReleased() {
        releaseKey();
    }

    /**
     * An overlay menu draws its box alone over what is on the screen; the main menu draws the
     * moving world, the logos and the box each frame.
     */
    static void drawMenu(Graphics graphics) {
        byte[][] rows = activeMenu;
        if (rows == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (!menuOverlay) {
            graphics.setColor(15473);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            canvas.drawWorld(graphics);
            if (menuLogo != null) {
                graphics.drawImage(menuLogo, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (menuLogo2 != null) {
                graphics.drawImage(menuLogo2, screenWidth >> 1, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (menuSlideLogo != null) {
                graphics.drawImage(menuSlideLogo, screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
            }
        }

        byte[] menu = rows[menuPath[menuDepth]];
        int shown = menu[2];
        int cursor = menu[3];
        // Rows that fit within the 4-pixel insets; at least one, even in a tiny box.
        int visible = (menuH - 8) / itemHeight;
        if (visible < 1) {
            visible = 1;
        }
        // The window follows the cursor: with 3 visible, cursor 4 and scroll 0, scroll becomes 2
        // to show children 2 to 4.
        if (cursor < menuScroll) {
            menuScroll = cursor;
        } else if (cursor >= menuScroll + visible) {
            menuScroll = cursor - visible + 1;
        }
        int count = shown - menuScroll < visible ? shown - menuScroll : visible;
        // The box shrinks to the rows shown.
        drawBox(graphics, menuX, menuY, menuW, count * itemHeight + 8, menuBoxColour);
        for (int index = 0; index < count; ++index) {
            int child = menuScroll + index;
            byte[] item = rows[menu[4 + child]];
            int itemY = menuY + 4 + index * itemHeight;
            if (child == cursor) {
                canvas.drawIcon(graphics, cursorFrames[cursorFrame >> 1], menuX + 4, itemY + 1);
            }
            // Disabled items are grey even under the cursor.
            graphics.setColor(!enabled(item) ? 8421504 : child == cursor ? menuSelectColour : menuTextColour);
            // An option shows the label of its current value, not a fixed label.
            drawString(graphics, menuLabels[item[0] == 2 ? item[4 + item[2]] : item[1]], menuX + (menuW >> 1), itemY + (itemHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.setColor(menuSelectColour);
        // Arrows mark children hidden above and below the window.
        if (menuScroll > 0) {
            drawArrowV(graphics, menuX + menuW - 8, menuY + 3, 6, -1);
        }
        if (menuScroll + count < shown) {
            drawArrowV(graphics, menuX + menuW - 8, menuY + count * itemHeight + 5, 6, 1);
        }
    }

    /**
     * Synchronized: presses come from the canvas event thread, reads from the thread running the
     * menu or text screen.
     */
    private static synchronized void pressKey(int key) {
        // A full queue drops the key but still updates heldKey.
        if (keyCount < keyQueue.length) {
            keyQueue[(keyHead + keyCount++) % keyQueue.length] = key;
        }
        heldKey = key == -1 || key == -2 || key == '2' || key == '8' ? key : 0;
        heldFrames = 0;
    }

    private static synchronized void releaseKey() {
        heldKey = 0;
    }

    private static synchronized int nextKey() {
        if (keyCount == 0) {
            return 0;
        }
        int key = keyQueue[keyHead];
        keyHead = (keyHead + 1) % keyQueue.length;
        --keyCount;
        return key;
    }

    private static synchronized void clearKeys() {
        // keyHead may stay anywhere; with a count of 0 the ring is empty.
        keyCount = 0;
        heldKey = 0;
    }
}
