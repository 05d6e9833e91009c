package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*******************************************************************************
 * Wrapper class that draws everything on a correct offset.
 * 
 * 正確なオフセットですべてを描画するラッパークラス。
 ******************************************************************************/

public class OffsetPainter{
  /** 描画のXオフセット */
  private int offsetX;

  /** Y描画のオフセット */
  private int offsetY;

  /** フォントインスタンス */
  private Font font;
  
  public OffsetPainter(){
      this.font = OffsetPainter.createFont(0);
  }
    
  // 描画クラスをラップしている．
  
  /**
   * 指定された <code> Image </ code> を <code> Graphics </ code> に<code> x </ code>と<code> y </
   * code>を基準位置として描画する．
   * 
   * @param graphics
   *            描画に使用する Graphics
   * @param image
   *            描画対象となるImage
   * @param x
   *            基準となるx座標
   * @param y
   *            基準となるy座標
   * @param anchor
   *            基準位置
   */
  public void drawImage(final Graphics graphics, final Image image,
      int x, int y, int anchor){
    x = OffsetPainter.alignX(x, image.getWidth(), anchor) + this.offsetX;
    y = OffsetPainter.alignY(y, image.getHeight(), anchor) + this.offsetY;
    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * 指定された <code> Image </ code> の指定された領域を，<code> Graphics </code>の
   * <code> x </ code>, <code> y </ code>を基準位置として描画する．
   * 
   * @param graphics
   *            描画に使用する Graphics
   * @param image
   *            描画対象となるImage
   * @param x
   *            基準となるx座標
   * @param y
   *            基準となるy座標
   * @param imageX
   *            Image 上の描画領域の左上x座標
   * @param imageY
   *            Image 上の描画領域の左上y座標
   * @param imageW
   *            Image 上の描画領域の幅
   * @param imageH
   *            Image 上の描画領域の高さ
   * @param anchor
   *            基準位置
   */
  public void drawImageRegion(final Graphics graphics, final Image image,
      final int x, final int y, final int imageX, final int imageY,
      final int imageW, final int imageH, final int anchor){
    this.drawClippedRegion(graphics, image, imageX, imageY, imageW, imageH,
        Sprite.TRANS_NONE, x, y, anchor);
  }

  /**
   * 指定された指定された <code> Image </ code> の指定された領域を回転・反転処理を加えて<code> Graphics </
   * code>へ<code> x </ code> と<code> y </
   * code>を基準位置として描画する．
   * 
   * @param graphics
   *            描画に使用する Graphics
   * @param image
   *            描画対象となるImage
   * @param imageX
   *            Image 上の描画領域の左上x座標
   * @param imageY
   *            Image 上の描画領域の左上y座標
   * @param imageW
   *            Image 上の描画領域の幅
   * @param imageH
   *            Image 上の描画領域の高さ
   * @param transform
   *            適用する処理を指定するシンボル．Sprite.TRANS_NONE等で指定する．
   * @param x
   *            基準となるx座標
   * @param y
   *            基準となるy座標
   * @param anchor
   *            基準位置
   */
  public void drawClippedRegion(final Graphics graphics, final Image image,
      int imageX, int imageY, int imageW, int imageH, final int transform,
      int x, int y, final int anchor){
    int width = image.getWidth();
    int height = image.getHeight();

    if (imageX < 0) {
      imageW += imageX;
      imageX = 0;
    }
    if (imageY < 0) {
      imageH += imageY;
      imageY = 0;
    }
    if ((imageW <= 0) || (imageH <= 0)) {
      return;
    }
    if ((imageX >= width) || (imageY >= height)) {
      return;
    }

    // 幅と高さをチェックする．
    imageW = Math.min(imageW, width);
    imageH = Math.min(imageH, height);
    if ((imageX + imageW) >= width) {
      imageW = width - imageX;
    }
    if ((imageY + imageH) >= height) {
      imageH = height - imageY;
    }

    x = OffsetPainter.alignX(x, imageW, anchor) + this.offsetX;
    y = OffsetPainter.alignY(y, imageH, anchor) + this.offsetY;

    graphics.drawRegion(image, imageX, imageY, imageW, imageH, transform, x,
        y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * 指定された<code> string </ code>を <code> Graphics </ code>に<code> x </ code>と<code>
   * y </ code>を基準位置として描画する．<BR>
   * 
   * 基準位置はオフセットできる．
   * 
   * @param graphics
   *            描画に使用する Graphics
   * @param str
   *            描画する文字列
   * @param x
   *            文字列の x 座標
   * @param y
   *            文字列の y 座標
   * @param anchor
   *            座標を基準とする位置．
   */
  public void drawText(final Graphics graphics, final String str,
      final int x, final int y, final int anchor){

    // 文字をオフセットする．
    int textX = OffsetPainter.alignX(x, this.font.stringWidth(str), anchor)
        + this.offsetX;
    int textY = OffsetPainter.alignY(y, this.font.getHeight(), anchor)
        + this.offsetY;

    if (MenuState.pressed) {
      if (MenuState.scrollDirty) {
        MenuState.layoutBubble(graphics, textX,
            textY + 4, 120, 40,
            MenuState.listLength, str);
      }

      graphics.drawRect(26 + 40, 160 + 31, 160 + 2, 40 + 2);
      graphics.setClip(66, 160 + 31, 160, 41);
      graphics.drawString(str, textX + MenuState.scrollX, textY
          + 4 + MenuState.scrollY, Graphics.TOP
          | Graphics.LEFT);
      graphics.setClip(0, 0, 240, 320);
    }
    else if (MenuState.visible) {

      if (textY > 30) {

        if (MenuState.scrollDirty) {
          MenuState.layoutBubble(graphics, textX,
              textY + 4 + 24, 160, 160,
              MenuState.listLength, str);
        }
        graphics.drawRect(26 - 2, 56, 160 + 30, 170);
        graphics.setClip(26 - 2, 56, 160 + 30, 170);
        graphics.drawString(str, textX + MenuState.scrollX, textY
            + 4 + MenuState.scrollY, Graphics.TOP
            | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);

      } else {

        graphics.drawString(str, textX, textY + 2, Graphics.TOP
            | Graphics.LEFT);
      }
    }
    else if (MenuState.closed) {
      if (MenuState.scrollDirty) {
        MenuState.layoutBubble(graphics, textX,
            textY + 4, 120 + 36, 40,
            MenuState.listLength, str);
      }

      if (textY > 180) {
        graphics.drawRect(26 + 40, 160 + 32, 160 + 2, 40);
        graphics.setClip(66, 160 + 32,
            50 + 110, 38);
        graphics.drawString(str, textX + MenuState.scrollX, textY
            + 4 + MenuState.scrollY, Graphics.TOP
            | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
      } else {
        graphics.drawString(str, textX, textY, Graphics.TOP
            | Graphics.LEFT);
      }

    }
    else if (MenuState.loaded) {
      if (MenuState.scrollDirty) {
        MenuState.layoutBubble(graphics, textX,
            textY + 4, 120 + 36, 40,
            MenuState.listLength, str);
      }

      if (textY > 180) {
        graphics.drawRect(26 + 40, 160 + 32, 160 + 2, 40);
        graphics.setClip(66, 160 + 32, 160,
            38);
        graphics.drawString(str, textX + MenuState.scrollX, textY
            + 4 + MenuState.scrollY, Graphics.TOP
            | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
      } else {
        graphics.drawString(str, textX, textY, Graphics.TOP
            | Graphics.LEFT);
      }

    } else {
      graphics.drawString(str, textX, textY, Graphics.TOP
          | Graphics.LEFT);
    }
  }

  /**
   * 指定された領域を現在の <code> Color </ code>で塗りつぶす．
   * 
   * @param graphics
   *            描画に使う Graphics
   * @param x
   *            領域の左上 x 座標
   * @param y
   *            領域の左上 y 座標
   * @param width
   *            領域の幅
   * @param height
   *            領域の高さ
   */
  public void fillRect(final Graphics graphics, final int x, final int y,
      final int width, final int height){
    graphics.fillRect(x + this.offsetX, y + this.offsetY, width, height);
  }

  /**
   * フォントを設定する．
   * 
   * @param graphics
   *            描画に使う Graphics
   * @param font
   *            設定するフォント
   */
  public void setFont(final Graphics graphics, final Font font){
    if (font != null) {
      this.font = font;
      graphics.setFont(font);
    }
  }

  /**
   * Graphics に 色を設定する．
   * 
   * @param graphics
   *            色設定に使う Graphics
   * @param RGB
   *            設定するRGB値
   */
  public static void setColor(final Graphics graphics, final int RGB){
    graphics.setColor(RGB & 0x00FFFFFF);
  }

  /**
   * Graphics に色を設定する．
   * 
   * @param graphics
   *            色設定に使う Graphics
   * @param red
   *            赤要素の設定値
   * @param green
   *            緑要素の設定値
   * @param blue
   *            青要素の設定値
   */
  public static void setColorRgb(final Graphics graphics, final int red,
      final int green, final int blue){
    graphics.setColor(red & 0xFF, green & 0xFF, blue & 0xFF);
  }

  /**
   * 指定された Anchor に応じて，オブジェクトのx座標から何ピクセル分引くべきかを計算する．
   * 
   * @param x
   *            指定された左右の基準位置
   * @param width
   *            オブジェクトの幅
   * @param anchor
   *            指定された Anchor
   * @return Anchorと基準位置に対応したx座標
   */
  public static int alignX(int x, final int width, final int anchor){
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    } else if ((anchor & Graphics.HCENTER) != 0) {
      x -= width / 2;
    }
    return x;
  }

  /**
   * 指定された Anchor に応じて，オブジェクトのｙ座標から何ピクセル分引くべきかを計算する．
   * 
   * @param y
   *            指定された上下の基準位置
   * @param height
   *            オブジェクトの高さ
   * @param anchor
   *            指定された Anchor
   * @return Anchorと基準位置に対応したy座標
   */
  public static int alignY(int y, final int height, final int anchor){
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= height;
    } else if ((anchor & Graphics.VCENTER) != 0) {
      y -= height / 2;
    }
    return y;
  }

  /**
   * 指定された番号から作成したフォントインスタンスを返す．
   * 
   * @param fontSize
   * @return 番号に対応したフォントインスタンス
   */
  public static Font createFont(final int fontSize){
      // 0 以外は全て小さいシステムフォントで描画する。
      switch (fontSize) {
      case 0:
          return Font.getDefaultFont();
      case 1:
      case 2:
          return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      case 3:
          return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      case 4:
          return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      default:
        throw new IllegalArgumentException();
      }
  }
}
