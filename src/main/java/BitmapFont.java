import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with glyphs cut out of a single image. The font resource starts with
 * six-byte glyph records, followed by the PNG data of the glyph sheet.
 */
public final class BitmapFont {
  /**
   * The image that holds all glyphs.
   */
  private Image glyphSheet;
  /**
   * The glyphs on the sheet.
   */
  private int[][] glyphMetrics;
  /**
   * Pixels between adjacent characters.
   */
  private int letterSpacing = 1;
  /**
   * The height of the font.
   */
  private int fontHeight;

  /**
   * Loads a font from a resource.
   * @param resourceName The name of the font resource.
   * @param height The height of the font.
   * @throws IOException If the resource could not be found.
   */
  private BitmapFont(final String resourceName, final int height) throws IOException {
    this.fontHeight = height;
    // Each record is code, x, y, width, height, vertical shift: six bytes, five of which are
    // stored.
    final int RECORD_LENGTH = 6; // The length of a glyph record: character code and five metrics.
    final InputStream in;
    if((in = this.getClass().getResourceAsStream(resourceName)) == null) {
      throw new IOException();
    }
    /**
     * The number of bytes the resource says it has at first.
     */
    int bufferSize = 0;
    try {
      // available() may be less than the whole resource, so it only sizes the first buffer; the
      // stream is read to its end.
      bufferSize = in.available();
    }
    catch(IOException ie) {
      ie.printStackTrace();
    }
    final ByteArrayOutputStream fontData = new ByteArrayOutputStream(bufferSize);
    try {
      for(int read; (read = in.read()) != -1; ) {
        fontData.write(read);
      }
    }
    catch(IOException ie) {
      ie.printStackTrace();
    }
    if(in != null) {
      try {
        in.close();
      }
      catch(IOException ie) {
        ie.printStackTrace();
      }
    }
    final byte[] fontBuffer = fontData.toByteArray();
    int offset = 0;
    // Indexed by character code 0 to 255. Codes with no record stay null, and later lookups catch
    // the resulting NullPointerException.
    this.glyphMetrics = new int[256][];
    // Glyph records run until the PNG signature is reached.
    while(((fontBuffer[offset] & 0xff) != 0x89)
        || ((fontBuffer[offset + 1] & 0xff) != 'P')
        || ((fontBuffer[offset + 2] & 0xff) != 'N')
        || ((fontBuffer[offset + 3] & 0xff) != 'G')) {
      // Records run until the PNG signature. If the signature is missing, reading goes past the
      // buffer and throws.
      final int glyph = fontBuffer[offset] & 0xff; // The character code of the glyph.
      this.glyphMetrics[glyph] = new int[RECORD_LENGTH - 1];
      this.glyphMetrics[glyph][0] = fontBuffer[offset + 1] & 0xff; // Set the x position on the sheet.
      this.glyphMetrics[glyph][1] = fontBuffer[offset + 2] & 0xff; // Set the y position on the sheet.
      this.glyphMetrics[glyph][2] = fontBuffer[offset + 3] & 0xff; // Set the glyph width.
      this.glyphMetrics[glyph][3] = fontBuffer[offset + 4] & 0xff; // Set the glyph height.
      this.glyphMetrics[glyph][4] = fontBuffer[offset + 5] & 0xff; // Set the glyph vertical shift.
      offset += RECORD_LENGTH;
    }
    // The remaining bytes, from the signature to the end, are decoded as the sheet image.
    byte[] sheetBuffer = new byte[fontBuffer.length - offset]; // The PNG data of the glyph sheet.
    System.arraycopy(fontBuffer, offset, sheetBuffer, 0, fontBuffer.length - offset);
    this.glyphSheet = Image.createImage(sheetBuffer, 0, sheetBuffer.length);
  }

  /**
   * Loads a font from a resource. The font height is always 17.
   * @param resourceName The name of the font resource.
   * @param height Ignored.
   * @throws IOException If the resource could not be found.
   */
  public static BitmapFont create(final String resourceName, final int height) throws IOException {
    // Always 17, whatever height is passed.
    return new BitmapFont(resourceName, 17);
  }

  /**
   * Draws the specified {@code String} at the anchor point. One of
   * {@code LEFT}, {@code HCENTER} and {@code RIGHT} and one of
   * {@code TOP}, {@code VCENTER} and {@code BOTTOM} must be given;
   * otherwise, or when an argument is {@code null}, nothing is drawn.
   * @param g The graphics to draw on.
   * @param text The {@code String} to be drawn.
   * @param x The x coordinate of the anchor point.
   * @param y The y coordinate of the anchor point.
   * @param anchor The anchor constants.
   */
  public final void drawString(final Graphics g, final String text, final int x, final int y, int anchor) {
    /**
     * The number of pixels between adjacent characters.
     */
    final int spacing = this.letterSpacing;
    try {
      // Exactly one horizontal flag must be set; two together give a value that matches no case
      // and throws.
      switch(anchor & Graphics.RIGHT | anchor & Graphics.LEFT | anchor & Graphics.HCENTER) {
        case Graphics.LEFT:
        case Graphics.HCENTER:
        case Graphics.RIGHT:
          switch(anchor & Graphics.TOP | anchor & Graphics.BOTTOM | anchor & Graphics.VCENTER) {
            case Graphics.TOP:
            case Graphics.VCENTER:
            case Graphics.BOTTOM:
            {
              /**
               * The pixel width of the string.
               */
              final int width = this.measureWidth(text);
              /**
               * The x position of the anchor point relative to the text.
               */
              final int dx = (anchor & Graphics.RIGHT) != 0
                  ? -width
                  : (anchor & Graphics.LEFT) != 0 ? 0 : -(width >> 1);
              /**
               * The pixel height of the text.
               */
              final int height = this.getHeight();
              /**
               * The y position of the anchor point relative to the text.
               */
              final int dy = (anchor & Graphics.BOTTOM) != 0
                  ? -height
                  : (anchor & Graphics.TOP) != 0 ? 0 : -(height >> 1);
              this.drawGlyphs(g, text, x + dx, y + dy, spacing);

              break;
            }
            default:
              throw new IllegalArgumentException();
          }
          break;
        default:
          throw new IllegalArgumentException();
      }
    }
    catch(IllegalArgumentException e) {
      // Invalid anchors draw nothing.
    }
    catch(NullPointerException e) {
    }
  }

  private void drawGlyphs(final Graphics g, final String text, int x, int y, final int spacing) {
    /**
     * The clip before drawing, restored when all characters are drawn.
     */
    int[] clip = new int[4];
    // The caller's clip is saved so each glyph can narrow it and the original is restored
    // afterwards.
    clip[0] = g.getClipX();
    clip[1] = g.getClipY();
    clip[2] = g.getClipWidth();
    clip[3] = g.getClipHeight();
    /**
     * The x offset from the start of the string.
     */
    int dx = 0;
    for(int c = 0; c < text.length(); c++) {
      // Only the four mapped typographic characters above 255 are drawn; others are skipped
      // without spacing.
      int code = text.charAt(c) & Integer.MAX_VALUE;
      try {
        // Map a few typographic characters into the glyph range.
        if(code > 0xff) {
          switch(code) {
            case '\u2019': // '’'
              code = '\'';
              break;
            case '\u2013': // '–'
              code = '-';
              break;
            case '\u201c': // '“'
            case '\u201d': // '”'
              code = '"';
              break;
            default:
              continue; // Skip all characters with no glyph.
          }
        }
        /**
         * The clipping rectangle used for the glyph.
         */
        final int[] glyphClip = this.intersectClip(
            clip[0],
            clip[1],
            clip[2],
            clip[3],
            x + dx,
            y + this.glyphMetrics[code][4],
            this.glyphMetrics[code][2],
            this.glyphMetrics[code][3]);
        g.setClip(glyphClip[0], glyphClip[1], glyphClip[2], glyphClip[3]);

        // Shifts the whole sheet so the glyph at (x, y) on the sheet lands at the pen position.
        g.drawImage(this.glyphSheet, (x + dx) - this.glyphMetrics[code][0], y - this.glyphMetrics[code][1] + this.glyphMetrics[code][4], Graphics.LEFT | Graphics.TOP);

        dx += this.glyphMetrics[code][2] + spacing;
        // A space advances its glyph width plus spacing plus 3 pixels; measureWidth counts 3 plus
        // spacing.
        if(code == ' ') {
          dx += 3; // Add three pixels on top of the regular spacing.
        }
      }
      catch(NullPointerException ne) { // The character does not exist in the font.
        System.out.println("'" + text.charAt(c) + "'" + "(" + c + ")" + " cannot be found in the font.");
      }
    }
    g.setClip(clip[0], clip[1], clip[2], clip[3]); // Restore the original clip.
  }

  /**
   * Determines the width of the specified {@code String}.
   * Strings with characters above 127 are measured as the font height.
   * @param text The {@code String} to be measured.
   * @return The width of the specified {@code String}.
   */
  private int measureWidth(final String text) {
    int width = 0;
    for(int c = 0; c < text.length(); c++) {
      try {
        // Any character above 127 makes the whole string measure as the font height, so centring
        // is only approximate.
        if((text.charAt(c) & Integer.MAX_VALUE) > 0x7f) {
          return this.fontHeight;
        }
        width += text.charAt(c) == ' '
            ? 3 + this.letterSpacing
            : this.glyphMetrics[text.charAt(c) & Integer.MAX_VALUE][2] + this.letterSpacing;
      }
      catch(NullPointerException ne) { // The character does not exist in the font.
      }
    }
    // Empty text gives -1.
    return width - this.letterSpacing; // No spacing after the last character.
  }

  /**
   * Intersects the clip rectangle with the region to draw.
   * @return The intersection as x, y, width and height.
   */
  private int[] intersectClip(final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int x, final int y, final int width, final int height) {
    // Width or height can be negative when the areas do not overlap.
    final int[] rectangle = new int[]{
      (clipX > x) ? clipX : x,
      (clipY > y) ? clipY : y,
      ((clipX + clipWidth) < (x + width) ? (clipX + clipWidth) : (x + width)) - ((clipX > x) ? clipX : x),
      ((clipY + clipHeight) < (y + height) ? (clipY + clipHeight) : (y + height)) - ((clipY > y) ? clipY : y),
    };
    return rectangle;
  }

  /**
   * Returns the height of this font.
   * @return The height of this font.
   */
  public final int getHeight() {
    return this.fontHeight;
  }
}
