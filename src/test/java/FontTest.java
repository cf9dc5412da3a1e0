import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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
        Graphics g = Image.createImage(352, 416).getGraphics();
        Method drawText = font.getClass().getMethod("drawText", Graphics.class, String.class, int.class, int.class, int.class, int.class);
        drawText.invoke(font, g, text, 88, 0, width, 17);
        return phone.num("Sprite", "wrappedHeight");
    }

    @Test
    public void measuresLinesWrapsWordsToTheWidthBreaksAtBarsAndCoversAccents() throws Exception
    {
        phone = new Phone("memory");
        phone.awaitState(80);
        // Hidden, the game draws nothing, so these measures are the only ones.
        phone.call(phone.screen(), "GameScreen", "hideNotify");
        phone.frames(2);
        font = phone.get("GameScreen", "textSprite");
        assertTrue(width("Abcd") > width("Ab"));
        width("Ab|Abcd");
        assertEquals(width("Abcd"), phone.num("Sprite", "measuredWidth"));
        width("Ab|Abcd");
        assertEquals(14, phone.num("Sprite", "measuredHeight"));
        assertEquals(7, wrappedHeight("one two three", width("one two three")));
        assertEquals(14, wrappedHeight("one two three", width("one two")));
        assertEquals(21, wrappedHeight("one two three", 1));
        assertEquals(14, wrappedHeight("one|two", 176));
        assertEquals(width("e"), width("é"));
        assertEquals(width("n") + 1, width("ñ"));
        assertEquals(width("a b"), width("a\u4e00b"));
    }
}
