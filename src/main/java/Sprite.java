import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Palette-indexed frames, animations and, for the font, a character map. Positions are logical
 * (176 × 208) and doubled on drawing, and each frame's images hold doubled pixels, the same rules
 * as ScaledGraphics.
 *
 * Data layout, big-endian: palette count and colours per palette as bytes, the ARGB colours as
 * ints (alpha 0 is transparent), a short frame count, then per frame width, height, x offset and y
 * offset as shorts followed by width × height colour indices, a short animation count, then per
 * animation a short entry count and per entry frame, dx and dy as shorts. Load flag 4 (the font)
 * adds a short character count and per character its code and frame as shorts.
 */
public final class Sprite
{
    /**
     * Set by measureString() and drawText(), for the caller that lays out the text.
     */
    public static int measuredWidth;
    public static int measuredHeight;
    public static int wrappedHeight;
    public int lineHeight = 7;
    public int charSpacing;
    private int[][] palettes;
    private int palette;
    private short[] frameW;
    private short[] frameH;
    private short[] frameX;
    private short[] frameY;
    private byte[][] pixels;
    private short[][] anims;
    private char[] charCodes;
    private short[] charFrames;
    /**
     * One image per frame, built per palette when that palette is first drawn.
     */
    private Image[][] images;
    
    /**
     * palette -1 builds the images of every palette. Any other value builds only that one and makes
     * it current.
     */
    public void load(byte[] data, int offset, int palette, int flags)
    {
        int pos = offset;
        int count = data[pos++];
        int colors = data[pos++] & 255;
        palettes = new int[count][colors];
        for(int p = 0; p < count; p++)
        {
            for(int c = 0; c < colors; c++)
            {
                palettes[p][c] = readInt(data, pos);
                pos += 4;
            }
        }
        count = readShort(data, pos);
        pos += 2;
        frameW = new short[count];
        frameH = new short[count];
        frameX = new short[count];
        frameY = new short[count];
        pixels = new byte[count][];
        for(int i = 0; i < count; i++)
        {
            frameW[i] = readShort(data, pos);
            frameH[i] = readShort(data, pos + 2);
            frameX[i] = readShort(data, pos + 4);
            frameY[i] = readShort(data, pos + 6);
            pos += 8;
            pixels[i] = new byte[frameW[i] * frameH[i]];
            System.arraycopy(data, pos, pixels[i], 0, pixels[i].length);
            pos += pixels[i].length;
        }
        count = readShort(data, pos);
        pos += 2;
        anims = new short[count][];
        for(int i = 0; i < count; i++)
        {
            // Each entry is frame, dx and dy.
            anims[i] = new short[readShort(data, pos) * 3];
            pos += 2;
            for(int j = 0; j < anims[i].length; j++)
            {
                anims[i][j] = readShort(data, pos);
                pos += 2;
            }
        }
        if((flags & 4) != 0)
        {
            count = readShort(data, pos);
            pos += 2;
            charCodes = new char[count];
            charFrames = new short[count];
            for(int i = 0; i < count; i++)
            {
                charCodes[i] = (char)readShort(data, pos);
                charFrames[i] = readShort(data, pos + 2);
                pos += 4;
            }
        }
        images = new Image[palettes.length][];
        if(palette < 0)
        {
            for(int p = 0; p < palettes.length; p++)
            {
                setPalette(p);
            }
            setPalette(0);
        } else
        {
            setPalette(palette);
        }
    }
    
    /**
     * Big-endian, like the data files; the actor scripts are read with it too.
     */
    public static short readShort(byte[] data, int pos)
    {
        return (short)(((data[pos] & 255) << 8) | (data[pos + 1] & 255));
    }
    
    private static int readInt(byte[] data, int pos)
    {
        return (readShort(data, pos) << 16) | (readShort(data, pos + 2) & 0xffff);
    }
    
    public void setPalette(int p)
    {
        palette = p;
        if(images[p] == null)
        {
            images[p] = new Image[pixels.length];
            for(int i = 0; i < pixels.length; i++)
            {
                images[p][i] = buildImage(i, palettes[p]);
            }
        }
    }
    
    /**
     * Each logical pixel becomes 2 × 2 image pixels.
     */
    private Image buildImage(int frame, int[] colors)
    {
        int w = frameW[frame];
        int h = frameH[frame];
        int[] rgb = new int[w * h * 4];
        for(int y = 0; y < h; y++)
        {
            for(int x = 0; x < w; x++)
            {
                int c = colors[pixels[frame][y * w + x] & 255];
                int i = y * 4 * w + x * 2;
                rgb[i] = c;
                rgb[i + 1] = c;
                rgb[i + 2 * w] = c;
                rgb[i + 2 * w + 1] = c;
            }
        }
        return Image.createRGBImage(rgb, w * 2, h * 2, true);
    }
    
    /**
     * Drops the images of one palette. They are built again when that palette is next chosen.
     */
    public void freeFrames(int p)
    {
        images[p] = null;
    }
    
    public void release()
    {
        images = null;
        pixels = null;
        anims = null;
        palettes = null;
    }
    
    public int getFrameCount(int anim)
    {
        return anims[anim].length / 3;
    }
    
    /**
     * Draws the frame with its offset at (x + dx, y + dy). Flag bit 0 mirrors it around x.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy)
    {
        Image img = images[palette][frame];
        int w = frameW[frame];
        x += dx;
        y += dy + frameY[frame];
        if((flags & 1) != 0)
        {
            g.drawRegion(img, 0, 0, w * 2, frameH[frame] * 2, 2, (x - frameX[frame] - w) * 2, y * 2, 20);
        } else
        {
            g.drawImage(img, (x + frameX[frame]) * 2, y * 2, 20);
        }
    }
    
    /**
     * An entry's dx is mirrored with the frame.
     */
    public void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy)
    {
        short[] entries = anims[anim];
        int i = frame * 3;
        int ex = (flags & 1) != 0 ? -entries[i + 1] : entries[i + 1];
        drawFrame(g, entries[i], x + ex, y + entries[i + 2], flags, dx, dy);
    }
    
    /**
     * Draws a tile frame with its top-left corner at (x, y), mirrored when flip is 1.
     */
    public void drawTile(Graphics g, int tile, int x, int y, int flip)
    {
        Image img = images[palette][tile];
        if(flip != 0)
        {
            g.drawRegion(img, 0, 0, frameW[tile] * 2, frameH[tile] * 2, 2, x * 2, y * 2, 20);
        } else
        {
            g.drawImage(img, x * 2, y * 2, 20);
        }
    }
    
    /**
     * Frame of a character of the font.
     */
    private int charFrame(char c)
    {
        for(int i = 0; i < charCodes.length; i++)
        {
            if(charCodes[i] == c)
            {
                return charFrames[i];
            }
        }
        return -1;
    }
    
    private int charWidth(char c)
    {
        return frameW[charFrame(c)] + charSpacing;
    }
    
    private int stringWidth(String text)
    {
        int w = 0;
        for(int i = 0; i < text.length(); i++)
        {
            w += charWidth(text.charAt(i));
        }
        return w;
    }
    
    /**
     * Sets measuredWidth and measuredHeight to the size of one line.
     */
    public void measureString(String text)
    {
        measuredWidth = stringWidth(text);
        measuredHeight = lineHeight;
    }
    
    /**
     * One line at the MIDP anchor: LEFT 4, HCENTER 1, RIGHT 8 across, TOP 16, VCENTER 2, BOTTOM 32
     * down, with the line's height as lineHeight.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        int w = stringWidth(text);
        if((anchor & 1) != 0)
        {
            x -= w / 2;
        } else
        if((anchor & 8) != 0)
        {
            x -= w;
        }
        if((anchor & 2) != 0)
        {
            y -= lineHeight / 2;
        } else
        if((anchor & 32) != 0)
        {
            y -= lineHeight;
        }
        for(int i = 0; i < text.length(); i++)
        {
            int frame = charFrame(text.charAt(i));
            drawFrame(g, frame, x, y, 0, 0, 0);
            x += frameW[frame] + charSpacing;
        }
    }
    
    /**
     * Wraps the text at spaces to lines no wider than width, and at every "|". The anchor places
     * each line across and the whole block down. Sets wrappedHeight to the block's height.
     */
    public void drawText(Graphics g, String text, int x, int y, int width, int anchor)
    {
        String[] lines = new String[text.length() + 1];
        int count = 0;
        int start = 0;
        while(start <= text.length())
        {
            int end = text.indexOf('|', start);
            if(end < 0)
            {
                end = text.length();
            }
            String para = text.substring(start, end);
            // Takes as many words as fit; a word wider than the line stands alone.
            while(true)
            {
                int cut = para.length();
                while(stringWidth(para.substring(0, cut)) > width)
                {
                    int space = para.lastIndexOf(' ', cut - 1);
                    if(space <= 0)
                    {
                        break;
                    }
                    cut = space;
                }
                lines[count++] = para.substring(0, cut);
                if(cut >= para.length())
                {
                    break;
                }
                para = para.substring(cut + 1);
            }
            start = end + 1;
        }
        wrappedHeight = count * lineHeight;
        if((anchor & 2) != 0)
        {
            y -= wrappedHeight / 2;
        }
        int across = anchor & 13;
        for(int i = 0; i < count; i++)
        {
            drawString(g, lines[i], x, y + i * lineHeight, across | 16);
        }
    }
}
