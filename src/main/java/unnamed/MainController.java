/*
 * Keeps app-wide static UI state (display, midlet, canvas, font, dialog result, scroll offset) and
 * helpers that block the calling thread. run drives a chain of controllers: each one ticks, then
 * supplies the next through nextController, until it returns null or runState becomes 0, and then
 * exit ends the MIDlet. The dialog helpers save the current Displayable, show a Form, poll a flag
 * that commandAction sets on the event thread, and then restore the saved screen. The text helpers
 * split strings and wrap them to a pixel width using the static font. display, midlet and
 * mainController must be set before the static methods that use them are called.
 */
package unnamed;

import au.Authorize;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class MainController implements Runnable, CommandListener{
	private int[][] grid = null;

	private boolean busy = false;

	public static int selectedIndex = -1;

	/**
	 * Set after a run failure or by openUrl; when true, exit skips its final message.
	 */
	public static boolean failed = false;

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static boolean running = true;
	private static boolean initialized = true;

    public static Display display;
    public static MIDlet midlet;
    public static Canvas canvas;
	public static MainController current;
	public static MainController mainController;
    
    /**
     * Set to 1 while run's loop is active and to 0 by exit, which ends the loop after the current
     * controller.
     */
    public static volatile int runState;
    public static Command okCommand;
    public static Command cancelCommand;
    public String okLabel;
    public String cancelLabel;	
    public static Object lock = new int[0];
    /**
     * commandAction sets these to (-6, 0) or (-7, 0) when the static OK or cancel command fires,
     * and each tick resets them to 0.
     */
    public static volatile int scrollX = 0;
    public static volatile int scrollY = 0;
	
	private static Random random =
		new Random(System.currentTimeMillis());


    /**
     * 表示位置を更新する．
     */
    public void setScroll(final int x, final int y){
        scrollX = x;
        scrollY = y;
    }
    
    /**
     * スクロール位置をリセットする．
     */
    public void resetScroll(){
        scrollX = 0;
        scrollY = 0;
    }


	/**
	 * Returning null ends run's chain after this controller's tick; subclasses return the
	 * controller that should run next.
	 */
	public MainController nextController() throws Exception{ return null; }
	
    
	/**
	 * 指定されたScreenを表示し，遷移が完了するまで待機する。
	 * 
	 * @param displayable
	 */
	public static void showScreen(final Displayable displayable){
          // setCurrent is asynchronous, so this polls every 100 ms until the display reports the
          // requested screen.
          display.setCurrent(displayable);
        while(display.getCurrent() != displayable){
			sleep(100);
        }
	}

	public static void showMessage(final String string){
		showDialog("", string, "", null);
	}

	/**
	 * A cancellable confirm shows both OK and cancel commands; the choice is read afterwards
	 * through getDialogResult.
	 */
	public static void showConfirm(final String text, final boolean cancellable){
		if (cancellable) {
			showChoiceDialog("", text, "", "", null);
		} else {
			showDialog("", text, "", null);
		}
	}

	/**
	 * 確認ダイアログに対する選択された結果を返す
	 * 
	 * @return 1: OK，2: キャンセル
	 */
	public static int getDialogResult(){
		// Only commandAction writes this, so it keeps the last value chosen, including one left
		// over from an earlier dialog.
		return dialogResult;
	}

	/**
	 * Volatile because commandAction sets it on the event thread while the dialog caller polls it
	 * on its own thread.
	 */
	private static volatile boolean dialogDismissed;
	private static int dialogResult;

	/**
	 * 選択肢がない確認ダイアログを表示し，閉じるまで待機する。
	 * 
	 * @param title
	 *            サブ・タイトル
	 * @param message
	 *            表示文字列
	 * @param okText
	 *            okコマンドのテキスト
	 * @param callback
	 *            メッセージ表示中に呼び出すcallbackメソッド
	 * 
	 */
	public static void showDialog(final String title, final String message,
		final String okText, final Runnable callback){
		// 現在のScreenを保存し，最後に復帰する
		Displayable saved = display.getCurrent();
		sleep(200);
		final Form form = new Form(title);
		form.append(message);
		// With a callback, no commands are added: the form stays up only while the callback runs
		// on the calling thread, and the dialog then closes.
		if (callback != null) {
			showScreen(form);
			callback.run();
		} else {
			form.addCommand(new Command(okText, Command.OK, 1));
			// Commands go to mainController, whose commandAction sets the result and releases the
			// wait below.
			form.setCommandListener(mainController);
			showScreen(form);
			dialogDismissed = false;
			while (!dialogDismissed) {
				sleep(200);
			}
		}
		// Returns to the screen that was current before the dialog and waits until it is shown
		// again.
		showScreen(saved);
	}

	/**
	 * okCommandとcancelCommandのテキストが切り替え可能な確認ダイアログを表示し，閉じるまで待機する。
	 * 
	 * @param title
	 *            サブ・タイトル
	 * @param message
	 *            表示文字列
	 * @param okText
	 *            okコマンドのテキスト
	 * @param cancelText
	 *            cancelコマンドのテキスト
	 * @param callback
	 *            メッセージ表示中に呼び出すcallbackメソッド
	 * 
	 */
	public static void showChoiceDialog(final String title, final String message,
		final String okText, final String cancelText, final Runnable callback){
		// 現在のScreenを保存し，最後に復帰する
		Displayable saved = display.getCurrent();
		sleep(200);
		final Form form = new Form(title);
		form.append(message);
		if (callback != null) {
			showScreen(form);
			callback.run();
		} else {
			form.addCommand(new Command(okText, Command.OK, 1));
			// commandAction maps this CANCEL type to DIALOG_RESULT_CANCEL and the OK type to
			// DIALOG_RESULT_OK.
			form.addCommand(new Command(cancelText, Command.CANCEL, 2));
			form.setCommandListener(mainController);
			showScreen(form);
			dialogDismissed = false;
			while (!dialogDismissed) {
				sleep(200);
			}
		}
		showScreen(saved);
	}

	/**
	 * ミリ秒単位でスレッドを休止する。
	 * @param interval
	 */
	public static void sleep(long interval){
		try {
			Thread.sleep(interval);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * キャンバス上の描画をすべてリフレッシュする。
	 */
	public static void refreshCanvas(){
		// serviceRepaints blocks until the queued repaint has been painted, so the screen is
		// current when this returns.
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Resets the scroll offset and makes sure the game canvas is the current display before the
	 * controller's work continues.
	 */
	public void tick(){
        // スクロール値をリセットする．
		this.resetScroll();
	    if (okCommand == null ? 
	        this.okLabel == null : 
	        okCommand.getLabel().equals(this.okLabel))
	    {
	        if (cancelCommand == null ? 
	            this.cancelLabel == null : 
	            cancelCommand.getLabel().equals(this.cancelLabel)){
	        }
	    }
	    
        //ゲーム画面をDisplayに設定する
		if (display.getCurrent() != canvas){
			showScreen(canvas);
		}
	}
	
	
	
	/**
	 * Starts from current and records each controller as current before asking it for its
	 * successor. Any throwable is printed and shown, and then marks the run as failed; exit is
	 * reached either way.
	 */
	public void run(){
		try{
			runState = 1;
			MainController c = current;

			do {
				c.tick();
				current = c;
				c = c.nextController();
			} while (runState != 0 && c != null);
			// Once the chain ends normally, current points back at mainController.
			current = mainController;
		}catch (Throwable e){
			e.printStackTrace();
			showMessage(e.toString());
			failed = true;
			showMessage("");
		}
		exit();
	}
	
	/**
	 * The result is chosen by command type, while the scroll offsets are set only when the command
	 * is the same instance as the static okCommand or cancelCommand, which the dialog commands
	 * built on the fly are not.
	 */
	public void commandAction(Command cmd, Displayable d){
		if (cmd.getCommandType() == Command.OK) {
			dialogResult = DIALOG_RESULT_OK;
		} else if (cmd.getCommandType() == Command.CANCEL) {
			dialogResult = DIALOG_RESULT_CANCEL;
		}
        if(cmd == okCommand){
            setScroll(-6, 0);
        }else if(cmd == cancelCommand){
            setScroll(-7, 0);
        }
	    // The result is written before this volatile flag, so the waiting thread reads the new
	    // result once it sees the flag.
	    dialogDismissed = true;
	}
	
	
	public MainController(){
	}
	
	
	public static Font getFont(){
		return font;
	}

	/**
	 * 現在のフォントを設定
	 * @param font_
	 */
	public static void setFont(Font font_){
		font = font_;
	}


	/**
	 * 外部ウェブサイトへの移動を試みる。
	 * @param url
	 * @param mes
	 * 
	 */
	public static void openUrl(String url, String mes){
		// With a message, the user is asked first and a cancel skips platformRequest; without one,
		// the URL is requested at once. In both cases failed is set and the app exits.
		if (mes != null)
			showConfirm(mes, true);
		try {
			if (mes == null || MainController.getDialogResult() != DIALOG_RESULT_CANCEL)
				midlet.platformRequest(url);
		} catch (Throwable t) {
		}
		failed = true;
		exit();
	}

	public static final int DIALOG_RESULT_OK = 1;
	public static final int DIALOG_RESULT_CANCEL = 2;

	/**
	 * Clearing runState stops run's loop. The extra message appears only when there was no failure
	 * and Authorize.getAuthMode() returns 1.
	 */
	public static void exit(){
		runState = 0;
		SoundPlayer.stop();
		if (!failed && Authorize.getAuthMode() == 1){
			showMessage("");
		}

		midlet.notifyDestroyed();
	}
	
	
	
  /**
   * Returns 0 instead of measuring when the font is null or the string is null or empty.
   */
  public static int measureWidth(Font f, String str){
    if(f==null){
      return 0;
    }
    if ((str == null) || (str.length() == 0)){
      return 0;
    }
    return f.stringWidth(str);
  }
  
  
  /**
   * Keeps empty fields: "a,,b" split on ',' gives {"a", "", "b"}, and "a," gives {"a", ""}. A null
   * or empty input returns null rather than an empty array.
   */
  public static final String[] splitString(final String str, final char character){
		if ((str == null) || (str.length() == 0))
			return null;
		final Vector vector = new Vector();
		int offset = 0;
		do {
			final int nextPos = str.indexOf(character, offset);
			if (nextPos == -1) {
				vector.addElement(str.substring(offset));
				offset = -1;
			}
			else {
				vector.addElement(str.substring(offset, nextPos));
				offset = nextPos + 1;
			}
		} while(offset != -1);
		final String[] result = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++)
			result[i] = (String)vector.elementAt(i);

		return result;
	}
  
  
  /**
   * Breaks are only considered at the listed punctuation, at a space, at any character at or above
   * U+0100 (so each such character can end a line), and at the last character. A word that would
   * push the line past maxWidth starts a new line, and a single word wider than maxWidth is kept
   * whole on its own line.
   */
  public static String[] wrapText(final String str, int maxWidth){
       if (str == null)
           return null;
       
        final StringBuffer word = new StringBuffer();
        final Vector lineStack = new Vector();
        int lastCharPos = str.length() - 1;
        int lineWidth = 0;
        int wordOffset = 0;      
        for (int pos = 0; pos <= lastCharPos; pos++) {
            final char ch = str.charAt(pos);
            
            if (((pos == lastCharPos) || (ch >= '\u0100') || (ch == '*')
                || (ch == '>') || (ch == '<') || (ch == ' ')
                || (ch == '-') || (ch == ',') || (ch == '.')
                || (ch == '@') || (ch == '?') || (ch == '!')
                || (ch == ':') || (ch == ';'))){
                
              // The breaking character belongs to the word, except for a space (added back
              // separately) and '*' (dropped).
              final String _word =
                  str.substring(wordOffset, pos + (((ch == '*') || (ch == ' '))? 0 : 1));  
            
                // Widths come from the static font, so wrapped lines fit only when they are drawn
                // in that same font.
                final int wordWidth = measureWidth(getFont(), _word);
                lineWidth += wordWidth;
              
              // If the first word alone is too wide, the empty buffer is pushed, giving an empty
              // first line.
              if(lineWidth > maxWidth){
                   //もし行がmaxWidth幅を超えるようなら新たな行とする
                lineWidth = wordWidth;
                lineStack.addElement(word.toString());
                word.setLength(0);
              }
              word.append(_word);
                
                if (ch == ' '){
                  lineWidth += getFont().charWidth(' ');
                    word.append(' ');
                }
              // '*' forces a line break and is not included in the output.
              if (ch == '*'){
                  lineWidth = 0;
                  lineStack.addElement(word.toString());
                  word.setLength(0);
                }
              wordOffset = pos + 1;
            }
        }
      // The last line is always added, so the result has at least one element, and an empty input
      // gives {""}.
      lineStack.addElement(word.toString());
        word.setLength(0);
        final String[] linesArray = new String[lineStack.size()];
        for (int i = 0, n = lineStack.size(); i < n; i++) {
            linesArray[i] = (String)lineStack.elementAt(i);
        }
        return linesArray;
    }
  
  
	/**
	 * 複数行の文字列を指定された幅で折り返す。
	 * @param lines
     * @param maxWidth
	 * @return 折り返した行の配列
     */
  public static String[] wrapLines(final String lines[], final int maxWidth){
    // Wraps each input line separately using the same rules as wrapText, except that '\n' also
    // forces a break and '<', '>' and '@' are not break points. A null array is returned
    // unchanged, and a null element throws.
    if (lines == null)		return lines;
    
     final StringBuffer word = new StringBuffer();
     final Vector lineStack = new Vector();
    
    
    for(int j = 0, jN = lines.length; j < jN; j++){
        // The line width restarts for each input line; the shared buffer is emptied at the end of
        // each one.
        int lineWidth = 0;
        final int lastCharPos = lines[j].length() - 1;
        int wordOffset = 0;
      
      for(int pos = 0; pos <= lastCharPos; pos++){
          final char ch = lines[j].charAt(pos);
          if((pos == lastCharPos) || (ch >= '\u0100') || (ch == '\n') ||
             (ch == '*')
             
             || (ch == ' ') || (ch == '-')
  
        || (ch == ',') || (ch == '.')
             || (ch == '?') || (ch == '!') || (ch == ':') || (ch == ';'))
          {
        
              final String _word =
                lines[j].substring(wordOffset, pos + ((ch == '\n') || (ch == ' ') || (ch == '*') ? 0 : 1));
              final int wordWidth = measureWidth(font, _word);
              lineWidth += wordWidth;
              if(lineWidth > maxWidth){
                   //もし行がwiPixel幅を超えるようなら新たな行とする
                lineWidth = wordWidth;
                lineStack.addElement(word.toString());
                word.setLength(0);
              }
              word.append(_word);
              
              if(ch == ' '){
                lineWidth += font.charWidth(' ');
                  word.append(' ');
              }
              if((ch == '\n') || (ch == '*')){
                   // 改行またはwrap markならば，新たな行とする
                lineWidth = 0;
                lineStack.addElement(word.toString());
                word.setLength(0);
              }
              wordOffset = pos + 1;
          }
      }//for pos
      
      // Every input line ends with a push, so a trailing '\n' or '*' adds an empty line; for
      // example "ab\n" gives {"ab", ""}.
      lineStack.addElement(word.toString());
      word.setLength(0);
      
    }//for j
  
    
    final String[] linesArray = new String[lineStack.size()];
    
    for(int i = 0, iN = lineStack.size(); i < iN; i++){
        linesArray[i] = (String)lineStack.elementAt(i);
    }

    return linesArray;
  }
    
	
}
