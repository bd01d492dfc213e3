// Stand-in for the phone's API (Nokia UI): hands out a DirectGraphics over a Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

  public static DirectGraphics getDirectGraphics(final Graphics g) {
    // The returned object cannot draw, unlike Nokia's, which draws through g.
    return new DirectGraphics() {
      public String toString() {
        return "DirectGraphics over " + g;
      }
    };
  }
}
