/*
 * Checks RenderPanel, the layer that draws the on-screen GUI. One test opens the layer through a
 * live session, edits its text field and waits for the device to log the edit and redraw. The
 * other tests build a panel directly, feed it DrawCommand objects through executeCommand and read
 * pixels back from getBackBuffer. panel() sets up a 100 by 50 layer with command 1, and fill()
 * sets a colour with command 4 and then fills a rectangle with command 8. cmd() sets only the
 * fields that every command shares, and tests set command-specific fields afterwards.
 */
package com.obterel.javaclient;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import standin.Device;

/** The on-screen GUI layer: the job against the stand-in device, and draw command paths. */
public class RenderPanelTest {
    /**
     * Opaque ARGB values, the form in which getRGB returns pixels, so they compare directly.
     */
    static final int RED = 0xffff0000, GREEN = 0xff00ff00;

    @Test
    public void openGuiShowsItAndEditedTextComesBackDrawn() throws Exception {
        TestSupport.freshContext();
        Device device = TestSupport.startDevice();
        DeviceLink link = new DeviceLink();
        assertEquals(0, link.open("127.0.0.1", device.getPort(), false, "admin", "secret"));
        // The session is opened with the host name osd instead of an address.
        ClientSession session = new ClientSession(link, "osd", false);
        session.open();
        try {
            RenderPanel panel = session.renderPanel;
            TestSupport.onEdt(() -> {
                // The click on portItems[7] must bring up the panel, so the test waits until it is
                // showing, laid out and has its editor visible.
                session.getToolbar().portItems[7].button.doClick();
                return null;
            });
            assertTrue(TestSupport.waitUntil(() -> panel.isShowing() && panel.isValid() && panel.isEditorVisible(),
                    10000));
            BufferedImage shown = TestSupport.onEdt(() -> shot(panel));
            // More than five distinct colours in a painted snapshot show that the layer has drawn
            // something rather than a blank area.
            assertTrue(colours(shown) > 5);
            String text = "Año €Ā";
            TestSupport.onEdt(() -> {
                panel.editField.setText(text);
                // An Enter key press in the edit field sends the text, which the device logs as
                // edit 7 followed by the text.
                panel.editField.dispatchEvent(
                        new KeyEvent(panel.editField, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
                return null;
            });
            assertNotNull(device.waitFor("edit 7 " + text, 10000));
            // Because shot must run on the EDT, each poll repaints into a new image and compares
            // it with the first one.
            assertTrue(TestSupport.waitUntil(
                    () -> panel.isEditorVisible() && !sameImage(shown, TestSupport.onEdt(() -> shot(panel))), 10000));
            // the device offers the text again; a click on the view, outside the box, commits it
            assertEquals(text, TestSupport.onEdt(() -> panel.editField.getText()));
            // A press on the canvas at (5, 5), outside the edit box, must commit the changed
            // field, just as Enter did.
            TestSupport.onEdt(() -> {
                panel.editField.setText("again");
                session.getCanvas().dispatchEvent(new MouseEvent(session.getCanvas(), MouseEvent.MOUSE_PRESSED, 0, 0,
                        5, 5, 1, false, MouseEvent.BUTTON1));
                return null;
            });
            assertNotNull(device.waitFor("edit 7 again", 10000));
        } finally {
            // The teardown runs in finally so the device and windows are released even when an
            // assertion fails.
            session.close();
            link.close();
            device.stop();
            TestSupport.closeWindows();
        }
    }

    @Test
    public void copyWithinOneLayer() {
        RenderPanel panel = panel(0);
        fill(panel, RED, 0, 0, 20, 10);
        fill(panel, GREEN, 0, 10, 20, 20);
        // Command 3 copies the 20 by 20 area at the origin 5 rows down, onto itself. Rows 5 to 14
        // receive source rows 0 to 9, which are red, and rows 15 to 24 receive source rows 10 to
        // 19, which are green. So the source must be read in full before it is overwritten.
        panel.executeCommand(cmd(3, 0, 0, 0, 0, 20, 20, 0, 5));  // down, overlapping
        BufferedImage image = panel.getBackBuffer();
        assertEquals(RED, image.getRGB(3, 14));
        assertEquals(GREEN, image.getRGB(3, 15));
        assertEquals(GREEN, image.getRGB(3, 24));
        // Copying rows 5 to 24 back up to row 0 restores the fill: red through row 9 and green
        // from row 10.
        panel.executeCommand(cmd(3, 0, 0, 0, 5, 20, 25, 0, 0));  // back up
        assertEquals(RED, image.getRGB(3, 9));
        assertEquals(GREEN, image.getRGB(3, 10));
    }

    @Test
    public void cachedPaletteImageKeepsKeyColourTransparent() {
        RenderPanel panel = panel(0);
        fill(panel, GREEN, 0, 0, 50, 50);
        // Command 6 stores the image in data under imageId 3 without drawing it; size must equal
        // the length of data.
        DrawCommand cache = cmd(6, 0, 0, 0, 0, 0, 0, 0, 0);
        cache.imageId = 3;
        cache.data = new byte[20 + 768 + 4];
        byte[] head = { 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 3, 20, 0, 1, 2, 3, 0, 0, 0, 1, 1, 2, 3, (byte) 200, 10, 10 };
        System.arraycopy(head, 0, cache.data, 0, head.length);
        cache.data[789] = cache.data[790] = 1;  // pixels: key, 1, 1, key
        cache.size = cache.data.length;
        panel.executeCommand(cache);
        DrawCommand draw = cmd(10, 0, 0, 0, 0, 0, 0, 5, 5);
        draw.imageId = 3;
        // Command 10 draws cached image 3 with its top-left corner at (5, 5). The four pixels land
        // at (5,5), (6,5), (5,6) and (6,6) in the order of the comment above, and the key pixels
        // leave the green fill showing through.
        panel.executeCommand(draw);
        BufferedImage image = panel.getBackBuffer();
        assertEquals(GREEN, image.getRGB(5, 5));
        assertEquals(0xffc80a0a, image.getRGB(6, 5));
        assertEquals(0xffc80a0a, image.getRGB(5, 6));
        assertEquals(GREEN, image.getRGB(6, 6));
        draw.imageId = 9;
        panel.executeCommand(draw);
        // Drawing an id that was never cached draws nothing here; the panel keeps the id, and
        // takePendingId hands it back.
        assertEquals(9, panel.takePendingId());
    }

    /** A list item (command 18) of this type, columns, level bits and flags, without an image. */
    static void listItem(RenderPanel panel, int type, int top, int columns, int levels, int flags) {
        // The item is 100 wide and 16 high, starting at top. type, columns, levels and flags
        // travel in style, option, state and value, imageId -1 means no image, and the text is the
        // single byte a.
        DrawCommand item = cmd(18, 0, 0, 0, top, 100, top + 16, 0, 0);
        item.style = type;
        item.option = columns;
        item.state = levels;
        item.value = flags;
        item.imageId = -1;
        item.data = new byte[] { 'a' };
        panel.executeCommand(item);
    }

    @Test
    public void listItemLinesAndCheckBoxKeepToTheirColumns() {
        RenderPanel panel = panel(0);
        fill(panel, GREEN, 0, 0, 100, 50);
        BufferedImage image = panel.getBackBuffer();
        // a tree item two columns deep with only the top level's bit: a line in the first column
        listItem(panel, 1, 0, 2, 0x80000000, 0x100000);
        // Rows 1 to 15 are sampled at x 6 in the first column and at x 26 in the second, across
        // the item drawn at top 0.
        Set<Integer> first = new HashSet<>(), second = new HashSet<>();
        for (int y = 1; y < 16; y++) {
            first.add(image.getRGB(6, y));
            second.add(image.getRGB(26, y));
        }
        assertTrue(first.size() > 1);
        // The second column holds only the green background, so the single level bit draws nothing
        // beyond the first column.
        assertEquals(Set.of(GREEN), second);
        // a check box filled with the face colour only inside its box
        listItem(panel, 3, 20, 0, 0, 0x500000);
        // Inside the check box, at (20, 25), the pixel has the face colour; at (40, 30), past the
        // box, the green background is untouched.
        assertEquals(0xffd4d0c8, image.getRGB(20, 25));
        assertEquals(GREEN, image.getRGB(40, 30));
    }

    @Test
    public void mirroredLayerDrawsRightToLeft() {
        // Param 1 in command 1 mirrors the layer. The fill covers columns 10 to 29, and they land
        // at 1012 down to 993, because each mirrored column plus its source column sums to 1022.
        // Nothing red stays at the unmirrored column 15.
        RenderPanel panel = panel(1);
        fill(panel, RED, 10, 10, 30, 20);
        BufferedImage image = panel.getBackBuffer();
        assertEquals(RED, image.getRGB(993, 15));
        assertEquals(RED, image.getRGB(1012, 15));
        assertNotEquals(RED, image.getRGB(1013, 15));
        assertNotEquals(RED, image.getRGB(15, 15));
    }

    @Test
    public void editTextGoesOutInDeviceOrderAndDecodesBack() {
        // A one-element array lets the anonymous subclass hand the captured bytes back to the
        // test.
        byte[][] sent = new byte[1][];
        // The session has no link; its sendEditText override only keeps a copy of the first length
        // bytes the panel sends.
        ClientSession session = new ClientSession(null, "t", false) {
            @Override
            public void sendEditText(boolean commit, int controlId, byte[] text, int length) {
                sent[0] = Arrays.copyOf(text, length);
            }
        };
        RenderPanel panel = panel(0);
        panel.setSender(session);
        for (String text : new String[] { "Año €Ā", "Grüße" }) {
            panel.sendText(text, 7);
            byte[] bytes = sent[0];
            if (text.startsWith("A")) {
                // Only the first text's leading four bytes are checked. That case then goes
                // through convertUnicode from offset 2 before decoding, while the second text is
                // decoded exactly as sent.
                assertArrayEquals(new byte[] { (byte) 0xfe, (byte) 0xff, 0x41, 2 }, Arrays.copyOf(bytes, 4));
                session.convertUnicode(bytes, 2, bytes.length - 2);
            }
            assertEquals(text, RenderPanel.decodeText(bytes, 0, bytes.length));
        }
    }

    static RenderPanel panel(int mirrored) {
        // Commands go straight into executeCommand, so this panel never needs a session or a
        // window.
        RenderPanel panel = new RenderPanel(0, null);
        // Command 1 sets up the layer's rectangle from (0, 0) to (100, 50), with the mirror flag
        // taken from param.
        panel.executeCommand(cmd(1, 0, mirrored, 0, 0, 100, 50, 0, 0));
        return panel;
    }

    static DrawCommand cmd(int command, int target, int param, int left, int top, int right, int bottom, int destX,
            int destY) {
        // Only the fields passed in are set, and every other field keeps its default until a test
        // sets it.
        DrawCommand cmd = new DrawCommand();
        cmd.command = command;
        cmd.target = target;
        cmd.param = param;
        cmd.left = left;
        cmd.top = top;
        cmd.right = right;
        cmd.bottom = bottom;
        cmd.destX = destX;
        cmd.destY = destY;
        return cmd;
    }

    static void fill(RenderPanel panel, int rgb, int left, int top, int right, int bottom) {
        DrawCommand colour = cmd(4, 0, 0, 0, 0, 0, 0, 0, 0);
        // new Color(rgb) ignores the alpha byte, so only red, green and blue reach the command.
        Color c = new Color(rgb);
        colour.red = c.getRed();
        colour.green = c.getGreen();
        colour.blue = c.getBlue();
        colour.style = 1;
        panel.executeCommand(colour);
        // Command 8 fills the rectangle with the colour that command 4 set.
        panel.executeCommand(cmd(8, 0, 0, left, top, right, bottom, 0, 0));
    }

    static BufferedImage shot(RenderPanel panel) {
        // Paints the panel into an image of its own size with no alpha, the same path it uses on
        // screen.
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        panel.paint(image.getGraphics());
        return image;
    }

    static int colours(BufferedImage image) {
        // Counts the distinct RGB values over every pixel of the image.
        Set<Integer> seen = new HashSet<Integer>();
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                seen.add(image.getRGB(x, y));
        return seen.size();
    }

    static boolean sameImage(BufferedImage a, BufferedImage b) {
        // Reads b at every coordinate of a, so b must be at least as large as a.
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    return false;
        return true;
    }
}
