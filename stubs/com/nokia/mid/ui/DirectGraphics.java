package com.nokia.mid.ui;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the member the
 * game calls is here. MicroEmulator's screen Graphics fills through a public AWT Graphics2D
 * (getGraphics()), so the colour set here, alpha included, is the one the next fill uses. The
 * MIDlet's class loader does not see MicroEmulator's classes, so that method is found by
 * reflection. A Graphics without it gets the colour without its alpha.
 */
public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb)
    {
        try
        {
            Method method = graphics.getClass().getMethod("getGraphics", new Class[0]);
            java.awt.Graphics awt = (java.awt.Graphics)method.invoke(graphics, new Object[0]);
            awt.setColor(new java.awt.Color(argb, true));
        }
        catch(Exception e)
        {
            graphics.setColor(argb & 0xffffff);
        }
    }
}
