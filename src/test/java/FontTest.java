/*
 * Checks the bitmap font through the textSprite the game loads, calling Sprite's public methods by
 * reflection and reading its static results by name. width() goes through measureString and
 * measuredWidth, wrappedHeight() through drawText and wrappedHeight, and inkLeft() draws a string
 * and scans the pixels it left.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The bitmap font's rules, through the font sprite the game loads.
 */
public class FontTest
{
    private Phone phone;
    private Object font;

    @After
    public void close() throws Exception
    {
        phone.close();
    }

    private int width(String text) throws Exception
    {
        font.getClass().getMethod("measureString", String.class).invoke(font, text);
        return phone.num("Sprite", "measuredWidth");
    }

    private int wrappedHeight(String text, int width) throws Exception
    {
        // The target is 352 × 416, the logical 176 × 208 doubled; anchor 17 is HCENTER | TOP, so x
        // 88 centres each line across the full width.
        Graphics g = Image.createImage(352, 416).getGraphics();
        Method drawText = font.getClass().getMethod("drawText", Graphics.class, String.class, int.class, int.class, int.class, int.class);
        drawText.invoke(font, g, text, 88, 0, width, 17);
        return phone.num("Sprite", "wrappedHeight");
    }

    /**
     * The left edge of the ink in each pixel row of the text drawn alone.
     */
    private List<Integer> inkLeft(String text) throws Exception
    {
        // Text drawn at logical (4, 8) lands at image pixel (8, 16); the black fill lets any
        // non-black RGB count as ink, and rows without ink are left out, so index 0 is the glyph's
        // top inked row.
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        font.getClass().getMethod("drawString", Graphics.class, String.class, int.class, int.class, int.class).invoke(font, g, text, 4, 8, 20);
        int[] rgb = new int[40 * 40];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        List<Integer> left = new ArrayList<>();
        for(int y = 0; y < 40; y++)
        {
            for(int x = 0; x < 40; x++)
            {
                if((rgb[y * 40 + x] & 0xffffff) != 0)
                {
                    left.add(x);
                    break;
                }
            }
        }
        return left;
    }

    @Test
    public void wrapsWordsToTheWidthBreaksAtBarsAndCoversAccents() throws Exception
    {
        phone = new Phone("memory");
        phone.awaitState(80);
        // Hidden, the game draws nothing, so these measures are the only ones.
        phone.call(phone.screen(), "GameScreen", "hideNotify");
        phone.frames(2);
        font = phone.get("GameScreen", "textSprite");
        // lineHeight is 7: a width that fits all three words gives one line, one that fits "one
        // two" gives two, and width 1 leaves each word alone on its line, three in all; the bar
        // splits "one|two" although 176 fits both words.
        assertEquals(7, wrappedHeight("one two three", width("one two three")));
        assertEquals(14, wrappedHeight("one two three", width("one two")));
        assertEquals(21, wrappedHeight("one two three", 1));
        assertEquals(14, wrappedHeight("one|two", 176));
        // The acute accent adds no width to e, while the tilde makes ñ one unit wider than n.
        assertEquals(width("e"), width("é"));
        assertEquals(width("n") + 1, width("ñ"));
        // The accent's lower dot (pixel rows 2-3) stands over the stem of the i.
        List<Integer> acute = inkLeft("í");
        assertEquals(acute.get(acute.size() - 1), acute.get(2));
    }
}
