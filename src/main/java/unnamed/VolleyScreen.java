/*
 * Runs a two-on-two volleyball game screen on a 240 by 240 area. Each frame, update reads keys and
 * advances a state machine: resource loading, the title menu, scenes handled by VolleyGame, and
 * the match. It then applies any state change requested through setState at the end of the frame,
 * and paint draws whatever the current state is. Nearly all match data lives in static fields
 * shared by these methods: four PlayerState entries, the ball, scores, touch counters and the
 * camera. World positions become screen pixels by (position - camera) * 20 / 100, and images are
 * loaded into numbered slots on demand and freed in groups.
 */
package unnamed;

import au.Authorize;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// VolleyScreen — game screen: title menu, match logic, rendering, image loading
// and SoundPlayer playback.
public class VolleyScreen extends Screen implements Labels {
    /**
     * Sound tracks read in state 0. A track number minus 97 indexes this array, so track 97 is
     * entry 0. playTrack, startTrack and stopAllTracks index up to entry 11.
     */
    public static SoundPlayer[] tracks;
    /**
     * Last track number passed to playTrack or startTrack. replayTrack starts it again after
     * GameView reports a resume.
     */
    public static int currentTrack = 0;
    /**
     * Draws through the shifted coordinate system used by every paint call here.
     */
    public OffsetPainter painter = new OffsetPainter();
    /**
     * Image slots. 0 and 1 hold the left team's player images, 97 to 101 the other players'
     * images, and 88 to 96 the special-shot banners. The rest hold stage, title and HUD art loaded
     * by slot number. A null entry means the slot is not loaded.
     */
    public static Image[] images = new Image[103];
    public Graphics backGraphics;
    /**
     * Off-screen buffer whose Graphics is created in state 0. It and backGraphics are set to null
     * when a match round first starts.
     */
    public Image offscreenImage = Image.createImage(240, 240);
    public final boolean enabled;
    /**
     * Top-level state: 0 loads resources, 1 is the title, 2 hands keys and drawing to VolleyGame,
     * and 3 is the match.
     */
    public static int state = 0;
    /**
     * Requested state. update copies it into state only after the frame's handling, and paint
     * draws nothing while the two differ.
     */
    public static int nextState = 0;
    /**
     * State left on the last switch. It is used to skip reloading images when the match opens its
     * menu.
     */
    public static int previousState = 0;
    /**
     * Phase within the current state, where -1 means the state has not run its setup yet. In the
     * match, 1 waits for the serve, 2 and 3 run the serve, 0 is the rally, 4 the special-shot
     * banner and 5 the victory pose.
     */
    public static int subState = -1;
    /**
     * Set to 4 when player 0 fires a special. It is moved into subState only at the end of update,
     * so the rest of that frame still runs rally logic.
     */
    public static int pendingSubState = -1;
    public static String[] resourceNames;
    // four entries per team: image, palette, second image, second palette (-1 = no palette)
    public static final int[] teamImages = {0, -1, 1, -1, 221, -1, 1, -1, 222, -1, 232, -1, 223, 233, 232, -1, 223, -1, 230,
            -1, 228, 237, 230, -1, 224, -1, 229, -1, 228, 238, 229, -1, 225, -1, 230, 243, 223, 234, 230, 243, 226, -1,
            231, -1, 223, 235, 231, -1, 227, -1, 1, 241, 227, 236, 1, 241, 226, -1, 231, -1, 223, 235, 231, -1, 226, -1,
            231, -1, 223, 235, 231, -1, 228, 237, 1, 240, 223, 233, 1, 240, 223, 235, 229, 242, 228, -1, 229, 242, 223,
            234, 232, 244, 228, 237, 232, 244, 0, -1, 1, 239, 221, -1, 1, 239, 0, -1, 1, 240, 221, -1, 1, 240, 0, -1,
            229, 242, 221, -1, 229, 242, 0, -1, 232, -1, 221, -1, 232, -1, 0, -1, 230, -1, 221, -1, 230, -1, 0, -1, 232,
            244, 221, -1, 232, 244, 0, -1, 229, -1, 221, -1, 229, -1, 0, -1, 230, 243, 221, -1, 230, 243, 0, -1, 231,
            -1, 221, -1, 231, -1, 0, -1, 1, 241, 221, -1, 1, 241, 0, -1, 232, 245, 221, -1, 232, 245};
    /**
     * Array index of the track last started by playTrack, so repeated calls for the same looping
     * track do not restart it.
     */
    public static int lastTrack = -1;
    /**
     * Player sprite frames per facing. Each [facing][frame][part] holds eight values: an image
     * offset, a mirror flag, the x and y draw offsets, and the source region x, y, width and
     * height.
     */
    public static int[][][][] playerSprites = new int[2][][][];
    /**
     * Ball and effect sprite frames, with the same eight values per part as playerSprites, except
     * that the first value is an absolute image slot.
     */
    public static int[][][] effectSprites;
    /**
     * Frame names read from the sprite files. Each file overwrites the array, so only the last
     * file's names stay.
     */
    public static String[] spriteNames;
    /**
     * Forty animations read from resources 128 to 167. Each step holds five bytes: the first is a
     * sprite frame index, and the fourth divided by four gives how many updates the step lasts, at
     * least one.
     */
    public static int[][][] animations = new int[40][][];
    public KeyState input;
    /**
     * Counts update calls. It drives the title scroll and blink and triggers a garbage collection
     * every 81 frames.
     */
    public static int frameCounter = 0;
    public static int menuCursor = 0;
    /**
     * Handles the scenes of state 2, the save data and portraits, and is built with a reference
     * back to this screen.
     */
    public VolleyGame board;
    public Font font;
    /**
     * Camera position in world units. Players and the ball are drawn at (world - camera) * 20 /
     * 100 pixels, and updateBall keeps cameraX within -790 to 790.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Court players: 0 and 1 form the left team, with 0 driven by the keys, and 2 and 3 the right
     * team. A player's team is its index divided by 2.
     */
    public static PlayerState[] players = new PlayerState[4];
    /**
     * Lets player 0 walk to its target on its own. adjustPlayerTarget sets it, and any manual step
     * clears it.
     */
    public static boolean autoWalk = false;
    /**
     * Comment texts by table row and comment id, read from resfilecomment.bin. A '$' inside a text
     * marks a split point.
     */
    public static String[][] comments;
    /**
     * Six percentages per opponent team, indexed opponentTeam * 6. The rally code reads entries 0,
     * 1, 4 and 5 to choose how the right team handles a first touch.
     */
    public static final int[] aiThresholds = {55, 50, 25, 20, 20, 30, 55, 45, 25, 25, 20, 30, 60, 50, 20, 20, 20, 20, 80, 55, 20,
            25, 0, 20, 80, 60, 20, 20, 0, 10, 65, 60, 30, 20, 5, 10, 80, 65, 20, 20, 0, 15, 80, 70, 20, 15, 0, 15, 90,
            75, 10, 15, 0, 10, 90, 75, 10, 15, 0, 10, 95, 80, 5, 15, 0, 5};
    /**
     * Three percentages per special skill, indexed skill * 3. Entries 0 and 2 decide how a first
     * touch answers that skill.
     */
    public static final int[] counterThresholds = {30, 40, 30, 20, 40, 40, 30, 30, 40, 30, 30, 40, 30, 30, 40, 20, 45, 35, 20, 40, 40,
            10, 45, 45};
    /**
     * The ball reuses PlayerState. slot records which team won the last point (0 left, 1 right),
     * and touched marks that the ball is inside the net area.
     */
    public static PlayerState ball;
    /**
     * Touches of the current rally per team. A team touching resets the other team's count, and a
     * count of three blocks further touches; a serve sets the serving team's count to 3.
     */
    public static int[] touches = new int[2];
    /**
     * Court theme 0 to 6, which chooses the background image slots and the match track.
     */
    public static int stage = 2;
    /**
     * Row of teamImages used for players 0 and 1, set by startRound.
     */
    public static int teamIndex = 0;
    /**
     * Opponent team index. It selects the six-entry row of aiThresholds and the right HUD icon.
     */
    public static int opponentTeam = 0;
    /**
     * 0 plays one set to 15. Any other value plays sets to 10, and the match ends when a team has
     * won two.
     */
    public static int matchMode = 0;
    /**
     * Points needed to win a set, which also needs a lead of at least two.
     */
    public static int winScore = 15;
    /**
     * True from the serve until the receiving team touches the ball. Special shots, counter odds
     * and comments treat a served ball differently.
     */
    public static boolean serveInPlay = false;
    public static int[] scores = new int[2];
    /**
     * Frames left after the ball first lands. The first bounce sets 30, the point is scored while
     * it is 30, and when it counts down to 0 the next round or set begins.
     */
    public static int pointDelay = 0;
    public static int[] setsWon = new int[2];
    /**
     * Index of the serving player; server / 2 is its team.
     */
    public static int server = 0;
    /**
     * Frames left in the special-shot banner (subState 4), starting at 30.
     */
    public static int skillBannerTimer = 0;
    /**
     * Frames left in the victory pose, starting at 45.
     */
    public static int victoryTimer = 0;
    public static int scratch = 0;
    /**
     * Power each special skill 0 to 7 spends. Player power is capped at 64.
     */
    public static int[] skillCosts = {24, 36, 24, 24, 24, 36, 36, 48};
    /**
     * Kind of the last hit: 0 a receive or set, 1 a spike, 2 a power spike, 3 a special. It sets
     * how much power each team gains when the ball lands and how the ball moves afterwards.
     */
    public static int shotType = 0;
    public int tickCounter;
    public int originX;
    public long startTime;
    /**
     * Single effect animation drawn on the ball layer, where -1 means none. startEffect sets it
     * and drawEffect advances and draws it.
     */
    public static int effectAnim = -1;
    public static int effectFrame = 0;
    public static int effectTick = 0;
    public static int effectSprite = 0;
    public static int effectX = 0;
    public static int effectY = 0;
    /**
     * Read by loadStateImages in state 2, where value 7 keeps extra stage slots. Each switch into
     * state 2 made here clears it to -1.
     */
    public int pendingSelect;
    public static Random random;
    /**
     * Palette resource id last loaded into each image slot, so loadCachedImage can skip a reload
     * with the same palette.
     */
    public static int[] imageIds = new int[images.length];

    /**
     * Only the instance parts are set up here. The static match data, sounds and images come from
     * state 0 of update.
     */
    public VolleyScreen(BaseMidlet game) {
        super(game);
        enabled = false;
        input = getController();
        board = new VolleyGame(this);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        tickCounter = 0;
        originX = 0;
        startTime = 0L;
        pendingSelect = -1;
    }

    /**
     * Makes this screen the game's current scene.
     */
    public void enter() {
        super.game.setScene(this);
    }

    /**
     * Runs once per frame: resume handling, key mapping, the current state's logic, a repaint
     * request, then any requested state switch. Handlers call setState rather than writing state,
     * so a switch always happens at the end of update, after the repaint is requested.
     */
    public void update() {
        // While GameView reports a resume, frames are counted. After 16 of them the flag is
        // cleared and the current track restarted.
        if (GameView.resumed) {
            VolleyGame.interruptTicks++;
        }
        if (VolleyGame.interruptTicks > 15) {
            GameView.resumed = false;
            VolleyGame.interruptTicks = 0;
            replayTrack();
        }
        // pressed is a single key event used for actions, and held is a bit set of keys still down
        // used for walking. Both are mapped to this screen's codes.
        int pressed = input.nextKey();
        int held = input.getHeldKeys();
        int key = mapKeyCode(pressed);
        int keyBits = mapHeldKeys(held);
        if (super.game.isActive()) {
            super.game.pause();
        }
        switch (state) {
            case 0: {
                // loadResources fills resourceNames, which every later image load looks up by
                // index, so it must run before any image is created.
                loadResources();
                try {
                    tracks = ResourceLoader.readSounds("mid", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Player and ball objects are created once and reused for every match.
                for (int index = 0; index < 4; index++) {
                    players[index] = new PlayerState();
                    players[index].vx = 0;
                    players[index].vy = 0;
                }
                ball = new PlayerState();
                seedRandomNow();
                backGraphics = offscreenImage.getGraphics();
                backGraphics.setFont(font);
                board.loadOrInitSave();
                // Goes to the title with subState -1 so its setup runs on the next frame.
                setState(1, -1);
                break;
            }
            case 1:
                // First title frame: start track 97 and set the soft-key labels.
                if (subState == -1) {
                    subState = 0;
                    playTrack(97);
                    setSoftKeyLabels("\u7d50\u675f", "\u73a9\u66f4\u591a");
                } else if (subState == 0) {
                    // Key 16, mapped from 5, enters the VolleyGame scenes. Key 17 opens the exit
                    // box with its cursor on the second item, and key 18 opens a URL from
                    // Authorize and exits.
                    if (key == 16) {
                        setState(2, -1);
                        pendingSelect = -1;
                    } else if (key == 17) {
                        subState = 1;
                        menuCursor = 1;
                        setSoftKeyLabels("\u8fd4\u56de", null);
                    } else if (key == 18) {
                        MainController.openUrl(Authorize.getValue(4), null);
                        MainController.exit();
                        subState = -1;
                    }
                } else if (subState == 1) {
                    // Keys 12 and 15, mapped from 2 and 8, move the cursor; with two items, XOR
                    // with 1 toggles between 0 and 1. Confirming on 0 stops the game, and on 1
                    // returns to the title.
                    if (key == 12 || key == 15) {
                        menuCursor ^= 1;
                    } else if (key == 16) {
                        if (menuCursor == 0) {
                            super.game.stop();
                        } else {
                            subState = 0;
                            setSoftKeyLabels("\u7d50\u675f", "\u73a9\u66f4\u591a");
                        }
                    } else if (key == 17) {
                        subState = 0;
                        setSoftKeyLabels("\u7d50\u675f", "\u73a9\u66f4\u591a");
                    }
                }
                break;
            case 2: {
                // VolleyGame returns -1 for no change, otherwise a code. The remainder by 1000 is
                // the new subState, and when the code is 1000 or more the quotient is a new state.
                // For example, 3999 becomes state 3 with subState -1, since 999 stands for -1,
                // while 5 only sets subState 5.
                int result = board.handleKey(key, subState);
                if (result != -1) {
                    subState = result % 1000;
                    // values of 1000 and above also switch state (result / 1000)
                    if (result >= 1000) {
                        if (subState == 999) {
                            subState = -1;
                        }
                        setState(result / 1000, subState);
                    }
                }
                break;
            }
            case 3:
                handleInput(key, keyBits);
                break;
            default:
                break;
        }
        requestRepaint();
        // Applies a requested switch after the handlers: the previous state is recorded, the
        // cursor reset, images for the new state loaded, and queued key presses dropped.
        if (state != nextState) {
            previousState = state;
            state = nextState;
            menuCursor = 0;
            // Going from the match (3) to the in-match menu (state 2, subState 4) keeps the match
            // images loaded, so returning does not reload them.
            if (previousState != 3 || state != 2 || subState != 4) {
                loadStateImages();
            }
            input.reset();
        }
        // A special fired by player 0 during the rally is queued, and only now moves the match
        // into the banner phase.
        if (pendingSubState == 4) {
            subState = pendingSubState;
            pendingSubState = -1;
        }
        frameCounter++;
        if (frameCounter % 81 == 0) {
            runGc();
        }
    }

    /**
     * Clears the canvas, then draws the current state. Drawing may load or free image slots, and
     * drawEffect advances the effect animation, so paint is not free of side effects.
     */
    public void paint(Graphics graphics) {
        OffsetPainter.setColor(graphics, 0);
        painter.fillRect(graphics, 0, 0, getWidth(), getHeight());
        painter.setFont(graphics, font);
        // skip the frame while a state change is pending
        if (state != nextState) {
            return;
        }
        switch (state) {
            case 1:
                // Title: two copies of image 19 placed 240 apart scroll right by frameCounter %
                // 720 / 3, a value from 0 to 239. The strip therefore repeats every 720 frames
                // without a gap.
                if (subState >= 0) {
                    OffsetPainter.setColor(graphics, 1052927);
                    painter.fillRect(graphics, 0, 0, 240, 240);
                    loadImageSlot(19, 19, -1);
                    painter.drawImage(graphics, images[19], -240 + frameCounter % 720 / 3, 120, Graphics.TOP | Graphics.LEFT);
                    painter.drawImage(graphics, images[19], 0 + frameCounter % 720 / 3, 120, Graphics.TOP | Graphics.LEFT);
                    loadImageSlot(22, 22, -1);
                    painter.drawImage(graphics, images[22], 0, 120, Graphics.TOP | Graphics.LEFT);
                    painter.drawImage(graphics, images[22], 160, 120, Graphics.TOP | Graphics.LEFT);
                    loadImageSlot(34, 34, -1);
                    painter.drawImage(graphics, images[34], 16, 12, Graphics.TOP | Graphics.LEFT);
                    loadImageSlot(31, 31, -1);
                    // blinking prompt
                    if (frameCounter % 30 < 20 && subState == 0) {
                        // Visible for 20 of each 30 frames, and only in subState 0, not while the
                        // exit box is open.
                        painter.drawImageRegion(graphics, images[31], 84, 160, 0, 160, 72, 24, Graphics.TOP | Graphics.LEFT);
                    }
                    painter.drawImageRegion(graphics, images[31], 0, 224, 0, 224, 240, 16, Graphics.TOP | Graphics.LEFT);
                    if (subState == 1) {
                        // In the exit box the cursor sprite moves 20 pixels per item, matching the
                        // two text rows at y 110 and 130.
                        board.drawFrame(graphics, 45, 100, 150, 64);
                        // cursor
                        painter.drawImageRegion(graphics, images[31], 55, 110 + menuCursor * 20, 180, 52, 20, 16, Graphics.TOP | Graphics.LEFT);
                        OffsetPainter.setColorRgb(graphics, 57, 33, 148);
                        painter.drawText(graphics, "\u7d42\u6b62\u7a0b\u5f0f", 77, 110, Graphics.TOP | Graphics.LEFT);
                        painter.drawText(graphics, "\u53d6\u6d88", 77, 130, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 2:
                // VolleyGame draws its own scenes, and nothing is drawn while subState is still
                // -1.
                if (subState != -1) {
                    board.drawScene(graphics, subState);
                }
                break;
            case 3:
                // Players are drawn from 3 down to 0, so player 0 ends up on top. A marker floats
                // above players 0 and 1 at all times, and above the right-team receiver only while
                // its team has touches left.
                if (subState >= 0) {
                    drawStage(graphics);
                    // draw characters with their markers
                    for (int i = 3; i >= 0; i--) {
                        if (i == 0) {
                            painter.drawImageRegion(graphics, images[32], (players[i].x - cameraX) * 20 / 100 - 20,
                                    (players[i].y - cameraY) * 20 / 100 - 80, 104, 40, 24, 20, Graphics.TOP | Graphics.LEFT);
                        }
                        if (i == 1) {
                            painter.drawImageRegion(graphics, images[32], (players[i].x - cameraX) * 20 / 100 - 20,
                                    (players[i].y - cameraY) * 20 / 100 - 80, 128, 40, 24, 20, Graphics.TOP | Graphics.LEFT);
                        }
                        if (i >= 2 && getReceiver() == i && touches[1] < 3) {
                            painter.drawImageRegion(graphics, images[32], (players[i].x - cameraX) * 20 / 100 - 20,
                                    (players[i].y - cameraY) * 20 / 100 - 80, 152, 40, 24, 20, Graphics.TOP | Graphics.LEFT);
                        }
                        drawPlayerFrame(graphics, i, players[i].frame, players[i].facing, players[i].x, players[i].y);
                    }
                    // The ball is hidden while the server holds it: in idle pose 128 during the
                    // serve wait, in pose 150, and in pose 136 before its fourth frame.
                    if ((subState != 1 || getPlayerAnim(server) != 128) && getPlayerAnim(server) != 150
                            && (getPlayerAnim(server) != 136 || players[server].animFrame >= 3)) {
                        drawBall(graphics);
                    }
                    // net graphic
                    int netImage = 13;
                    // Net image slot by stage, 13 unless the stage uses 14 or 15. It is drawn over
                    // the players and the ball, at the screen position of world x 560.
                    switch (stage) {
                        case 0:
                            netImage = 15;
                            break;
                        case 1:
                            netImage = 14;
                            break;
                        case 3:
                            netImage = 14;
                            break;
                        case 5:
                            netImage = 14;
                            break;
                        case 6:
                            netImage = 15;
                            break;
                        default:
                            break;
                    }
                    painter.drawImageRegion(graphics, images[netImage], 112 - cameraX * 20 / 100, 48, 0, 0, 8, 107, Graphics.TOP | Graphics.LEFT);
                    // Serve-wait banners. At 0 to 0 one of three images is shown by sets played. A
                    // team leading at winScore - 1 or more gets one image in mode 0 or when it
                    // already has a set, and another otherwise. A tie at winScore - 1 or more has
                    // its own image.
                    if (subState == 1) {
                        if (scores[0] == 0 && scores[1] == 0) {
                            if (setsWon[0] + setsWon[1] == 0) {
                                painter.drawImageRegion(graphics, images[32], 120, 60, 0, 80, 80, 24, Graphics.TOP | Graphics.HCENTER);
                            } else if (setsWon[0] + setsWon[1] == 1) {
                                painter.drawImageRegion(graphics, images[32], 120, 60, 80, 80, 80, 24, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                painter.drawImageRegion(graphics, images[32], 120, 60, 0, 104, 80, 24, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else if (scores[0] >= winScore - 1 && scores[0] > scores[1]
                                || scores[1] >= winScore - 1 && scores[0] < scores[1]) {
                            if (matchMode == 0) {
                                painter.drawImageRegion(graphics, images[32], 120, 60, 80, 104, 160, 24, Graphics.TOP | Graphics.HCENTER);
                            } else if (setsWon[0] == 1 && scores[0] > scores[1] || setsWon[1] == 1 && scores[0] < scores[1]) {
                                painter.drawImageRegion(graphics, images[32], 120, 60, 80, 104, 160, 24, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                painter.drawImageRegion(graphics, images[32], 120, 60, 0, 152, 152, 24, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else if (scores[0] >= winScore - 1 && scores[0] == scores[1]) {
                            painter.drawImageRegion(graphics, images[32], 120, 60, 0, 128, 144, 24, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    // The banner slides in. While skillBannerTimer is 22 or more the offset is 1
                    // shifted left by timer - 22, so 30 gives 256 pixels, 25 gives 8, and below 22
                    // it rests 1 pixel off. Player 0's banner moves in from the right toward x 7,
                    // player 2's from the left toward x 73.
                    if (subState == 4) {
                        // special shot banner
                        loadImageSlot(95, 95, -1);
                        painter.drawImage(graphics, images[95], 0, 40, Graphics.TOP | Graphics.LEFT);
                        if (players[0].skillTimer != 0) {
                            int bannerX = 7;
                            int offset = 1;
                            if (skillBannerTimer - 22 >= 0) {
                                offset <<= skillBannerTimer - 22;
                            }
                            int drawX = bannerX + offset;
                            loadImageSlot(88, 88, -1);
                            painter.drawImage(graphics, images[88], drawX, 40, Graphics.TOP | Graphics.LEFT);
                        } else if (players[2].skillTimer != 0) {
                            int bannerX = 73;
                            int offset = 1;
                            if (skillBannerTimer - 22 >= 0) {
                                offset <<= skillBannerTimer - 22;
                            }
                            int drawX = bannerX - offset;
                            // Opponent skills 2 to 7 use banner slots 89 to 94. Skills 0 and 1
                            // share the two-image banner in slots 93 and 96.
                            if (players[2].skill != 0 && players[2].skill != 1) {
                                loadImageSlot(88 + players[2].skill - 1, 88 + players[2].skill - 1, -1);
                                painter.drawImage(graphics, images[88 + players[2].skill - 1], drawX, 40, Graphics.TOP | Graphics.LEFT);
                            } else {
                                loadImageSlot(93, 93, -1);
                                loadImageSlot(96, 96, -1);
                                painter.drawImage(graphics, images[93], drawX, 40, Graphics.TOP | Graphics.LEFT);
                                painter.drawImage(graphics, images[96], drawX, 40, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (skillBannerTimer == 0) {
                        }
                    }
                    if (subState == 5) {
                        // Victory pose: the banner region depends on which team won the set with
                        // the two-point lead.
                        if (scores[0] >= winScore && scores[0] > scores[1] + 1) {
                            painter.drawImageRegion(graphics, images[32], 120, 40, 0, 0, 96, 40, Graphics.TOP | Graphics.HCENTER);
                        } else if (scores[1] >= winScore && scores[1] > scores[0] + 1) {
                            painter.drawImageRegion(graphics, images[32], 120, 40, 96, 0, 128, 40, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Blacks out everything below the 240-pixel game area and the band above it given by
        // GameView.offsetY.
        OffsetPainter.setColor(graphics, 0);
        painter.fillRect(graphics, 0, 240, 240, getHeight() - 240);
        graphics.setColor(0);
        graphics.fillRect(0, -GameView.offsetY, 240, GameView.offsetY);
    }

    /**
     * Draws the court background, HUD and dialog for the match. Each layer's slot is chosen by
     * stage, and loadImageSlot frees the other slots of the same group, so only one theme's art is
     * kept.
     */
    public void drawStage(Graphics graphics) {
        int far = 19;
        int middle = 4;
        int near = 22;
        int side = 7;
        int postBack = 13;
        int postFront = 16;
        switch (stage) {
            case 0:
                far = 21;
                middle = 6;
                near = 26;
                side = 9;
                postBack = 15;
                postFront = 18;
                break;
            case 1:
                far = 20;
                middle = 5;
                near = 25;
                side = 8;
                postBack = 14;
                postFront = 17;
                break;
            case 2:
                far = 19;
                middle = 4;
                near = 22;
                side = 7;
                postBack = 13;
                postFront = 16;
                break;
            case 3:
                far = 20;
                middle = 5;
                near = 23;
                side = 8;
                postBack = 14;
                postFront = 17;
                break;
            case 4:
                far = 19;
                middle = 4;
                near = 27;
                side = 7;
                postBack = 13;
                postFront = 16;
                break;
            case 5:
                far = 20;
                middle = 5;
                near = 28;
                side = 8;
                postBack = 14;
                postFront = 17;
                break;
            case 6:
                far = 21;
                middle = 6;
                near = 29;
                side = 9;
                postBack = 15;
                postFront = 18;
                break;
            default:
                break;
        }
        // far layer scrolls at half speed
        for (int idx = 0; idx < 3; idx++) {
            loadImageSlot(far, far, -1);
            painter.drawImage(graphics, images[far], -240 + idx * 240 - cameraX * 20 / 100 / 2, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The middle and near layers scroll with the camera at full rate. 8 tiles of 80 pixels and
        // 5 of 160 still cover the view at cameraX ±790, which shifts them 158 pixels.
        for (int idx = 0; idx < 8; idx++) {
            loadImageSlot(middle, middle, -1);
            painter.drawImage(graphics, images[middle], -200 + idx * 80 - cameraX * 20 / 100, 104, Graphics.TOP | Graphics.LEFT);
        }
        for (int idx = 0; idx < 5; idx++) {
            loadImageSlot(near, near, -1);
            painter.drawImage(graphics, images[near], -280 + idx * 160 - cameraX * 20 / 100, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The side pieces come from slots side and side + 3, one per end of the court, drawn 232
        // pixels apart.
        for (int idx = 0; idx < 2; idx++) {
            loadImageSlot(side + idx * 3, side + idx * 3, -1);
            painter.drawImage(graphics, images[side + idx * 3], -112 + idx * 232 - cameraX * 20 / 100, 112, Graphics.TOP | Graphics.LEFT);
        }
        // net posts
        loadImageSlot(postBack, postBack, -1);
        loadImageSlot(postFront, postFront, -1);
        painter.drawImage(graphics, images[postBack], 112 - cameraX * 20 / 100, 48, Graphics.TOP | Graphics.LEFT);
        painter.drawImage(graphics, images[postFront], 120 - cameraX * 20 / 100, 48, Graphics.TOP | Graphics.LEFT);
        // HUD: team labels and won sets
        painter.drawImageRegion(graphics, images[31], 4, 161, 0, 24, 74, 24, Graphics.TOP | Graphics.LEFT);
        drawPlayerIcon(graphics, 11, 6, 154);
        if (setsWon[0] > 0) {
            painter.drawImageRegion(graphics, images[31], 48, 163, 152, 24, 12, 12, Graphics.TOP | Graphics.LEFT);
            if (setsWon[0] > 1) {
                painter.drawImageRegion(graphics, images[31], 62, 163, 152, 24, 12, 12, Graphics.TOP | Graphics.LEFT);
            }
        }
        painter.drawImageRegion(graphics, images[31], 164, 161, 76, 24, 74, 24, Graphics.TOP | Graphics.LEFT);
        drawPlayerIcon(graphics, opponentTeam, 199, 154);
        if (setsWon[1] > 0) {
            painter.drawImageRegion(graphics, images[31], 166, 163, 152, 24, 12, 12, Graphics.TOP | Graphics.LEFT);
            if (setsWon[1] > 1) {
                painter.drawImageRegion(graphics, images[31], 180, 163, 152, 24, 12, 12, Graphics.TOP | Graphics.LEFT);
            }
        }
        // power bars
        OffsetPainter.setColor(graphics, 16715792);
        if (players[0].skill != -1 && players[0].power <= skillCosts[players[0].skill] - 1) {
            OffsetPainter.setColor(graphics, 15728384);
            if (players[0].power >= 11) {
                OffsetPainter.setColor(graphics, 16221192);
            }
        }
        painter.fillRect(graphics, 72 - players[0].power, 176, players[0].power, 3);
        OffsetPainter.setColor(graphics, 16715792);
        if (players[2].skill != -1 && players[2].power <= skillCosts[players[2].skill] - 1) {
            OffsetPainter.setColor(graphics, 15728384);
            if (players[2].power >= 11) {
                OffsetPainter.setColor(graphics, 16221192);
            }
        }
        if (players[2].skill == -1) {
            OffsetPainter.setColor(graphics, 15728384);
            if (players[2].power >= 11) {
                OffsetPainter.setColor(graphics, 16221192);
            }
        }
        painter.fillRect(graphics, 168, 176, players[2].power, 3);
        // score
        painter.drawImageRegion(graphics, images[31], 80, 160, scores[0] / 10 % 10 * 16, 0, 16, 24, Graphics.TOP | Graphics.LEFT);
        painter.drawImageRegion(graphics, images[31], 96, 160, scores[0] % 10 * 16, 0, 16, 24, Graphics.TOP | Graphics.LEFT);
        painter.drawImageRegion(graphics, images[31], 112, 160, 160, 0, 16, 24, Graphics.TOP | Graphics.LEFT);
        painter.drawImageRegion(graphics, images[31], 128, 160, scores[1] / 10 % 10 * 16, 0, 16, 24, Graphics.TOP | Graphics.LEFT);
        painter.drawImageRegion(graphics, images[31], 144, 160, scores[1] % 10 * 16, 0, 16, 24, Graphics.TOP | Graphics.LEFT);
        painter.drawImage(graphics, images[30], 0, 184, Graphics.TOP | Graphics.LEFT);
        // Dialog: choose a speaker, map its character to a comment table row and a portrait mood,
        // then show the comment.
        String[] text = {"", ""};
        int speaker = 0;
        int mood = 0;
        // pick the player whose comment is shown
        for (int idx = 0; idx < 4; idx++) {
            if (players[idx].touched) {
                speaker = idx;
                break;
            }
        }
        // An attacking special overrides the last toucher, with player 0 checked before player 2.
        if (players[0].attacking) {
            speaker = 0;
        } else if (players[2].attacking) {
            speaker = 2;
        }
        // While a point is pending, the speaker comes from the team other than the current server.
        // The default is 0 or 2, and the partner is chosen by touch count and who touched; player
        // 0 speaks while the serve is still in play.
        if (pointDelay != 0) {
            if (server > 1) {
                speaker = 0;
                if (touches[0] != 0) {
                    if (touches[0] == 1) {
                        if (players[0].touched) {
                            speaker = 1;
                        }
                    } else if (touches[0] == 2) {
                        if (players[0].touched && shotType == 0) {
                            speaker = 1;
                        }
                    } else if (touches[0] == 3 && players[1].touched) {
                        speaker = 1;
                    }
                }
                if (serveInPlay) {
                    speaker = 0;
                }
            } else {
                speaker = 2;
                if (touches[1] != 0) {
                    if (touches[1] == 1) {
                        if (players[2].touched && players[3].airborne == 1) {
                            speaker = 3;
                        } else if (players[3].touched) {
                            speaker = 3;
                        }
                    } else if (touches[1] == 2) {
                        if (players[2].touched) {
                            speaker = 3;
                        }
                    } else if (touches[1] == 3 && players[3].touched) {
                        speaker = 3;
                    }
                }
            }
        }
        // map the character to its comment table
        int face = players[speaker].character;
        if (face != 3 && face != 5 && face != 7 && face != 15 && face < 17) {
            if (face == 4) {
                face = 3;
            } else if (face == 6) {
                face = 4;
            } else if (face == 8) {
                face = 5;
            } else if (face == 9) {
                face = 6;
            } else if (face == 10) {
                face = 7;
            } else if (face == 11) {
                face = 8;
            } else if (face == 12) {
                face = 9;
            } else if (face == 13) {
                face = 10;
            } else if (face == 14 || face == 16) {
                face = 11;
            }
        } else {
            face = 12;
        }
        // mood is the second argument to drawPortrait for the speaker's portrait. Each row picks it
        // from the comment id; the default is 0, except row 10, which defaults to 1.
        if (face == 0) {
            switch (players[speaker].commentId) {
                case 5:
                case 6:
                case 9:
                case 12:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    mood = 2;
                    break;
                case 7:
                case 14:
                    mood = 3;
                    break;
                default:
                    break;
            }
        } else if (face == 1) {
            switch (players[speaker].commentId) {
                case 7:
                case 14:
                case 15:
                    mood = 3;
                    break;
                default:
                    break;
            }
        } else if (face == 2) {
            switch (players[speaker].commentId) {
                case 7:
                case 14:
                case 15:
                    mood = 3;
                    break;
                case 8:
                case 13:
                    mood = 1;
                    break;
                default:
                    break;
            }
        } else if (face == 3) {
            switch (players[speaker].commentId) {
                case 7:
                case 14:
                case 15:
                    mood = 3;
                    break;
                case 8:
                case 10:
                case 11:
                    mood = 1;
                    break;
                default:
                    break;
            }
        } else if (face == 4) {
            switch (players[speaker].commentId) {
                case 7:
                case 14:
                case 15:
                    mood = 3;
                    break;
                case 8:
                    mood = 1;
                    break;
                default:
                    break;
            }
        } else if (face == 5) {
            switch (players[speaker].commentId) {
                case 5:
                case 7:
                case 9:
                case 12:
                case 14:
                case 15:
                    mood = 2;
                    break;
                case 6:
                case 11:
                case 13:
                case 16:
                case 17:
                    mood = 1;
                    break;
                default:
                    break;
            }
        } else if (face == 7) {
            switch (players[speaker].commentId) {
                case 9:
                case 10:
                case 16:
                    mood = 1;
                    break;
                case 14:
                case 17:
                    mood = 2;
                    break;
                default:
                    break;
            }
        } else if (face == 9) {
            switch (players[speaker].commentId) {
                case 4:
                case 11:
                    mood = 1;
                    break;
                case 7:
                case 14:
                case 15:
                    mood = 3;
                    break;
                default:
                    break;
            }
        } else if (face == 10) {
            switch (players[speaker].commentId) {
                case 7:
                case 14:
                case 15:
                    mood = 3;
                    break;
                default:
                    mood = 1;
                    break;
            }
        } else if (face == 11) {
            switch (players[speaker].commentId) {
                case 9:
                case 10:
                case 16:
                case 17:
                    mood = 1;
                    break;
                case 14:
                    mood = 2;
                    break;
                default:
                    break;
            }
        }
        // '$' splits a comment into two parts
        int split = comments[face][players[speaker].commentId].indexOf('$');
        // Without '$' the whole text is the first part. The two parts are joined again before
        // wrapping, so the split only drops the '$' itself.
        if (split == -1) {
            text[0] = comments[face][players[speaker].commentId];
        } else {
            text[0] = comments[face][players[speaker].commentId].substring(0, split);
            text[1] = comments[face][players[speaker].commentId].substring(split + 1);
        }
        // dialog
        if (subState != 5) {
            board.drawPortrait(graphics, players[speaker].character, mood, 0, 184, 56, 56);
            if (players[speaker].commentId != 0) {
                OffsetPainter.setColor(graphics, 3744146);
                String[] lines = MainController.wrapText(new StringBuffer().append(text[0]).append(text[1]).toString(), 150);
                for (int idx = 0; idx < lines.length; idx++) {
                    painter.drawText(graphics, lines[idx], 64, 192 + idx * 20, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (scores[0] > scores[1]) {
            board.drawPortrait(graphics, 0, 1, 0, 184, 56, 56);
            OffsetPainter.setColor(graphics, 3744146);
            painter.drawText(graphics, "\u505a\u5f97\u597d!", 64, 192, Graphics.TOP | Graphics.LEFT);
        } else {
            board.drawPortrait(graphics, 0, 3, 0, 184, 56, 56);
            OffsetPainter.setColor(graphics, 3744146);
            painter.drawText(graphics, "\u771f\u5931\u671b\u5440...", 64, 192, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a 36 by 20 team icon cut from image 31 at (x, y). Teams 0 and 9 share a cell, and a
     * team outside 0 to 11 draws nothing.
     */
    public void drawPlayerIcon(Graphics graphics, int team, int x, int y) {
        switch (team) {
            case 0:
                painter.drawImageRegion(graphics, images[31], x, y, 180, 68, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                painter.drawImageRegion(graphics, images[31], x, y, 36, 48, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                painter.drawImageRegion(graphics, images[31], x, y, 72, 48, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                painter.drawImageRegion(graphics, images[31], x, y, 108, 48, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                painter.drawImageRegion(graphics, images[31], x, y, 144, 48, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                painter.drawImageRegion(graphics, images[31], x, y, 0, 68, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                painter.drawImageRegion(graphics, images[31], x, y, 36, 68, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            case 7:
                painter.drawImageRegion(graphics, images[31], x, y, 72, 68, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            case 8:
                painter.drawImageRegion(graphics, images[31], x, y, 108, 68, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            case 9:
                painter.drawImageRegion(graphics, images[31], x, y, 180, 68, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            case 10:
                painter.drawImageRegion(graphics, images[31], x, y, 144, 68, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            case 11:
                painter.drawImageRegion(graphics, images[31], x, y, 0, 48, 36, 20, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Runs one frame of the match. It starts the stage track, handles the menu key and advances
     * the phase in subState, then scores points, sets player comments and moves players. Most
     * branches change shared fields that later phases, getReceiver and paint read later in the
     * frame or on the next one.
     */
    public void handleInput(int key, int keyBits) {
        // Track 103 for stages 0 to 3, 104 for 4 and 5, and 102 for 6. playTrack does not restart
        // it while it is already the last track started.
        int track = 0;
        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 3:
                track = 103;
                break;
            case 4:
            case 5:
                track = 104;
                break;
            case 6:
                track = 102;
                break;
            default:
                break;
        }
        if (subState != 5) {
            playTrack(track);
        }
        // open the in-match menu
        if (key == 18) {
            // The match phase is saved in VolleyGame so the menu can return here. update then
            // skips loadStateImages for this switch, keeping the match art.
            VolleyGame.returnCanvasState = state;
            VolleyGame.returnState = subState;
            setState(2, 4);
            pendingSelect = -1;
            board.setSoftKeys(0, 6);
            board.pushSoftKeys();
            board.setSoftKeys(1, 0);
            board.playCue(track);
            players[0].hitRequested = false;
        } else {
            // Round setup on entry: place the players and ball, move the server to its spot and
            // wait for the serve. The off-screen buffer and its Graphics are released here.
            if (subState == -1) {
                resetRound();
                resetPlayerPosition(server);
                subState = 1;
                setSoftKeyLabels(null, "\u7cfb\u7d71");
                offscreenImage = null;
                backGraphics = null;
            } else if (subState == 1) {
                serveInPlay = true;
                if (scores[0] == 0 && scores[1] == 0) {
                    if (key == 16) {
                        subState = 2;
                        setPlayerAnim(server, 150);
                    }
                } else if (scores[0] >= winScore - 1 && scores[0] > scores[1] || scores[1] >= winScore - 1 && scores[0] < scores[1]) {
                    if (key == 16) {
                        subState = 2;
                        setPlayerAnim(server, 150);
                    }
                } else if (scores[0] >= winScore - 1 && scores[0] == scores[1]) {
                    if (key == 16) {
                        subState = 2;
                        setPlayerAnim(server, 150);
                    }
                } else {
                    subState = 2;
                    setPlayerAnim(server, 150);
                }
            } else if (subState == 2) {
                // The toss: key 16 throws the ball up at vy -1000 once the server is in pose 150,
                // and the server switches to pose 136.
                if (key == 16 && getPlayerAnim(server) == 150) {
                    subState = 3;
                    ball.vy = -1000;
                    setPlayerAnim(server, 136);
                }
            } else if (subState == 3) {
                // serve
                updateBall();
                // A standing serve (137) fires on key 16 for player 0, or for another server once
                // the tossed ball falls faster than 650. Either way the server must be in pose 136
                // past its third frame.
                if ((key == 16 && server == 0 || server != 0 && ball.vy > 650) && getPlayerAnim(server) == 136
                        && players[server].animFrame > 3) {
                    setPlayerAnim(server, 137);
                }
                // A jump serve: with the server in the air in pose 148 and the ball less than 250
                // units below the camera top, key 16 switches to spike pose 131. Other servers
                // need the ball falling faster than 350 instead of the key.
                if ((key == 16 && server == 0 || server != 0 && ball.vy > 350) && players[server].airborne == 1
                        && getPlayerAnim(server) == 148 && ball.y - cameraY < 250) {
                    setPlayerAnim(server, 131);
                    startEffect(19, ball.x, ball.y);
                }
                // On the ground, player 0 jumps with key 12, and player 2 jumps by itself once the
                // ball's upward speed drops below 500.
                if (players[server].airborne == 0) {
                    if (server == 0) {
                        if (key == 12) {
                            setPlayerAnim(server, 151);
                        }
                    } else if (server == 2 && ball.vy > -500) {
                        setPlayerAnim(server, 151);
                    }
                }
                // The ball leaves only on the first frame of a hit pose, pointing away from the
                // server's side. A standing serve sends it at 850 with vy -950, a spike at 2000
                // with vy 200. Either hit starts the rally (subState 0), and any contact marks the
                // server as attacking and spiked.
                if (overlapsBall(server)) {
                    if (getPlayerAnim(server) == 137 && players[server].animFrame == 1) {
                        if (players[server].side == 0) {
                            ball.vx = 850;
                        } else {
                            ball.vx = -850;
                        }
                        ball.vy = -950;
                        subState = 0;
                        players[server].touched = true;
                    } else if (getPlayerAnim(server) == 131 && players[server].animFrame == 1) {
                        if (players[server].side == 0) {
                            ball.vx = 2000;
                        } else {
                            ball.vx = -2000;
                        }
                        ball.vy = 200;
                        subState = 0;
                        players[server].touched = true;
                    }
                    players[server].attacking = true;
                    players[server].spiked = true;
                }
                // Once the rally starts, the receiver is aimed at the predicted landing point. The
                // serving team's touch count is set to 3 so it cannot touch again before the other
                // side does.
                if (subState == 0) {
                    ball.targetX = predictLanding(ball.x, ball.y, ball.vx, ball.vy);
                    players[getReceiver()].targetX = ball.targetX;
                    adjustPlayerTarget(getReceiver());
                    if (server < 2) {
                        touches[0] = 3;
                    } else {
                        touches[1] = 3;
                    }
                }
            } else if (subState == 0) {
                // rally
                applyShot(0, players[0].skill);
                applyShot(2, players[2].skill);
                updateBall();
                // Player control and the computer players run only while no point is pending.
                if (pointDelay == 0) {
                    if (players[0].airborne == 0 && getPlayerAnim(0) != 142) {
                        // Held-key bits come from mapHeldKeys: 0x2000 walks left and 0x4000 walks
                        // right. Only rightward movement is clamped, at x 480. Any manual step
                        // turns autoWalk off until the next landing prediction turns it back on.
                        if ((keyBits & 0x2000) != 0) {
                            players[0].facing = 0;
                            setPlayerAnim(0, 129);
                            players[0].x -= players[0].speed;
                            autoWalk = false;
                        } else if ((keyBits & 0x4000) != 0) {
                            players[0].facing = 1;
                            setPlayerAnim(0, 129);
                            if (players[0].x < 480) {
                                players[0].x += players[0].speed;
                            }
                            autoWalk = false;
                        }
                    }
                    // Key 12 starts a jump from the ground, faces player 0 toward the net and
                    // cancels any queued hit.
                    if (key == 12 && players[0].airborne == 0 && getPlayerAnim(0) != 142) {
                        setPlayerAnim(0, 151);
                        players[0].facing = 1;
                        players[0].hitRequested = false;
                    }
                    // Key 16 queues a hit while the team has touches left and the ball is
                    // predicted to land left of 590. The hit happens when player 0 next overlaps
                    // the ball.
                    if (key == 16 && touches[0] < 3 && getPlayerAnim(0) != 142 && touches[0] < 3 && ball.targetX < 590) {
                        players[0].hitRequested = true;
                    }
                    // Poses 141 and 132 drop a queued hit.
                    if ((getPlayerAnim(0) == 141 || getPlayerAnim(0) == 132) && players[0].hitRequested) {
                        players[0].hitRequested = false;
                    }
                    // spike from a jump, special shot when enough power
                    if ((key == 15 || key == 10) && !serveInPlay && touches[0] < 3 && !players[2].attacking && !players[0].touched
                            && overlapsBall(0) && getPlayerAnim(0) == 148 && ball.y + 90 < 380) {
                        // A special needs the skill's cost. It spends the cost, gains 2 back,
                        // starts the 30-frame skill timer read by applyShot, counts a touch and
                        // queues the banner. Without enough power for the skill but with 12 or
                        // more, a power spike spends 12 and sets shotType 2.
                        if (players[0].skill != -1 && players[0].power >= skillCosts[players[0].skill]) {
                            skillBannerTimer = 30;
                            pendingSubState = 4;
                            players[0].power -= skillCosts[players[0].skill];
                            players[0].skillTimer = 30;
                            players[0].attacking = true;
                            shotType = 3;
                            touches[0]++;
                            touches[1] = 0;
                            players[0].power += 2;
                            players[0].touched = true;
                            for (int idx = 1; idx < 4; idx++) {
                                players[idx].touched = false;
                            }
                            players[0].hitRequested = false;
                            setPlayerAnim(0, 131);
                        } else if (players[0].power >= 12) {
                            players[0].hitRequested = true;
                            players[0].power -= 12;
                            setPlayerAnim(0, 131);
                            shotType = 2;
                            startEffect(19, ball.x, ball.y);
                        }
                    }
                    // Pose 149, the jump taken when the ball is across the net, counts a touch and
                    // gains one power when it meets the ball. Against an opponent's special it
                    // also knocks player 0 back with vx -3000.
                    if (!players[0].touched && overlapsBall(0) && getPlayerAnim(0) == 149) {
                        touches[0]++;
                        touches[1] = 0;
                        players[0].power++;
                        if (players[0].power > 64) {
                            players[0].power = 64;
                        }
                        for (int idx = 1; idx < 4; idx++) {
                            players[idx].touched = false;
                        }
                        if (players[2].attacking) {
                            setPlayerAnim(0, 141);
                            players[0].vx = -3000;
                        } else {
                            setPlayerAnim(0, 132);
                        }
                        players[0].facing = 1;
                        shotType = 0;
                    }
                    // In pose 132, contact reverses the ball's horizontal speed and then returns
                    // from handleInput, so the other players, scoring and comments skip this
                    // frame.
                    if (!players[0].touched && getPlayerAnim(0) == 132 && overlapsBall(0)) {
                        touches[0]++;
                        touches[1] = 0;
                        players[0].power++;
                        if (players[0].power > 64) {
                            players[0].power = 64;
                        }
                        ball.vx *= -1;
                        players[0].touched = true;
                        for (int idx = 1; idx < 4; idx++) {
                            players[idx].touched = false;
                        }
                        ball.targetX = predictLanding(ball.x, ball.y, ball.vx, ball.vy);
                        players[getReceiver()].targetX = ball.targetX;
                        adjustPlayerTarget(getReceiver());
                        players[0].hitRequested = false;
                        return;
                    }
                    // A queued hit on the ground gives a ball lower than y 450 a low receive (140
                    // against an opponent's special), and a higher ball set pose 139 with an
                    // effect. The touch count then picks the aim.
                    if (players[0].hitRequested && !players[0].touched && overlapsBall(0)) {
                        touches[0]++;
                        touches[1] = 0;
                        players[0].power++;
                        if (players[0].power > 64) {
                            players[0].power = 64;
                        }
                        for (int idx = 1; idx < 4; idx++) {
                            players[idx].touched = false;
                        }
                        players[0].touched = true;
                        int targetShift = 0;
                        if (players[0].airborne == 0) {
                            if (ball.y > 450) {
                                if (players[2].attacking && !serveInPlay) {
                                    setPlayerAnim(0, 140);
                                } else {
                                    setPlayerAnim(0, 134);
                                }
                                players[0].facing = 1;
                                shotType = 0;
                            } else {
                                startEffect(29, ball.x, ball.y);
                                setPlayerAnim(0, 139);
                                players[0].facing = 0;
                                shotType = 0;
                            }
                            // Vertical speed -1000, with horizontal speed half the distance to the
                            // aim: from x -212 on a first touch, (322 + 212) / 2 gives 267, toward
                            // the partner at 322. A second touch is sent across only from behind x
                            // 55; otherwise it is lifted with vx -50 and the receiver's spot moved
                            // 25 left. A third touch always aims at 1300.
                            ball.vy = -1000;
                            if (touches[0] == 1) {
                                ball.vx = (322 - players[0].x) / 2;
                                players[1].targetX = 322;
                            } else if (touches[0] == 2) {
                                if (ball.x < 55) {
                                    ball.vx = (1300 - players[0].x) / 2;
                                } else {
                                    ball.vx = -50;
                                    targetShift = -25;
                                }
                            } else if (touches[0] == 3) {
                                ball.vx = (1300 - players[0].x) / 2;
                            }
                        } else if (getPlayerAnim(0) == 148 && ball.y + 90 < 380) {
                            setPlayerAnim(0, 131);
                            startEffect(19, ball.x, ball.y);
                            players[0].facing = 1;
                            shotType = 1;
                        }
                        // Any hit except poses 132 and 141 ends the opponent's special. The
                        // opponents' spiked flags are always cleared, so getReceiver treats the
                        // next ball normally.
                        if (getPlayerAnim(0) != 132 && getPlayerAnim(0) != 141) {
                            players[2].attacking = false;
                        }
                        players[2].spiked = false;
                        players[3].spiked = false;
                        // A spike and a power spike share the same velocity: 2500 across and 1000
                        // down.
                        if (getPlayerAnim(0) == 131) {
                            if (shotType == 1) {
                                ball.vx = 2500;
                                ball.vy = 1000;
                            } else if (shotType == 2) {
                                ball.vx = 2500;
                                ball.vy = 1000;
                            }
                        }
                        // Pose 132 halves and reverses the horizontal speed.
                        if (getPlayerAnim(0) == 132) {
                            ball.vx /= -2;
                        }
                        ball.targetX = predictLanding(ball.x, ball.y, ball.vx, ball.vy);
                        players[getReceiver()].targetX = ball.targetX + targetShift;
                        adjustPlayerTarget(getReceiver());
                        players[0].hitRequested = false;
                    }
                    // computer-controlled players
                    for (int idx = 1; idx < 4; idx++) {
                        // The receiver jumps when the ball is not rising faster than 250 and its
                        // box meets a window from 100 left to 60 right of the player. Player 1
                        // jumps only for a ball left of 560 after two touches; players 2 and 3
                        // only for a ball right of 560 after two touches of their team.
                        if (getReceiver() == idx && getPlayerAnim(idx) != 142) {
                            if (ball.vy > -250 && !players[idx].touched && players[idx].airborne == 0
                                    && rectOverlap(players[idx].x - 120 + 20, 0, 160, 1, ball.x - 45, 0, 90, 1)) {
                                if (ball.x < 560 && touches[0] > 1 && idx == 1) {
                                    setPlayerAnim(idx, 151);
                                    players[idx].facing = 0;
                                    if (idx < 2) {
                                        players[idx].facing = 1;
                                    }
                                } else if (ball.x > 560 && touches[1] > 1 && idx > 1) {
                                    setPlayerAnim(idx, 151);
                                    players[idx].facing = 0;
                                    if (idx < 2) {
                                        players[idx].facing = 1;
                                    }
                                }
                            }
                            // Player 1 also jumps when the ball is on the right side, it stands
                            // past x 250, and an opponent is in pose 148.
                            if (ball.x > 560 && idx == 1 && players[idx].x > 250 && players[idx].airborne == 0
                                    && (getPlayerAnim(2) == 148 || getPlayerAnim(3) == 148)) {
                                setPlayerAnim(idx, 151);
                                players[idx].facing = 0;
                            }
                        }
                        // On the first frame of a spike pose each computer player fires once,
                        // guarded by spiked. Player 1 hits to the right, and player 3 or a player
                        // 2 without a ready special to the left, at 2000 across and 800 down.
                        // Player 2 with more power than its skill cost starts its special and the
                        // banner instead.
                        if (getPlayerAnim(idx) == 131 && players[idx].animFrame == 0 && !players[idx].spiked) {
                            if (idx == 1) {
                                ball.vx = 2000;
                                ball.vy = 800;
                                shotType = 1;
                            } else if (idx == 2 && players[2].skill != -1 && players[2].power > skillCosts[players[2].skill]
                                    && !players[2].attacking && ball.y + 90 < 380) {
                                skillBannerTimer = 30;
                                subState = 4;
                                players[2].power -= skillCosts[players[2].skill];
                                players[2].skillTimer = 30;
                                players[2].attacking = true;
                                shotType = 3;
                            } else {
                                ball.vx = -2000;
                                ball.vy = 800;
                                shotType = 1;
                            }
                            players[idx].spiked = true;
                            ball.targetX = predictLanding(ball.x, ball.y, ball.vx, ball.vy);
                            players[getReceiver()].targetX = ball.targetX;
                            adjustPlayerTarget(getReceiver());
                        }
                        // Contact for a computer player needs it to be the receiver, its team to
                        // have touches left, and its own side not to be in a special. A rising
                        // ball is ignored unless the player is in jump pose 148; otherwise the
                        // whole handleInput returns for this frame.
                        if (getReceiver() == idx && touches[idx / 2] < 3 && !players[idx].touched && overlapsBall(idx)
                                && !players[idx / 2 * 2].attacking) {
                            if (ball.vy < 0 && getPlayerAnim(idx) != 148) {
                                return;
                            }
                            // receivedSpecial records that the hit answers an opponent's special
                            // rather than a serve. It selects the low-receive pose 140 and the
                            // counterThresholds odds.
                            int receivedSpecial = 0;
                            // Player 1's touch counts for the left team and feeds player 0's
                            // power, while players 2 and 3 feed player 2's power. The other team's
                            // attacking and spiked flags are cleared either way.
                            if (idx == 1) {
                                touches[0]++;
                                touches[1] = 0;
                                players[0].power++;
                                if (players[0].power > 64) {
                                    players[0].power = 64;
                                }
                                if (players[2].attacking && !serveInPlay) {
                                    receivedSpecial = 1;
                                }
                                players[2].attacking = false;
                                players[2].spiked = false;
                                players[3].spiked = false;
                                if (touches[0] > 2) {
                                    players[0].hitRequested = false;
                                }
                            } else {
                                touches[0] = 0;
                                touches[1]++;
                                players[2].power++;
                                if (players[2].power > 64) {
                                    players[2].power = 64;
                                }
                                if (players[0].attacking && !serveInPlay) {
                                    receivedSpecial = 1;
                                }
                                players[0].attacking = false;
                                players[0].spiked = false;
                                players[1].spiked = false;
                            }
                            for (int other = 0; other < 4; other++) {
                                players[other].touched = false;
                            }
                            players[idx].touched = true;
                            // In jump pose 148, with the ball above y 290, the contact becomes a
                            // spike. The pose switches to 131 and the loop stops, so the ball is
                            // sent by the spike branch above on a later frame. The effect is
                            // skipped when player 2's special is ready outside a serve.
                            if (getPlayerAnim(idx) == 148 && ball.y + 90 < 380) {
                                setPlayerAnim(idx, 131);
                                shotType = 1;
                                if (idx != 2 || players[2].skill == -1 || players[idx].power <= skillCosts[players[2].skill] || serveInPlay) {
                                    startEffect(19, ball.x, ball.y);
                                }
                                players[idx].facing = 0;
                                if (idx < 2) {
                                    players[idx].facing = 1;
                                }
                                break;
                            }
                            // Otherwise a ball lower than y 450 and not in the net is dug with
                            // pose 134, or 140 against a special. A higher ball is set with 138 by
                            // odd players and 139 by even ones.
                            if (ball.y > 450 && !ball.touched) {
                                if (receivedSpecial != 0) {
                                    setPlayerAnim(idx, 140);
                                } else {
                                    setPlayerAnim(idx, 134);
                                }
                                players[idx].facing = 0;
                                if (idx < 2) {
                                    players[idx].facing = 1;
                                }
                            } else if (idx % 2 == 1) {
                                startEffect(29, ball.x, ball.y);
                                setPlayerAnim(idx, 138);
                                players[idx].facing = 0;
                                shotType = 0;
                            } else {
                                startEffect(29, ball.x, ball.y);
                                setPlayerAnim(idx, 139);
                                players[idx].facing = 0;
                                shotType = 0;
                            }
                            // Moves the receiver's spot 25 units toward the net after a
                            // second-touch lift.
                            int targetShift = 0;
                            if (players[idx].side == 0) {
                                // Left team, first touch: rand(100) picks pass 0, a set toward x
                                // 372; pass 1, straight up with a random forward speed below 200;
                                // or pass 2, which keeps the ball's velocity. A ball slower than
                                // 1000 gets pass 1 below 20. A special uses counterThresholds for
                                // player 2's skill, and other fast balls get 10% pass 2 and 20%
                                // pass 1.
                                if (touches[0] == 1) {
                                    int percent = rand(100);
                                    int pass = 0;
                                    if (ball.vx < 1000) {
                                        if (0 > percent) {
                                            pass = 2;
                                        } else if (20 > percent) {
                                            pass = 1;
                                        }
                                    } else if (receivedSpecial != 0) {
                                        if (counterThresholds[2 + players[2].skill * 3] > percent) {
                                            pass = 2;
                                        } else if (100 - counterThresholds[0 + players[2].skill * 3] > percent) {
                                            pass = 1;
                                        } else if (100 > percent) {
                                            pass = 0;
                                        }
                                    } else if (10 > percent) {
                                        pass = 2;
                                    } else if (30 > percent) {
                                        pass = 1;
                                    } else if (100 > percent) {
                                        pass = 0;
                                    }
                                    if (pass == 0) {
                                        ball.vy = -1000;
                                        // Half the distance to the set spot: player 1 at 322 gives
                                        // (372 - 322) / 2 = 25.
                                        ball.vx = (372 - players[idx].x) / 2;
                                        players[idx].targetX = 372;
                                        if (ball.x < -200) {
                                            ball.vx -= 50;
                                        }
                                    } else if (pass == 1) {
                                        ball.vy = -1000;
                                        ball.vx = rand(200);
                                    }
                                } else if (touches[0] == 2) {
                                    if (ball.x < 55) {
                                        ball.vy = -1000;
                                        ball.vx = (372 - players[idx].x) / 2;
                                        players[idx].targetX = 372;
                                        if (ball.x < -200) {
                                            ball.vx -= 50;
                                        }
                                    } else {
                                        ball.vy = -1000;
                                        ball.vx = -50;
                                    }
                                    targetShift = -25;
                                } else if (touches[0] == 3) {
                                    ball.vy = -1000;
                                    ball.vx = (1300 - players[idx].x) / 2;
                                }
                            } else if (touches[1] == 1) {
                                // Right team, first touch. A ball with vx below 1000 uses the
                                // opponent team's aiThresholds entries 4 and 0, a special uses
                                // counterThresholds for player 0's skill, and a spike uses entries
                                // 5 and 1. Anything else gets 20% pass 2 and 40% pass 1. Example:
                                // opponentTeam 0, vx below 1000, rand 30. Entry 4 is 20, not above
                                // 30, while 100 - 55 = 45 is, so pass 1.
                                int percent = rand(100);
                                int pass = 0;
                                if (ball.vx < 1000) {
                                    if (aiThresholds[4 + opponentTeam * 6] > percent) {
                                        pass = 2;
                                    } else if (100 - aiThresholds[0 + opponentTeam * 6] > percent) {
                                        pass = 1;
                                        shotType = 0;
                                    } else if (100 > percent) {
                                        pass = 0;
                                        shotType = 0;
                                    }
                                } else if (receivedSpecial != 0) {
                                    if (counterThresholds[2 + players[0].skill * 3] > percent) {
                                        pass = 2;
                                    } else if (100 - counterThresholds[0 + players[0].skill * 3] > percent) {
                                        pass = 1;
                                        shotType = 0;
                                    } else if (100 > percent) {
                                        pass = 0;
                                        shotType = 0;
                                    }
                                } else if (shotType == 1) {
                                    if (aiThresholds[5 + opponentTeam * 6] > percent) {
                                        pass = 2;
                                    } else if (100 - aiThresholds[1 + opponentTeam * 6] > percent) {
                                        pass = 1;
                                        shotType = 0;
                                    } else if (100 > percent) {
                                        pass = 0;
                                        shotType = 0;
                                    }
                                } else if (20 > percent) {
                                    pass = 2;
                                } else if (60 > percent) {
                                    pass = 1;
                                    shotType = 0;
                                } else if (100 > percent) {
                                    pass = 0;
                                    shotType = 0;
                                }
                                // Pass 0 sets toward x 757 beside the net on the right, adding 50
                                // when the ball is beyond 1380.
                                if (pass == 0) {
                                    ball.vy = -1000;
                                    ball.vx = (757 - players[idx].x) / 2;
                                    players[idx].targetX = 757;
                                    if (ball.x > 1380) {
                                        ball.vx += 50;
                                    }
                                } else if (pass == 1) {
                                    ball.vy = -1000;
                                    ball.vx = rand(200);
                                }
                            } else if (touches[1] == 2) {
                                // Second touch: from beyond 1125 the ball is set toward 757 again;
                                // otherwise it is lifted with vx 70. The third touch aims at -300
                                // on the left court.
                                if (ball.x > 1125) {
                                    ball.vy = -1000;
                                    ball.vx = (757 - players[idx].x) / 2;
                                    players[idx].targetX = 757;
                                    if (ball.x > 1380) {
                                        ball.vx += 150;
                                    }
                                } else {
                                    ball.vy = -1000;
                                    ball.vx = 70;
                                }
                                targetShift = 25;
                            } else if (touches[1] == 3) {
                                ball.vy = -1000;
                                ball.vx = (-300 - players[idx].x) / 2;
                            }
                            ball.targetX = predictLanding(ball.x, ball.y, ball.vx, ball.vy);
                            // The receiver's target is updated only when the landing point is
                            // inside -480 to 1700, or outside behind the baseline of a team that
                            // has touched this rally.
                            if (touches[0] != 0 && ball.targetX < -480 || touches[1] != 0 && ball.targetX > 1700
                                    || ball.targetX > -480 && ball.targetX < 1700) {
                                players[getReceiver()].targetX = ball.targetX - targetShift;
                            }
                            adjustPlayerTarget(getReceiver());
                        }
                    }
                    // walk towards the target position
                    for (int idx = 0; idx < 4; idx++) {
                        // Players on the ground in idle or walk pose step speed units per frame
                        // toward targetX until within 20 of it; player 0 does so only while
                        // autoWalk is on. Example: speed 35 from x 0 to target 100 goes 35, 70,
                        // 105 and stops inside 80 to 120.
                        if ((autoWalk || idx != 0) && players[idx].airborne == 0
                                && (getPlayerAnim(idx) == 130 || getPlayerAnim(idx) == 129)
                                && (players[idx].x < players[idx].targetX - 20 || players[idx].x > players[idx].targetX + 20)) {
                            if (players[idx].x - players[idx].targetX > 0) {
                                players[idx].x -= players[idx].speed;
                                players[idx].facing = 0;
                                setPlayerAnim(idx, 129);
                            } else {
                                players[idx].x += players[idx].speed;
                                players[idx].facing = 1;
                                setPlayerAnim(idx, 129);
                            }
                        }
                    }
                }
            } else if (subState == 4) {
                // The banner phase freezes play. When it ends, slots 88 to 96 are freed and the
                // rally resumes.
                skillBannerTimer--;
                if (skillBannerTimer == 0) {
                    subState = 0;
                    for (int slot = 88; slot <= 96; slot++) {
                        images[slot] = null;
                    }
                    runGc();
                }
            } else if (subState == 5) {
                // Victory pose: for 45 frames the players stand at fixed spots in win or loss
                // poses. Then VolleyGame story step 11 is loaded with 1 for a left win and 2 for a
                // right one.
                if (victoryTimer == 0) {
                    if (scores[0] >= winScore && scores[0] > scores[1] + 1) {
                        setState(2, 11);
                        pendingSelect = -1;
                        board.loadStoryStep(11, 1);
                    } else if (scores[1] >= winScore && scores[1] > scores[0] + 1) {
                        setState(2, 11);
                        pendingSelect = -1;
                        board.loadStoryStep(11, 2);
                    }
                } else {
                    cameraX = 0;
                    players[0].x = 320;
                    players[1].x = 220;
                    players[2].x = 855;
                    players[3].x = 955;
                    if (scores[0] >= winScore && scores[0] > scores[1] + 1) {
                        setPlayerAnim(0, 153);
                        setPlayerAnim(1, 153);
                        setPlayerAnim(2, 154);
                        setPlayerAnim(3, 154);
                    } else if (scores[1] >= winScore && scores[1] > scores[0] + 1) {
                        setPlayerAnim(0, 154);
                        setPlayerAnim(1, 154);
                        setPlayerAnim(2, 153);
                        setPlayerAnim(3, 153);
                    }
                    victoryTimer--;
                }
            }
            // point scored
            if (pointDelay == 30) {
                // ball.slot, set by updateBall on the first bounce, names the winning team, whose
                // set count rises as soon as it reaches winScore with a two-point lead. Left
                // scoring against a right serve maps server 2 to (2 - 2) ^ 1 = 1 and 3 to 0. Right
                // scoring against a left serve maps 0 to 2 and 1 to 3.
                if (ball.slot == 0) {
                    scores[0]++;
                    if (scores[0] >= winScore && scores[0] > scores[1] + 1) {
                        setsWon[0]++;
                    }
                    if (server > 1) {
                        server -= 2;
                        server ^= 1;
                    }
                } else {
                    scores[1]++;
                    if (scores[1] >= winScore && scores[1] > scores[0] + 1) {
                        setsWon[1]++;
                    }
                    if (server < 2) {
                        server += 2;
                    }
                }
            }
            // After the 30 frames the next serve wait begins. A set win ends the match in mode 0
            // or at two sets, with the victory pose; otherwise scores reset for a new set. Without
            // a set win only the round is reset.
            if (pointDelay != 0) {
                pointDelay--;
                if (pointDelay == 0) {
                    subState = 1;
                    setPlayerAnim(0, 128);
                    if (scores[0] >= winScore && scores[0] > scores[1] + 1) {
                        if (matchMode == 0) {
                            subState = 5;
                            victoryTimer = 45;
                            // All tracks are stopped first; track 108 follows a left win and 106 a
                            // right one.
                            stopAllTracks(0);
                            playTrack(108);
                        } else if (setsWon[0] == 2) {
                            subState = 5;
                            victoryTimer = 45;
                            stopAllTracks(0);
                            playTrack(108);
                        } else {
                            scores[1] = 0;
                            scores[0] = 0;
                            server = 0;
                            if (setsWon[0] + setsWon[1] % 2 == 1) {
                                server = 2;
                            }
                            resetRound();
                            resetPlayerPosition(server);
                            subState = 1;
                        }
                    } else if (scores[1] >= winScore && scores[1] > scores[0] + 1) {
                        if (matchMode == 0) {
                            subState = 5;
                            victoryTimer = 45;
                            stopAllTracks(0);
                            playTrack(106);
                        } else if (setsWon[1] == 2) {
                            subState = 5;
                            victoryTimer = 45;
                            stopAllTracks(0);
                            playTrack(106);
                        } else {
                            scores[1] = 0;
                            scores[0] = 0;
                            server = 0;
                            if (setsWon[0] + setsWon[1] % 2 == 1) {
                                server = 2;
                            }
                            resetRound();
                            resetPlayerPosition(server);
                            subState = 1;
                        }
                    } else {
                        resetRound();
                        resetPlayerPosition(server);
                        subState = 1;
                    }
                }
            }
            // choose comments and advance players
            for (int idx = 0; idx < 4; idx++) {
                // Each player's comment id follows its pose: serve poses choose 8 to 13 by sets
                // and score, and hit poses by hit type. The checks after the switch may override
                // it.
                switch (getPlayerAnim(idx)) {
                    case 128:
                    case 150:
                        players[idx].commentId = 11;
                        if (scores[0] == 0 && scores[1] == 0) {
                            players[idx].commentId = 8;
                            if (setsWon[0] + setsWon[1] == 0) {
                                players[idx].commentId = 8;
                                break;
                            }
                            if (setsWon[0] + setsWon[1] == 1) {
                                if (setsWon[idx / 2] < setsWon[idx / 2 ^ 1]) {
                                    players[idx].commentId = 9;
                                }
                                break;
                            }
                            if (setsWon[0] + setsWon[1] == 2) {
                                players[idx].commentId = 10;
                            }
                            break;
                        }
                        if (scores[idx / 2] >= winScore - 1 && scores[idx / 2] > scores[idx / 2 ^ 1]) {
                            players[idx].commentId = 13;
                            break;
                        }
                        if (scores[0] >= winScore - 1 && scores[0] == scores[1]) {
                            players[idx].commentId = 12;
                        }
                        break;
                    case 129:
                        if (shotType != 0) {
                            players[idx].commentId = 0;
                        }
                        break;
                    case 131:
                        players[idx].commentId = 6;
                        if (idx == 0 && players[idx].attacking && !serveInPlay) {
                            players[idx].commentId = 16;
                            break;
                        }
                        if (idx == 2 && players[idx].attacking && !serveInPlay) {
                            players[idx].commentId = 16;
                        }
                        break;
                    case 132:
                        players[idx].commentId = 5;
                        break;
                    case 133:
                        players[idx].commentId = 3;
                        break;
                    case 134:
                        players[idx].commentId = 2;
                        break;
                    case 135:
                    case 140:
                    case 141:
                    case 142:
                        players[idx].commentId = 7;
                        break;
                    case 136:
                    case 137:
                        players[idx].commentId = 1;
                        if (pointDelay != 0) {
                            players[idx].commentId = 14;
                        }
                        break;
                    case 138:
                    case 139:
                        players[idx].commentId = 4;
                        break;
                    case 148:
                        players[idx].commentId = 0;
                        break;
                    default:
                        break;
                }
                // A right-team spiker in the air with more power than its skill cost plus one gets
                // comment 17.
                if (idx == 2 && players[idx].commentId == 6 && players[idx].skill != -1
                        && players[idx].power > skillCosts[players[idx].skill] + 1 && !serveInPlay && players[idx].airborne != 0) {
                    players[idx].commentId = 17;
                }
                // Poses and physics advance only outside the banner phase. During the banner, an
                // airborne player 0 or 2 gets comment 17, and player 0 gets 18 for skill 1 or 19
                // for skills above 1.
                if (subState != 4 && pendingSubState != 4) {
                    updatePlayer(idx);
                } else {
                    if (idx == 0 && players[idx].airborne != 0 || idx == 2 && players[idx].airborne != 0) {
                        players[idx].commentId = 17;
                    }
                    if (idx == 0 && players[idx].airborne != 0) {
                        if (players[idx].skill == 1) {
                            players[idx].commentId = 18;
                        } else if (players[idx].skill > 1) {
                            players[idx].commentId = 19;
                        }
                    }
                }
                // While a point is pending every comment becomes 15, or 14 for the team whose
                // player touched last. After a receive or set (shotType 0) every comment becomes
                // 14.
                if (pointDelay != 0) {
                    players[idx].commentId = 15;
                    if (idx <= 1 && (players[0].touched || players[1].touched)) {
                        players[idx].commentId = 14;
                    }
                    if (idx > 1 && (players[2].touched || players[3].touched)) {
                        players[idx].commentId = 14;
                    }
                    if (shotType == 0) {
                        players[idx].commentId = 14;
                    }
                }
                // serveInPlay ends once the team other than the server's has a touch.
                if (touches[server / 2 ^ 1] != 0 && serveInPlay) {
                    serveInPlay = false;
                }
            }
        }
    }

    /**
     * Sets up a match. Team 0 uses image row 0 and team t above 0 row (t - 1) * 2 + 24, so team 1
     * uses rows 24 and 25. The opponent's two characters come from VolleyGame, powers and scores
     * reset, and mode picks the set length.
     */
    public void startRound(int team, int skill, int opponent, int stageIndex, int mode) {
        players[0].skill = skill;
        scores[0] = 0;
        scores[1] = 0;
        setsWon[0] = 0;
        setsWon[1] = 0;
        server = 0;
        int teamSlot = team;
        if (team > 0) {
            teamSlot = (team - 1) * 2 + 24;
        }
        players[0].character = 0;
        players[1].character = 1;
        players[2].character = board.getPlayerCharacter(opponent, 0);
        players[3].character = board.getPlayerCharacter(opponent, 1);
        teamIndex = teamSlot;
        loadPlayerImages(0, teamIndex);
        loadPlayerImages(1, teamIndex + 1);
        loadPlayerImages(2, players[2].character);
        loadPlayerImages(3, players[3].character);
        // opponent special shot by character
        switch (players[2].character) {
            case 0:
                players[2].skill = 1;
                break;
            case 2:
                players[2].skill = 2;
                break;
            case 4:
                players[2].skill = 3;
                break;
            case 6:
                players[2].skill = 4;
                break;
            case 8:
                players[2].skill = 5;
                break;
            case 10:
                players[2].skill = 6;
                break;
            case 12:
                players[2].skill = 7;
                break;
            case 14:
                players[2].skill = 0;
                break;
            case 16:
                players[2].skill = 1;
                break;
            default:
                players[2].skill = -1;
                break;
        }
        for (int idx = 0; idx < 4; idx++) {
            players[idx].power = 0;
        }
        stage = stageIndex;
        opponentTeam = opponent;
        matchMode = mode;
        if (mode == 0) {
            winScore = 15;
        } else {
            winScore = 10;
        }
        pointDelay = 0;
    }

    /**
     * Puts the four players at their starting spots and floors (y 700 for 0 and 2, 650 for 1 and
     * 3) with speed 35, clears per-rally flags and velocities, and idles everyone in pose 128. It
     * also resets the ball, touch counts, camera and shotType; resetPlayerPosition is called
     * afterwards to move the server.
     */
    public void resetRound() {
        players[0].x = -212;
        players[0].y = 700;
        players[0].facing = 1;
        players[0].side = 0;
        players[0].slot = 0;
        players[0].speed = 35;
        players[1].x = 322;
        players[1].y = 650;
        players[1].facing = 1;
        players[1].side = 0;
        players[1].slot = 1;
        players[1].speed = 35;
        players[2].x = 1392;
        players[2].y = 700;
        players[2].facing = 0;
        players[2].side = 1;
        players[2].slot = 0;
        players[2].speed = 35;
        players[3].x = 857;
        players[3].y = 650;
        players[3].facing = 0;
        players[3].side = 1;
        players[3].slot = 1;
        players[3].speed = 35;
        for (int idx = 0; idx < 4; idx++) {
            players[idx].targetX = players[idx].x;
            players[idx].airborne = 0;
            players[idx].skillTimer = 0;
            players[idx].attacking = false;
            players[idx].spiked = false;
            players[idx].hitRequested = false;
            players[idx].touched = false;
            players[idx].vx = 0;
            players[idx].vy = 0;
            setPlayerAnim(idx, 128);
        }
        // init ball
        ball.x = -450;
        ball.y = 500;
        ball.vx = 0;
        ball.vy = 0;
        setBallAnim(17);
        touches[0] = 0;
        touches[1] = 0;
        cameraX = -590;
        cameraY = 0;
        shotType = 0;
    }

    /**
     * Moves the server behind its baseline with the ball in front and the camera at its end: x
     * -510 for the left team, 1720 for the right. Its walk target is the even player's back spot.
     * An odd server leaves its place, so its even partner moves to that spot, 322 or 857.
     */
    public void resetPlayerPosition(int player) {
        int playerX = -510;
        int ballX = -430;
        int camera = -790;
        int target = -212;
        if (player > 1) {
            playerX = 1720;
            ballX = 1640;
            camera = 790;
            target = 1392;
        }
        players[player].x = playerX;
        players[player].targetX = target;
        ball.x = ballX;
        cameraX = camera;
        if (player % 2 == 1) {
            players[player - 1].x = player - 1 == 0 ? 322 : 857;
            players[player - 1].targetX = players[player - 1].x;
        }
        // Marking the server as touched keeps getReceiver from choosing it while the ball is
        // still on its own side.
        players[player].touched = true;
    }

    /**
     * Pose ids from 128 up are stored minus 128 as an animations index, so 151 is animation 23.
     * advancePlayerAnim uses the stored value directly.
     */
    public void setPlayerAnim(int player, int anim) {
        players[player].action = anim - 128;
    }

    public int getPlayerAnim(int player) {
        return players[player].action + 128;
    }

    /**
     * Advances one player's animation and physics by a frame. When an animation finishes, jump
     * wind-up 151 toggles airborne to launch or land, 140 and 141 go to 142, and 142 goes to 135.
     * 150 goes to 136, the server's idle pose during the toss wait goes to 150, and anything else
     * returns to idle 130 facing the ball.
     */
    public void updatePlayer(int player) {
        if (advancePlayerAnim(player, players[player].action)) {
            if (getPlayerAnim(player) == 151) {
                players[player].airborne ^= 1;
                if (players[player].airborne == 1) {
                    // The jump depends on where the ball is. On the player's own side of x 560 it
                    // is the spiking jump 148 at vy -1200, otherwise 149 at vy -1000.
                    if (player < 2 && ball.x < 560 || player >= 2 && ball.x > 560) {
                        setPlayerAnim(player, 148);
                        players[player].vy = -1200;
                    } else {
                        setPlayerAnim(player, 149);
                        players[player].vy = -1000;
                    }
                    players[player].facing = 0;
                    if (player < 2) {
                        players[player].facing = 1;
                    }
                } else {
                    setPlayerAnim(player, 130);
                }
            } else if (getPlayerAnim(player) == 140) {
                setPlayerAnim(player, 142);
            } else if (getPlayerAnim(player) == 141) {
                setPlayerAnim(player, 142);
            } else if (getPlayerAnim(player) == 142) {
                setPlayerAnim(player, 135);
            } else if (getPlayerAnim(player) == 150) {
                setPlayerAnim(player, 136);
            } else if (player == server && getPlayerAnim(player) == 128 && subState == 2) {
                setPlayerAnim(player, 150);
            } else {
                players[player].facing = 0;
                if (players[player].x < ball.x) {
                    players[player].facing = 1;
                }
                setPlayerAnim(player, 130);
            }
        }
        // Velocities move the player a fifteenth of their value per frame, and y also sinks 4 per
        // frame. Example: vy -1200 moves up 80 minus 4 = 76, then gravity adds 130.
        players[player].x += players[player].vx / 15;
        players[player].y += players[player].vy / 15 + 4;
        // gravity
        players[player].vy += 130;
        if (players[player].vx == 0 && getPlayerAnim(player) == 129) {
            setPlayerAnim(player, 130);
        }
        // friction
        players[player].vx /= 2;
        // Halving each frame takes vx 3000 to 1500, 750 and so on; once its size is below 2 it is
        // zeroed.
        if (abs(players[player].vx) < 2) {
            players[player].vx = 0;
        }
        // The floor is y 700, or 650 for odd-numbered players. Landing from a jump restarts 151,
        // and when that finishes, airborne is cleared.
        if (players[player].y > 700 - (player % 2 == 1 ? 50 : 0)) {
            if (players[player].airborne == 1 && players[player].vy != 0 && getPlayerAnim(player) != 141 && getPlayerAnim(player) != 142) {
                setPlayerAnim(player, 151);
            }
            players[player].y = 700 - (player % 2 == 1 ? 50 : 0);
            players[player].vy = 0;
        }
    }

    /**
     * Plays animation anim for a player: a new id restarts at frame 0, the step's sprite frame is
     * copied to frame, and the step advances after duration / 4 updates. Returns true only when
     * the animation wraps back to frame 0; the held animations listed below never do.
     */
    public boolean advancePlayerAnim(int player, int anim) {
        boolean finished = false;
        if (anim != players[player].animation) {
            players[player].animation = anim;
            players[player].animFrame = 0;
            players[player].animTick = 0;
        }
        players[player].frame = animations[players[player].animation][players[player].animFrame][0];
        players[player].animTick++;
        if (players[player].animTick >= animations[players[player].animation][players[player].animFrame][3] / 4) {
            players[player].animFrame++;
            if (animations[players[player].animation].length <= players[player].animFrame) {
                // these animations hold their last frame
                if (anim != 22 && anim != 8 && anim != 20 && anim != 21 && anim != 25 && anim != 26 && (subState != 1 || anim != 0)) {
                    players[player].animFrame = 0;
                    finished = true;
                } else {
                    players[player].animFrame--;
                }
            }
            players[player].animTick = 0;
        }
        return finished;
    }

    /**
     * Draws a player's sprite parts from last to first. A part value of 0 or 1 is added to the
     * slot base (0, 97, 99 or 101); the results 98 and 102 become 1 and 100, the second images
     * loaded by the even partners. Values above 1 are absolute slots, and parts using slot 3 are
     * skipped for characters 0, 1 and 12.
     */
    public void drawPlayerFrame(Graphics graphics, int player, int frame, int facing, int x, int y) {
        // world coordinates are scaled from 100 to 20 pixels
        int screenX = (x - cameraX) * 20 / 100;
        int screenY = (y - cameraY) * 20 / 100;
        int imageBase = 0;
        if (player == 1) {
            imageBase = 97;
        }
        if (player == 2) {
            imageBase = 99;
        }
        if (player == 3) {
            imageBase = 101;
        }
        for (int part = playerSprites[facing][frame].length - 1; part >= 0; part--) {
            if (players[player].character != 0 && players[player].character != 1 && players[player].character != 12
                    || playerSprites[facing][frame][part][0] != 3) {
                int image = playerSprites[facing][frame][part][0] + imageBase;
                if (playerSprites[facing][frame][part][0] > 1) {
                    image = playerSprites[facing][frame][part][0];
                }
                if (image == 98) {
                    image = 1;
                }
                if (image == 102) {
                    image = 100;
                }
                // Facing 0 draws the part as is, any other facing mirrors it. A
                // part flag of 1 always mirrors.
                int mirror = facing;
                if (playerSprites[facing][frame][part][1] == 1) {
                    mirror = 1;
                }
                painter.drawClippedRegion(graphics, images[image], playerSprites[facing][frame][part][4],
                        playerSprites[facing][frame][part][5], playerSprites[facing][frame][part][6],
                        playerSprites[facing][frame][part][7], mirror == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR,
                        playerSprites[facing][frame][part][2] + screenX, playerSprites[facing][frame][part][3] + screenY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // player of the side where the ball lands who should take it
    public int getReceiver() {
        // Landing left of 590 picks the left team, otherwise the right. If neither player of that
        // team has touched, the one nearer the landing point is chosen, with ties to the odd
        // player and player 2 excluded once it has spiked. After an opponent spike the one farther
        // from the net is chosen. Otherwise the even player is chosen if it has not touched, else
        // the odd one.
        int receiver;
        if (ball.targetX < 590) {
            receiver = 1;
            if (!players[0].touched && !players[1].touched) {
                if (!players[2].spiked && !players[3].spiked) {
                    if (abs(ball.targetX - players[0].x) < abs(ball.targetX - players[1].x)) {
                        receiver = 0;
                    }
                } else if (players[0].x < players[1].x) {
                    receiver = 0;
                }
            } else if (!players[0].touched) {
                receiver = 0;
            }
        } else {
            receiver = 3;
            if (!players[2].touched && !players[3].touched) {
                if (!players[0].spiked && !players[1].spiked) {
                    if (abs(ball.targetX - players[2].x) < abs(ball.targetX - players[3].x) && !players[2].spiked) {
                        receiver = 2;
                    }
                } else if (players[2].x > players[3].x) {
                    receiver = 2;
                }
            } else if (!players[2].touched) {
                receiver = 2;
            }
        }
        return receiver;
    }

    // move the partner of the receiving player
    public void adjustPlayerTarget(int player) {
        if (player > 1) {
            int base = 590;
            if (ball.targetX < base + 350) {
                if (player == 2) {
                    if (players[3].targetX != 757) {
                        players[3].targetX = base + 850;
                    }
                } else if (player == 3 && players[2].targetX != 757) {
                    players[2].targetX = base + 850;
                }
            } else if (ball.targetX < base + 700) {
                if (player == 2) {
                    players[3].targetX = base + 200;
                } else if (player == 3) {
                    players[2].targetX = base + 200;
                }
            } else if (ball.targetX < base + 1070) {
                if (player == 2) {
                    players[3].targetX = base + 350;
                } else if (player == 3) {
                    players[2].targetX = base + 350;
                }
            }
            if (players[2].targetX < 640) {
                players[2].targetX = 640;
            }
            if (players[3].targetX < 640) {
                players[3].targetX = 640;
            }
        } else {
            int base = -480;
            if (ball.targetX < base + 350) {
                if (player == 0) {
                    players[1].targetX = base + 700;
                } else if (player == 1) {
                    players[0].targetX = base + 700;
                }
            } else if (ball.targetX < base + 700) {
                if (player == 0) {
                    players[1].targetX = base + 850;
                } else if (player == 1) {
                    players[0].targetX = base + 850;
                }
            } else if (ball.targetX < base + 1070) {
                if (player == 0) {
                    players[1].targetX = base + 550;
                } else if (player == 1) {
                    players[0].targetX = base + 550;
                }
            }
            if (players[0].targetX > 440) {
                players[0].targetX = 440;
            }
            if (players[1].targetX > 440) {
                players[1].targetX = 440;
            }
        }
        autoWalk = true;
    }

    // move the ball
    public void updateBall() {
        // Bounce when the next step would pass y 675. Horizontal speed loses 20 toward zero, and
        // vertical speed is halved and reversed, so vy 800 becomes -400.
        if (ball.y + ball.vy / 15 + 2 > 675) {
            // bounce on the ground
            if (ball.vx != 0) {
                if (ball.vx > 0) {
                    ball.vx -= 20;
                } else {
                    ball.vx += 20;
                }
            }
            ball.vy /= -2;
            // Only the first bounce of a rally scores. The left team wins when the ball lands on
            // the right court (590 to 1700), behind the left baseline before the left team
            // touched, or beyond the right baseline after the right team touched. Any other
            // landing is the right team's point.
            if (pointDelay == 0) {
                pointDelay = 30;
                players[0].attacking = false;
                players[2].attacking = false;
                if (ball.x > 590 && ball.x < 1700 || ball.x < -480 && touches[0] == 0 || ball.x > 1700 && touches[1] > 0) {
                    ball.slot = 0;
                    // For a left point, player 0 gains 6, 11, 0 or 0 and player 2 gains 7, 12, 13
                    // or 15 for shotType 0 to 3. A right point mirrors this, and both stay capped
                    // at 64.
                    if (shotType == 0) {
                        players[0].power += 6;
                        players[2].power += 7;
                    } else if (shotType == 1) {
                        players[0].power += 11;
                        players[2].power += 12;
                    } else if (shotType == 2) {
                        players[0].power += 0;
                        players[2].power += 13;
                    } else if (shotType == 3) {
                        players[0].power += 0;
                        players[2].power += 15;
                    }
                } else {
                    ball.slot = 1;
                    if (shotType == 0) {
                        players[2].power += 6;
                        players[0].power += 7;
                    } else if (shotType == 1) {
                        players[2].power += 11;
                        players[0].power += 12;
                    } else if (shotType == 2) {
                        players[2].power += 0;
                        players[0].power += 13;
                    } else if (shotType == 3) {
                        players[2].power += 0;
                        players[0].power += 15;
                    }
                }
                if (players[0].power > 64) {
                    players[0].power = 64;
                }
                if (players[2].power > 64) {
                    players[2].power = 64;
                }
                // After a spike, power spike or special, the ball loses two thirds of its
                // horizontal speed on landing.
                if (shotType > 0) {
                    ball.vx /= 3;
                }
            }
            // A special stops dead on the ground in animation 27, which holds its last frame.
            if (shotType >= 3) {
                ball.vx = 0;
                ball.vy = 0;
                ball.y = 675;
                setBallAnim(27);
            }
        }
        // The same step as the players: a fifteenth of the velocity plus 2 downward, then gravity
        // of 65.
        ball.x += ball.vx / 15;
        ball.y += ball.vy / 15 + 2;
        // gravity
        ball.vy += 65;
        // net collision; the ball's touched flag marks contact with the net
        if (!ball.touched && ball.vx < 0 && rectOverlap(560, 380, 80, 1000, ball.x - 45, ball.y - 45, 90, 90)) {
            // The ball is pushed to x 639 when moving left and to 516 when moving right, back
            // toward the side it came from.
            ball.x = 639;
        }
        if (!ball.touched && ball.vx > 0 && rectOverlap(560, 380, 80, 1000, ball.x - 45, ball.y - 45, 90, 90)) {
            ball.x = 516;
        }
        // On first contact with the net, a falling ball moving faster than 100 sideways, or any
        // ball while a point is pending, bounces back. touched stays set until the ball leaves the
        // net area, so this happens once per contact.
        if (!ball.touched && rectOverlap(560, 380, 80, 1000, ball.x - 45, ball.y - 45, 90, 90)) {
            if (ball.vy > 0 && (ball.vx > 100 || ball.vx < -100 || pointDelay != 0)) {
                ball.vx *= -1;
            }
            ball.touched = true;
        }
        if (ball.touched && !rectOverlap(560, 380, 80, 1000, ball.x - 45, ball.y - 45, 90, 90)) {
            ball.touched = false;
        }
        // camera follows the ball
        int screenX = (ball.x - cameraX) * 20 / 100;
        // The camera follows only while the ball is past the screen centre (x 120) in its
        // direction of travel. A step that would pass ±790 is undone.
        if (ball.vx > 0 && screenX > 120 || ball.vx < 0 && screenX < 120) {
            cameraX += ball.vx / 15;
            if (cameraX > 790 || cameraX < -790) {
                cameraX -= ball.vx / 15;
            }
        }
        // While a special is in flight the ball uses the skill's animation, and skills 3 and 6
        // keep the current one. Otherwise a ball faster than 1200 on either axis shows 18, or 38
        // for a power spike; a slower moving ball shows 17, and a still ball keeps its animation.
        if (players[0].attacking && !serveInPlay && pointDelay == 0) {
            if (players[0].skill == 0) {
                setBallAnim(24);
            } else if (players[0].skill == 1) {
                setBallAnim(24);
            } else if (players[0].skill == 2) {
                setBallAnim(30);
            } else if (players[0].skill != 3) {
                if (players[0].skill == 4) {
                    setBallAnim(34);
                } else if (players[0].skill == 5) {
                    setBallAnim(35);
                } else if (players[0].skill != 6 && players[0].skill == 7) {
                    setBallAnim(39);
                }
            }
        } else if (players[2].attacking && !serveInPlay && pointDelay == 0) {
            if (players[2].skill == 0) {
                setBallAnim(24);
            } else if (players[2].skill == 1) {
                setBallAnim(24);
            } else if (players[2].skill == 2) {
                setBallAnim(30);
            } else if (players[2].skill != 3) {
                if (players[2].skill == 4) {
                    setBallAnim(34);
                } else if (players[2].skill == 5) {
                    setBallAnim(35);
                } else if (players[2].skill != 6 && players[2].skill == 7) {
                    setBallAnim(39);
                }
            }
        } else if (ball.vx <= 1200 && ball.vy <= 1200 && ball.vx >= -1200 && ball.vy >= -1200) {
            if (ball.vx != 0) {
                setBallAnim(17);
            }
        } else if (shotType == 2) {
            setBallAnim(38);
        } else {
            setBallAnim(18);
        }
        // Facing is 1 when vx and vy have the same sign, which mirrors the ball and effect
        // sprites.
        ball.facing = 0;
        if (ball.vx > 0 && ball.vy > 0) {
            ball.facing = 1;
        } else if (ball.vx < 0 && ball.vy < 0) {
            ball.facing = 1;
        }
    }

    // x where the falling ball reaches the ground
    public int predictLanding(int x, int y, int vx, int vy) {
        int landX = x;
        int landY = y;
        int speedX = vx;
        int speedY = vy;
        do {
            landX += speedX / 15;
            landY += speedY / 15 + 2;
            speedY += 65;
        } while (speedY <= 0 || landY <= 575);
        return landX;
    }

    /**
     * Steps the ball's animation like advancePlayerAnim, advancing only when called. Only
     * animation 27 holds its last frame; every other one loops.
     */
    public void setBallAnim(int anim) {
        if (anim != ball.animation) {
            ball.animation = anim;
            ball.animFrame = 0;
            ball.animTick = 0;
        }
        ball.frame = animations[ball.animation][ball.animFrame][0];
        ball.animTick++;
        if (ball.animTick >= animations[ball.animation][ball.animFrame][3] / 4) {
            ball.animFrame++;
            if (animations[ball.animation].length <= ball.animFrame) {
                if (anim == 27) {
                    ball.animFrame--;
                } else {
                    ball.animFrame = 0;
                }
            }
            ball.animTick = 0;
        }
    }

    /**
     * Draws the shadow at ground height y 695 using the first frame of animation 15, then the ball
     * parts, then the current effect. The ball itself is hidden while special skill 6 is in
     * flight, except during the banner or a serve.
     */
    public void drawBall(Graphics graphics) {
        int screenX = (ball.x - cameraX) * 20 / 100;
        int shadowY = (695 - cameraY) * 20 / 100;
        // shadow
        painter.drawClippedRegion(graphics, images[effectSprites[animations[15][0][0]][0][0]], effectSprites[animations[15][0][0]][0][4],
                effectSprites[animations[15][0][0]][0][5], effectSprites[animations[15][0][0]][0][6],
                effectSprites[animations[15][0][0]][0][7], ball.facing == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR,
                effectSprites[animations[15][0][0]][0][2] + screenX, effectSprites[animations[15][0][0]][0][3] + shadowY, Graphics.TOP | Graphics.LEFT);
        int screenY = (ball.y - cameraY) * 20 / 100;
        if (subState == 4 || pendingSubState == 4 || (!players[0].attacking || players[0].skill != 6)
                && (!players[2].attacking || players[2].skill != 6) || serveInPlay) {
            for (int part = effectSprites[ball.frame].length - 1; part >= 0; part--) {
                painter.drawClippedRegion(graphics, images[effectSprites[ball.frame][part][0]], effectSprites[ball.frame][part][4],
                        effectSprites[ball.frame][part][5], effectSprites[ball.frame][part][6], effectSprites[ball.frame][part][7],
                        ball.facing == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, effectSprites[ball.frame][part][2] + screenX,
                        effectSprites[ball.frame][part][3] + screenY, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawEffect(graphics);
    }

    /**
     * Asking for the effect already playing changes nothing, so it keeps its frame and position.
     */
    public void startEffect(int anim, int x, int y) {
        if (anim != effectAnim) {
            effectAnim = anim;
            effectFrame = 0;
            effectTick = 0;
            effectX = x;
            effectY = y;
        }
    }

    /**
     * Advances the effect one step per paint and clears effectAnim to -1 after the last step. The
     * sprite is chosen before advancing, so the last step is still drawn.
     */
    public void drawEffect(Graphics graphics) {
        if (effectAnim == -1) {
            return;
        }
        effectSprite = animations[effectAnim][effectFrame][0];
        effectTick++;
        if (effectTick >= animations[effectAnim][effectFrame][3] / 4) {
            effectFrame++;
            if (animations[effectAnim].length <= effectFrame) {
                effectFrame = 0;
                effectAnim = -1;
            }
            effectTick = 0;
        }
        int screenX = (effectX - cameraX) * 20 / 100;
        int screenY = (effectY - cameraY) * 20 / 100;
        for (int part = effectSprites[effectSprite].length - 1; part >= 0; part--) {
            painter.drawClippedRegion(graphics, images[effectSprites[effectSprite][part][0]], effectSprites[effectSprite][part][4],
                    effectSprites[effectSprite][part][5], effectSprites[effectSprite][part][6], effectSprites[effectSprite][part][7],
                    ball.facing == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, effectSprites[effectSprite][part][2] + screenX,
                    effectSprites[effectSprite][part][3] + screenY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // special shot trajectories, driven by the player's skill timer
    public void applyShot(int player, int skill) {
        // Each call decrements the 30-frame timer and overrides the ball's velocity toward the
        // opponent, with direction +1 for player 0 and -1 for player 2. A skill ends by zeroing
        // the timer, and every frame that sets a velocity predicts the landing again and retargets
        // the receiver.
        int direction = player == 0 ? 1 : -1;
        int launched = 0;
        if (players[player].skillTimer != 0) {
            players[player].skillTimer--;
            switch (skill) {
                case 0:
                    ball.vx = 2500 * direction;
                    ball.vy = 1000;
                    players[player].skillTimer = 0;
                    launched = 1;
                    break;
                // Skill 1: at timers 29 and 28 it drives down at 2000, at 27 to 25 it rises at
                // 2000, and at 24 it drives down again and ends. The effect starts at 29.
                case 1:
                    if (players[player].skillTimer == 29) {
                        startEffect(33, ball.x, ball.y);
                    }
                    ball.vx = 2000 * direction;
                    if (players[player].skillTimer > 27) {
                        ball.vy = 2000;
                        launched = 1;
                    } else if (players[player].skillTimer > 24) {
                        ball.vy = -2000;
                        launched = 1;
                    } else if (players[player].skillTimer > 21) {
                        ball.vy = 2000;
                        players[player].skillTimer = 0;
                        launched = 1;
                    }
                    break;
                case 2:
                    ball.vx = 1200 * direction;
                    ball.vy = 400;
                    players[player].skillTimer = 0;
                    launched = 1;
                    break;
                // Skill 3 flies flat at 1500 while the timer is above 18. At 18 it reverses to
                // -1000 sideways and 1000 down and ends, with effects at 29 and 18.
                case 3:
                    if (players[player].skillTimer == 29) {
                        startEffect(37, ball.x, ball.y);
                    }
                    if (players[player].skillTimer == 18) {
                        startEffect(37, ball.x, ball.y);
                    }
                    if (players[player].skillTimer > 18) {
                        ball.vx = 1500 * direction;
                        ball.vy = 0;
                        launched = 1;
                    } else {
                        ball.vx = -1000 * direction;
                        ball.vy = 1000;
                        players[player].skillTimer = 0;
                        launched = 1;
                    }
                    break;
                // Skill 4 goes almost straight up: vy -2000 with 200 forward.
                case 4:
                    ball.vx = 200 * direction;
                    ball.vy = -2000;
                    players[player].skillTimer = 0;
                    launched = 1;
                    break;
                case 5:
                    ball.vx = 1200 * direction;
                    ball.vy = 400;
                    players[player].skillTimer = 0;
                    launched = 1;
                    break;
                case 6:
                    if (players[player].skillTimer == 29) {
                        startEffect(36, ball.x, ball.y);
                    }
                    ball.vx = 1200 * direction;
                    ball.vy = 400;
                    players[player].skillTimer = 0;
                    launched = 1;
                    break;
                // Skill 7 weaves: 29 to 26 rise, 25 and 24 drop, 23 and 22 rise, 21 and 20 rise
                // backward, and 19 and 18 drop backward. At 17 it drives forward at 2000 down and
                // ends.
                case 7:
                    if (players[player].skillTimer > 25) {
                        ball.vx = 1500 * direction;
                        ball.vy = -800;
                        launched = 1;
                    } else if (players[player].skillTimer > 23) {
                        ball.vx = 1500 * direction;
                        ball.vy = 600;
                        launched = 1;
                    } else if (players[player].skillTimer > 21) {
                        ball.vx = 1500 * direction;
                        ball.vy = -600;
                        launched = 1;
                    } else if (players[player].skillTimer > 19) {
                        ball.vx = -1500 * direction;
                        ball.vy = -600;
                        launched = 1;
                    } else if (players[player].skillTimer > 17) {
                        ball.vx = -1500 * direction;
                        ball.vy = 1500;
                        launched = 1;
                    } else if (players[player].skillTimer > 14) {
                        ball.vx = 1500 * direction;
                        ball.vy = 2000;
                        players[player].skillTimer = 0;
                        launched = 1;
                    }
                    break;
                default:
                    break;
            }
            if (launched != 0) {
                ball.targetX = predictLanding(ball.x, ball.y, ball.vx, ball.vy);
                players[getReceiver()].targetX = ball.targetX;
                adjustPlayerTarget(getReceiver());
                players[player].hitRequested = false;
            }
        }
    }

    /**
     * True when the two rectangles overlap with positive area; touching edges do not count.
     * Example: (0, 0, 10, 10) and (10, 0, 5, 5) share only an edge and return false.
     */
    public boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1) {
            return true;
        }
        return false;
    }

    /**
     * The player's reach box is 120 wide, centred on x, and 250 tall above its feet at y. The ball
     * box is 90 square, centred on the ball.
     */
    public boolean overlapsBall(int player) {
        if (rectOverlap(players[player].x - 60, players[player].y - 250, 120, 250, ball.x - 45, ball.y - 45, 90, 90)) {
            return true;
        }
        return false;
    }

    // load the images needed by the current state, drop the others
    public void loadStateImages() {
        // needed marks the slots the new state uses. Marked slots 2 to 96 are loaded and the
        // others freed. Player slots 0, 1 and 97 to 101 are not touched by the loop, and state 2
        // frees them. Any exception ends the loading silently.
        int[] needed = new int[images.length];
        for (int slot = 0; slot < needed.length; slot++) {
            needed[slot] = 0;
        }
        switch (state) {
            case 2:
                needed[66] = 1;
                needed[2] = 1;
                // pendingSelect 7 also keeps slots 5, 7, 10, 13, 16, 20 and 23.
                switch (pendingSelect) {
                    case 7:
                        needed[20] = 1;
                        needed[5] = 1;
                        needed[23] = 1;
                        needed[7] = 1;
                        needed[10] = 1;
                        needed[13] = 1;
                        needed[16] = 1;
                        break;
                    default:
                        break;
                }
                needed[30] = 1;
                needed[31] = 1;
                needed[32] = 1;
                needed[33] = 1;
                needed[95] = 1;
                if (images[0] != null) {
                    images[0] = null;
                    images[1] = null;
                    images[97] = null;
                    images[99] = null;
                    images[100] = null;
                    images[101] = null;
                }
                break;
            case 3:
                // Slot 3 is marked 2 for opponent characters 14 and 16 and 3 for character 12.
                // After the loop, slot 3 is then reloaded from resource 246 or 247 instead.
                needed[3] = 1;
                if (players[2].character == 2) {
                }
                if (players[2].character == 4) {
                }
                if (players[2].character == 6) {
                }
                if (players[2].character == 8) {
                }
                if ((players[2].character == 10 || players[2].character == 14 || players[2].character == 16)
                        && (players[2].character == 14 || players[2].character == 16)) {
                    needed[3] = 2;
                }
                if (players[2].character == 12) {
                    needed[3] = 3;
                }
                needed[66] = 1;
                needed[2] = 1;
                needed[30] = 1;
                needed[31] = 1;
                needed[32] = 1;
                break;
            default:
                break;
        }
        try {
            for (int slot = 2; slot < 97; slot++) {
                if (needed[slot] >= 1) {
                    createImage(slot, slot, null);
                } else if (images[slot] != null) {
                    images[slot] = null;
                }
            }
            if (needed[3] == 2) {
                createImage(3, 246, null);
            } else if (needed[3] == 3) {
                createImage(3, 247, null);
            }
        } catch (Exception e) {
        }
        needed = null;
        runGc();
    }

    public void runGc() {
        System.gc();
    }

    // load the images of a team member
    public void loadPlayerImages(int player, int team) {
        try {
            // teamImages holds four entries per row: the image and palette for the first slot,
            // then for the second. Only even players load the second image into slot + 1 (1 or
            // 100), which their odd partners also draw from. A palette other than -1 goes through
            // loadCachedImage.
            int slot = player;
            int image = teamImages[team * 4 + 0];
            int secondImage = teamImages[team * 4 + 2];
            int palette = teamImages[team * 4 + 1];
            int secondPalette = teamImages[team * 4 + 3];
            if (player == 0) {
                slot = 0;
            } else if (player == 1) {
                slot = 97;
            } else if (player == 2) {
                slot = 99;
            } else if (player == 3) {
                slot = 101;
            }
            if (palette != -1) {
                loadCachedImage(slot, image, palette);
            } else {
                createImage(slot, image, null);
            }
            if (player % 2 == 0) {
                if (secondPalette != -1) {
                    loadCachedImage(slot + 1, secondImage, secondPalette);
                } else {
                    createImage(slot + 1, secondImage, null);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays a track only while the first save byte is 0. Tracks 97 to 104 use play(0) and are
     * skipped when already the last started, so calling this every frame does not restart them.
     * Tracks 105 to 108 use play(1) on every call.
     */
    public void playTrack(int track) {
        currentTrack = track;
        int index = track - 97;
        if (board.saveData[0] == 0) {
            if (index < 8 && index >= 0) {
                if (lastTrack != index) {
                    tracks[index].play(0);
                    lastTrack = index;
                }
            } else if (index < 12 && index >= 0) {
                tracks[index].play(1);
            }
        }
    }

    public void replayTrack() {
        startTrack(currentTrack);
    }

    /**
     * Like playTrack, but without the lastTrack check and without updating lastTrack, so it always
     * starts the track.
     */
    public void startTrack(int track) {
        currentTrack = track;
        int index = track - 97;
        if (board.saveData[0] == 0) {
            if (index < 8 && index >= 0) {
                tracks[index].play(0);
            } else if (index < 12 && index >= 0) {
                tracks[index].play(1);
            }
        }
    }

    /**
     * Stops all twelve tracks.
     */
    public static void stopAllTracks(int unused) {
        for (int index = 0; index < 12; index++) {
            tracks[index].stop();
        }
    }

    /**
     * Reads the tables everything else uses: resource names, comment texts, the two player sprite
     * files (names 125 and 126), the effect sprite file (127) and forty animations (128 to 167).
     * Sprite counts are signed bytes, and sprite values 0 to 3 are signed and 4 to 7 unsigned. On
     * any failure it stops, leaving later tables unset.
     */
    public void loadResources() {
        DataInputStream stream = null;
        try {
            // resource file names
            stream = new DataInputStream(getClass().getResourceAsStream("/resfilename.bin"));
            resourceNames = new String[stream.readInt()];
            for (int i = 0; i < resourceNames.length; i++) {
                resourceNames[i] = stream.readUTF();
            }
            stream.close();
            // comment texts
            stream = new DataInputStream(getClass().getResourceAsStream("/resfilecomment.bin"));
            comments = new String[stream.readInt()][];
            for (int i = 0; i < comments.length; i++) {
                comments[i] = new String[stream.readInt()];
                for (int j = 0; j < comments[i].length; j++) {
                    comments[i][j] = stream.readUTF();
                }
            }
            stream.close();
            // player sprite frames, one file per facing
            for (int facing = 0; facing < 2; facing++) {
                stream = new DataInputStream(getClass().getResourceAsStream(resourceNames[125 + facing]));
                playerSprites[facing] = new int[stream.readByte()][][];
                spriteNames = new String[playerSprites[facing].length];
                for (int frame = 0; frame < playerSprites[facing].length; frame++) {
                    spriteNames[frame] = stream.readUTF();
                    playerSprites[facing][frame] = new int[stream.readByte()][];
                    for (int part = 0; part < playerSprites[facing][frame].length; part++) {
                        playerSprites[facing][frame][part] = new int[8];
                        playerSprites[facing][frame][part][0] = stream.readByte();
                        playerSprites[facing][frame][part][1] = stream.readByte();
                        playerSprites[facing][frame][part][2] = stream.readByte();
                        playerSprites[facing][frame][part][3] = stream.readByte();
                        playerSprites[facing][frame][part][4] = stream.readByte() & 0xff;
                        playerSprites[facing][frame][part][5] = stream.readByte() & 0xff;
                        playerSprites[facing][frame][part][6] = stream.readByte() & 0xff;
                        playerSprites[facing][frame][part][7] = stream.readByte() & 0xff;
                    }
                }
                stream.close();
            }
            // ball and effect sprite frames
            stream = new DataInputStream(getClass().getResourceAsStream(resourceNames[127]));
            effectSprites = new int[stream.readByte()][][];
            spriteNames = new String[effectSprites.length];
            for (int frame = 0; frame < effectSprites.length; frame++) {
                spriteNames[frame] = stream.readUTF();
                effectSprites[frame] = new int[stream.readByte()][];
                for (int part = 0; part < effectSprites[frame].length; part++) {
                    effectSprites[frame][part] = new int[8];
                    effectSprites[frame][part][0] = stream.readByte();
                    effectSprites[frame][part][1] = stream.readByte();
                    effectSprites[frame][part][2] = stream.readByte();
                    effectSprites[frame][part][3] = stream.readByte();
                    effectSprites[frame][part][4] = stream.readByte() & 0xff;
                    effectSprites[frame][part][5] = stream.readByte() & 0xff;
                    effectSprites[frame][part][6] = stream.readByte() & 0xff;
                    effectSprites[frame][part][7] = stream.readByte() & 0xff;
                }
            }
            stream.close();
            // animations
            for (int anim = 0; anim < 40; anim++) {
                stream = new DataInputStream(getClass().getResourceAsStream(resourceNames[128 + anim]));
                animations[anim] = new int[stream.readByte()][];
                for (int step = 0; step < animations[anim].length; step++) {
                    animations[anim][step] = new int[5];
                    animations[anim][step][0] = stream.readByte();
                    animations[anim][step][1] = stream.readByte();
                    animations[anim][step][2] = stream.readByte();
                    animations[anim][step][3] = stream.readByte();
                    animations[anim][step][4] = stream.readByte();
                }
                stream.close();
            }
        } catch (Exception e) {
            return;
        } finally {
            // Closes the last opened stream and ignores any error.
            try {
                stream.close();
                stream = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Requests a state and sets subState at once; the state itself changes at the end of update.
     */
    public void setState(int next, int sub) {
        nextState = next;
        subState = sub;
    }

    // numeric keys to game key codes
    public int mapKeyCode(int key) {
        // Maps the number keys 2, 4, 6, 8 and 5 to 12, 13, 14, 15 and 16. Every other code passes
        // through unchanged.
        int map = key;
        if (key == 4) {
            map = 13;
        }
        if (key == 6) {
            map = 14;
        }
        if (key == 2) {
            map = 12;
        }
        if (key == 8) {
            map = 15;
        }
        if (key == 5) {
            map = 16;
        }
        return map;
    }

    public int mapHeldKeys(int keys) {
        // Adds bits 0x2000, 0x4000, 0x1000 and 0x8000 for held bits 0x10, 0x40, 4 and 0x100,
        // keeping the original bits. handleInput reads 0x2000 and 0x4000 for walking.
        int maps = keys;
        if ((keys & 0x10) != 0) {
            maps |= 0x2000;
        }
        if ((keys & 0x40) != 0) {
            maps |= 0x4000;
        }
        if ((keys & 4) != 0) {
            maps |= 0x1000;
        }
        if ((keys & 0x100) != 0) {
            maps |= 0x8000;
        }
        return maps;
    }

    private long seedRandomNow() {
        // Seeds the shared Random with the current time and returns that time.
        long now = System.currentTimeMillis();
        setRandomSeed(now);
        return now;
    }

    private void setRandomSeed(long seed) {
        random = new Random(seed);
    }

    // random number from 0 to range - 1
    public int rand(int range) {
        // Takes the low 20 bits (0 to 1048575), multiplies by range and shifts right 20, giving 0
        // to range - 1 while the product fits in an int. Example: range 100 and bits 524288 give
        // 50.
        return (random.nextInt() & 0xfffff) * range >> 20;
    }

    public int abs(int value) {
        if (value < 0) {
            value *= -1;
        }
        return value;
    }

    /**
     * Keeps a slot already loaded with the same palette id. Otherwise the slot is freed and
     * rebuilt with the palette read from resource palette, imageIds records it, and the input
     * state is reset.
     */
    public void loadCachedImage(int slot, int resource, int palette) {
        if (images[slot] != null && imageIds[slot] == palette) {
            return;
        }
        if (images[slot] != null) {
            images[slot] = null;
        }
        if (palette != -1) {
            createImage(slot, resource, readResource(resourceNames[palette]));
        } else {
            createImage(slot, resource, null);
        }
        imageIds[slot] = palette;
        input.reset();
    }

    /**
     * Fills a slot from a resource. With a palette, the file's bytes are read, the first "PLTE"
     * marker found, and the palette bytes copied over the bytes right after it before decoding.
     * Without one, the image is created by name, and an error leaves the slot as it was.
     */
    public void createImage(int slot, int resource, byte[] palette) {
        try {
            if (palette != null) {
                InputStream in = getClass().getResourceAsStream(resourceNames[resource]);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                for (int read = in.read(); read >= 0; read = in.read()) {
                    output.write(read);
                }
                byte[] png = output.toByteArray();
                int pos = 0;
                // find the PNG "PLTE" chunk and replace its palette
                while (pos < png.length) {
                    if (png[pos] != 'P' || png[pos + 1] != 'L' || png[pos + 2] != 'T' || png[pos + 3] != 'E') {
                        pos++;
                        continue;
                    }
                    for (int i = 0; i < palette.length; i++) {
                        png[pos + 4 + i] = palette[i];
                    }
                    break;
                }
                images[slot] = Image.createImage(png, 0, png.length);
                in.close();
                output.close();
                output = null;
            } else {
                images[slot] = Image.createImage(resourceNames[resource]);
            }
        } catch (Exception e) {
        }
        runGc();
    }

    /**
     * Reads a whole resource into a byte array, or returns null on any error, closing both streams
     * either way.
     */
    public byte[] readResource(String name) {
        ByteArrayOutputStream out = null;
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(name);
            out = new ByteArrayOutputStream();
            for (int read = in.read(); read >= 0; read = in.read()) {
                out.write(read);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // load an image slot, dropping the other images of its group
    public void loadImageSlot(int slot, int resource, int palette) {
        // Slots 88 to 94, 4 to 6, 7 to 9, 10 to 12, 13 to 15, 16 to 18, 19 to 21 and 22 to 29 form
        // groups. Loading one frees the others in its group, so at most one per group is held. An
        // already loaded slot is kept, and palette -1 loads the plain image.
        if (slot >= 88 && 94 >= slot) {
            for (int i = 88; i <= 94; i++) {
                if (i != slot) {
                    images[i] = null;
                }
            }
        }
        if (slot >= 4 && 6 >= slot) {
            for (int i = 4; i <= 6; i++) {
                if (i != slot) {
                    images[i] = null;
                }
            }
        }
        if (slot >= 7 && 9 >= slot) {
            for (int i = 7; i <= 9; i++) {
                if (i != slot) {
                    images[i] = null;
                }
            }
        }
        if (slot >= 10 && 12 >= slot) {
            for (int i = 10; i <= 12; i++) {
                if (i != slot) {
                    images[i] = null;
                }
            }
        }
        if (slot >= 13 && 15 >= slot) {
            for (int i = 13; i <= 15; i++) {
                if (i != slot) {
                    images[i] = null;
                }
            }
        }
        if (slot >= 16 && 18 >= slot) {
            for (int i = 16; i <= 18; i++) {
                if (i != slot) {
                    images[i] = null;
                }
            }
        }
        if (slot >= 19 && 21 >= slot) {
            for (int i = 19; i <= 21; i++) {
                if (i != slot) {
                    images[i] = null;
                }
            }
        }
        if (slot >= 22 && 29 >= slot) {
            for (int i = 22; i <= 29; i++) {
                if (i != slot) {
                    images[i] = null;
                }
            }
        }
        if (images[slot] != null) {
            return;
        }
        if (palette == -1) {
            createImage(slot, resource, null);
        } else {
            loadCachedImage(slot, resource, palette);
        }
    }
}
