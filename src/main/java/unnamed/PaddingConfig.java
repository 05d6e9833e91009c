/*
 * Holds a Displayable and sets GameView's static left and right soft-key labels, using four spaces
 * for null; constructing one resets both labels to blanks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public class PaddingConfig {
  private Displayable screen;
  private static final Vector defaults = new Vector(8);
  
  public PaddingConfig(Displayable screen) {
    this.screen = screen;
    this.setSoftKeyLabels("    ", "    ");
  }
  
  /**
   * 下段のソフトキー(左右)のラベルを設定する。
   * null のときは空白を使う。
   * @param leftText
   * @param rightText
   */
  public void setSoftKeyLabels(String leftText, String rightText){
    if(leftText == null){
        leftText = "    ";
    }
    if(rightText == null){
        rightText = "    ";
    }
    GameView.rightLabel = rightText;
    GameView.leftLabel = leftText;
  }
}
