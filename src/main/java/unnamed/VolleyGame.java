/*
 * Runs the menus, story scenes, match setup, collection screens and ending credits of a match game
 * as a state machine driven by the canvas. handleKey takes a key code and the current state number
 * and returns the state to switch to, while drawScene paints whatever state it is given. Progress,
 * unlock flags and the sound setting live in the 12-byte saveData record: loadOrInitSave reads it
 * or creates it, and writeSaveRecord stores it after changes that should persist. A story step
 * flows from loadStoryStep, which picks a script from progress and mode, to loadStory, which
 * parses it, to advanceStory, which steps through its lines once per call, to drawStoryScreen,
 * which composes one line off screen. Cursor rows, return targets and effect timers are static
 * fields shared between calls. A script must be loaded before advanceStory or drawStoryScreen
 * reads storyData.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class VolleyGame implements Labels {
	public static int idleTicks = 0;
	public static int interruptTicks = 0;
	/**
	 * Cache of wrapped credit lines. drawScrollingList refills it only when MenuState.scrollDirty
	 * is set, and it stays null until that first fill.
	 */
	public static String[] wrappedLines;
	public VolleyScreen canvas;
	public OffsetPainter renderer;
	/**
	 * Row cursor shared by every menu state. It is static, so drawScene sees the row that
	 * handleKey last set. Transitions either reset it or set the row the next menu should open on,
	 * such as 1 for the second start-menu row or 2 for the collection row of the main menu.
	 */
	public static int subState = 0;
	/**
	 * Cursor of the two-row confirm overlays in states 1 and 4: 0 is the acting row and 1 the
	 * other. Both overlays open with 1 selected, so an immediate confirm takes the non-acting
	 * branch.
	 */
	public static int choice = 0;
	public static int[] spriteIds;
	public int gameMode;
	/**
	 * Mode constants 0 to 4, assigned in the static block. gameMode holds one of them and decides
	 * how the shared team, special, retry and result screens behave.
	 */
	public static int modeMenu;
	public static int modeStory;
	public static int modeVersus;
	public static int modeCollection;
	public static int modeEnding;
	public int cursorPos;
	public int padX;
	public int padY;
	/**
	 * Info-box texts, chosen by screen. Row 0 is for the main menu, 1 and 2 for the start menu and
	 * its confirm overlay, and 3 for the rules screen. Rows 4 to 11 belong to specials 0 to 7, row
	 * 12 to a locked special, row 13 to the retry menu, and row 14 to an unlocked special
	 * otherwise.
	 */
	public static final String[][] menuTexts;
	/**
	 * Row labels for drawSelectList, by screen. 0 is the start menu, 1 the story retry menu, 2 the
	 * versus retry menu, 3 the rules screen and 4 the system menu. 5 is the system menu's
	 * return-to-title overlay and 6 the start menu's clear-save overlay.
	 */
	public static final String[][] buttonLabels;
	public static final String[] specialNames;
	public static final String[] venueNames;
	public static final String[] scoreLabels;
	public static final String[] rulesLabels;
	public static final String[] toggleLabels;
	/**
	 * Entry 0 is shown over the team screen while newTeam is above 0. Entry 1 is shown over the
	 * specials screen while newSpecial is above 0.
	 */
	public static final String[][] obtainedMessages;
	/**
	 * Image slot per team, for side 0 (tableKeysA) and side 1 (tableKeysB), indexed 0 to 11. Teams
	 * 0 to 2 share slot 48 or 52, which are the default body images drawPanel uses for characters
	 * 0 and 1. drawPanelFrame loads them with a different third argument per team and passes them
	 * as the body override.
	 */
	public static final byte[] tableKeysA;
	public static final byte[] tableKeysB;
	public static final String[] helpTexts;
	/**
	 * Eight help pages, indexed by subState in state 15. helpTexts holds the matching title drawn
	 * above each page.
	 */
	public static final String[][] helpPages;
	/**
	 * Credit pages, indexed by chapter in state 16. chapter runs from 0 to 6, so all seven entries
	 * are shown in turn.
	 */
	public static final String[][] characterInfo;
	/**
	 * Selected team, 0 to 11. The team screen only moves it onto teams whose bit is set in the
	 * flag set at saveData offset 4.
	 */
	private int teamCursor;
	/**
	 * Selected special, 0 to 7. It is checked against the bit set at offset 6 before it can be
	 * chosen.
	 */
	private int specialCursor;
	/**
	 * Selected opponent, 0 to 10, checked against the bit set at offset 7. In story mode
	 * prepareStoryMatch overwrites it from progress.
	 */
	private int opponentCursor;
	/**
	 * Selected venue, 0 to 6, checked against the bit set at offset 9.
	 */
	private int venueCursor;
	/**
	 * Rule set, 0 or 1. It indexes scoreLabels and rulesLabels and is passed to canvas.startRound.
	 */
	private int ruleToggle;
	/**
	 * Current soft-key indexes into softKeyLabels. The saved pair holds them while the system menu
	 * is open.
	 */
	private int leftSoftKey;
	private int rightSoftKey;
	private int savedLeftSoftKey;
	private int savedRightSoftKey;
	private final int maxTeams;
	private final int maxPlayers;
	private final int maxRounds;
	private final int maxTurns;
	/**
	 * Index 0 is null, which setSoftKeys passes for a key with no label. Indexes 1 to 6 are the
	 * labels used by the setSoftKeys calls here.
	 */
	public static final String[] softKeyLabels;
	/**
	 * When not -1, backing out of the system menu passes this value and returnState to
	 * canvas.setState instead of returning a state. Every exit from the system menu resets it to
	 * -1.
	 */
	public static int returnCanvasState;
	/**
	 * State the system menu returns to on key 17, recorded when the menu was opened; -1 when there
	 * is none.
	 */
	public static int returnState;
	/**
	 * Holds whichever cursor the opening state uses (menu row, team, special or opponent) while
	 * the system menu is open.
	 */
	public static int savedRow;
	/**
	 * Set by loadStoryStep to the result option when a story result script loads, and 0 otherwise.
	 * State 11 compares it with resultWin.
	 */
	private int matchResult;
	/**
	 * Team just unlocked by grantStoryUnlocks, or -1. While it is above 0, the team screen shows
	 * the notice and waits for confirm before anything else. Team 0 is never reported, because the
	 * checks use > 0.
	 */
	private int newTeam;
	/**
	 * Special just unlocked, or -1. It is cleared when the notice on the specials screen is
	 * confirmed.
	 */
	private int newSpecial;
	/**
	 * Shared countdown with two uses. For the match-intro and opponent slides it starts at 4, and
	 * drawScene lowers it per draw and multiplies it by 40 px. In the ending credits it is the
	 * phase timer, which handleKey changes per call.
	 */
	private int animTimer;
	/**
	 * True while a confirm overlay is open in state 1 or 4. Keys then move choice instead of
	 * subState.
	 */
	private boolean confirming;
	/**
	 * Last cue of 104 or below, replayed by replayCue. It is 97 until another such cue is played.
	 */
	private int lastCue;
	/**
	 * Ending-credit phase, 0 to 5. In phase 0 the page slides towards x 120, phase 2 holds it,
	 * phase 1 slides it left, phase 3 hides it, phase 4 moves the badge and phase 5 waits for
	 * confirm.
	 */
	public int phase;
	/**
	 * Credit page index into characterInfo and drawBackdrop, advanced after each phase-3 gap. Once
	 * it reaches 6, the credits move to the badge phase instead of another page.
	 */
	public int chapter;
	/**
	 * Persistent record. [0] is the sound flag, where 1 makes playCue stop tracks instead of
	 * playing. [1] and [2] start at 60 and [3] is story progress 0 to 12. [4–5] hold team bits,
	 * [6] special bits, [7–8] opponent bits and [9] venue bits. [10] and [11] hold the team and
	 * special saved for continuing.
	 */
	public byte[] saveData;
	public int resultWin;
	public int resultLoss;
	/**
	 * Line records of the loaded script, 11 bytes per line, read at lineIndex * 11 + field. It is
	 * null until loadStory succeeds.
	 */
	public byte[] storyData;
	public String[] storyLines;
	public int lineIndex;
	/**
	 * Line count as read from the script. advanceStory wraps lineIndex back to 0 once it reaches
	 * this value.
	 */
	public int lineCount;
	/**
	 * Characters of the current line revealed so far. drawStoryScreen grows it by one per call
	 * while no effect runs.
	 */
	public int visibleChars;
	/**
	 * Positions of the first two '$' signs in the current line, with 0 meaning none.
	 * refreshStoryDollars sets entries 0 and 1; entry 2 keeps its initial 0.
	 */
	public int[] dollarPositions;
	/**
	 * Follow-up of the current script. The text "null" ends the chain; any other value is parsed
	 * as a number, and 168 is added to pick the next script resource.
	 */
	public String storyTag;
	/**
	 * Scene mode from the script. 0 clears the story image to black, 1 fills it with colour
	 * 268435455, and 2 or more draws scene storyMode - 2. prepareStoryMatch uses the same offset
	 * for the venue.
	 */
	public int storyMode;
	/**
	 * True once the current line is fully shown, so the next confirm advances to the next line
	 * instead of revealing.
	 */
	public static boolean lineDone;
	/**
	 * Track byte from the script, played as cue storyTrack + 97 on the first advanceStory call
	 * after loading.
	 */
	public int storyTrack;
	public boolean trackStarted;
	/**
	 * Set after drawStoryScreen has set the story soft keys. loadStory clears it, so each script
	 * sets them once.
	 */
	public boolean storyInit;
	/**
	 * Remaining steps of the current line's effect. It is set to 10 when a line with flags above 0
	 * starts. advanceStory counts it down and ignores keys meanwhile.
	 */
	public static int effectTimer;
	/**
	 * Effect bits of the current line, as drawStoryScreen uses them. 0x1 shakes the image, and 0x2
	 * and 0x4 flash black and white on odd timer values. 0x8 and 0x10 draw closing black and white
	 * stripes, and 0x20 and 0x40 draw opening black and white stripes.
	 */
	public static int effectFlags;
	/**
	 * Offset of the final copy of the story image; it is nonzero only during a 0x1 shake.
	 */
	public static int shakeX;
	public static int shakeY;

	/**
	 * Starts every cursor at 0 and the unlock notices at -1. saveData stays twelve zero bytes
	 * until loadOrInitSave fills it, so hasBit(4, 0) is false until then.
	 */
	public VolleyGame(VolleyScreen canvas) {
		this.renderer = new OffsetPainter();
		this.gameMode = 0;
		this.cursorPos = 0;
		this.padX = 8;
		this.padY = 12;
		this.teamCursor = 0;
		this.specialCursor = 0;
		this.opponentCursor = 0;
		this.venueCursor = 0;
		this.ruleToggle = 0;
		this.leftSoftKey = 0;
		this.rightSoftKey = 0;
		this.savedLeftSoftKey = 0;
		this.savedRightSoftKey = 0;
		this.maxTeams = 10;
		this.maxPlayers = 10;
		this.maxRounds = 10;
		this.maxTurns = 10;
		this.matchResult = -1;
		this.newTeam = -1;
		this.newSpecial = -1;
		this.animTimer = 0;
		this.confirming = false;
		// 97 is also the cue handleKey plays on entering the main menu, so a replay before any
		// other remembered cue plays that one.
		this.lastCue = 97;
		this.phase = 0;
		this.chapter = 0;
		this.saveData = new byte[12];
		// These are the two result codes that loadStoryStep compares option against.
		this.resultWin = 1;
		this.resultLoss = 2;
		this.storyData = null;
		this.storyLines = null;
		this.lineIndex = 0;
		this.lineCount = 0;
		this.visibleChars = 0;
		this.dollarPositions = new int[] { 0, 0, 0 };
		this.storyTag = null;
		this.storyMode = 0;
		this.storyTrack = 0;
		this.trackStarted = false;
		this.storyInit = false;
		this.canvas = canvas;
		MenuState.loadMenuImage();
	}

	/**
	 * Returns the state to switch to, or -1 to stay. Key use: 12/15 step through vertical lists,
	 * 13/14 step sideways, 16 confirms, 17 backs out, and 18 opens the system menu (state 4).
	 * Before opening it, 18 stores the cursor in savedRow and the calling state in returnState.
	 * Branches that only move a cursor may return -1 early.
	 */
	public int handleKey(final int key, final int state) {
		// Return value of the call. It stays -1 unless a branch chooses a state; the early returns
		// inside the cursor searches also return it unchanged.
		int cue = -1;
		// After a resume, the remembered cue is replayed once six more key calls have passed.
		// idleTicks only counts while GameView.resumed is set. The canvas's interruptTicks is
		// reset too, so the next resume starts both counts from 0.
		if (GameView.resumed) {
			++VolleyGame.idleTicks;
		}
		if (VolleyGame.idleTicks > 5) {
			GameView.resumed = false;
			VolleyGame.idleTicks = 0;
			VolleyGame.interruptTicks = 0;
			this.replayCue();
		}
		// State -1 is the entry into the main menu. The team, special and opponent cursors, the
		// timer, the overlay flag and both row cursors are reset, and 0 is returned so the main
		// menu shows.
		if (state == -1) {
			cue = 0;
			this.playCue(97);
			this.setSoftKeys(2, 0);
			this.setGameMode(VolleyGame.modeMenu);
			this.specialCursor = 0;
			this.teamCursor = 0;
			this.opponentCursor = 0;
			this.animTimer = 0;
			VolleyGame.subState = 0;
			VolleyGame.choice = 0;
			this.confirming = false;
		} else if (state == 0) {
			// Four rows that wrap, so moving up from row 0 goes to row 3.
			if (key == 12) {
				VolleyGame.subState = this.prevIndex(VolleyGame.subState, 4);
			} else if (key == 15) {
				VolleyGame.subState = this.nextIndex(VolleyGame.subState, 4);
			} else if (key == 16) {
				// Main menu row n leads to state n + 1 and sets the matching game mode. Row 3
				// opens the system menu with returnState 0, so backing out returns to state 0.
				cue = VolleyGame.subState + 1;
				switch (VolleyGame.subState + 1) {
				case 1: {
					this.setGameMode(VolleyGame.modeStory);
					VolleyGame.subState = 0;
					// saveData[3] is story progress, so any saved progress opens the start menu on
					// its second row.
					if (this.saveData[3] > 0) {
						VolleyGame.subState = 1;
					}
					this.setSoftKeys(1, 0);
					break;
				}
				case 2: {
					this.setGameMode(VolleyGame.modeVersus);
					VolleyGame.subState = 0;
					break;
				}
				case 3: {
					this.setGameMode(VolleyGame.modeCollection);
					VolleyGame.subState = 0;
					// A team unlock still pending from the story is shown first, with cue 105 and
					// no soft-key labels.
					if (this.newTeam > 0) {
						this.teamCursor = this.newTeam;
						VolleyScreen.stopAllTracks(0);
						this.playCue(105);
						this.setSoftKeys(0, 0);
						break;
					}
					break;
				}
				case 4: {
					// subState is still 3 here, so backing out of the system menu restores the
					// main-menu row it came from. The returned cue is 4.
					VolleyGame.savedRow = VolleyGame.subState;
					VolleyGame.returnState = 0;
					VolleyGame.subState = 0;
					this.pushSoftKeys();
					this.setSoftKeys(1, 0);
					break;
				}
				}
			} else if (key == 17) {
				// Key 17 leaves through canvas.setState(1, -1) and returns -1, clearing both
				// return targets.
				this.canvas.setState(1, -1);
				VolleyGame.returnCanvasState = -1;
				VolleyGame.returnState = -1;
			}
		} else if (state == 1) {
			// Clear-save overlay. Choice 0 resets progress to 0, saves and starts the opening
			// script, returning 9. Any other choice only closes the overlay.
			if (this.confirming) {
				if (key == 12 || key == 15) {
					VolleyGame.choice = this.nextIndex(VolleyGame.choice, 2);
				} else if (key == 16) {
					this.confirming = false;
					if (VolleyGame.choice == 0) {
						this.saveData[3] = 0;
						this.writeSaveRecord();
						cue = 9;
						this.loadStoryStep(cue, 0);
						VolleyGame.choice = 0;
					}
				} else if (key == 17) {
					this.confirming = false;
				}
			} else if (key == 12) {
				VolleyGame.subState = this.prevIndex(VolleyGame.subState, 2);
			} else if (key == 15) {
				VolleyGame.subState = this.nextIndex(VolleyGame.subState, 2);
			} else if (key == 16) {
				// Row 0 starts a new story from team 0 and special 0. With saved progress it first
				// opens the overlay above.
				if (VolleyGame.subState == 0) {
					this.specialCursor = 0;
					this.teamCursor = 0;
					if (this.saveData[3] > 0) {
						this.confirming = true;
						VolleyGame.choice = 1;
					} else {
						cue = 9;
						this.loadStoryStep(cue, 0);
					}
				} else if (this.saveData[3] > 0) {
					this.specialCursor = this.saveData[11];
					this.teamCursor = this.saveData[10];
					cue = this.loadStoryStep(9, 0);
					VolleyGame.subState = 0;
				}
			} else if (key == 17) {
				cue = 0;
				this.setGameMode(VolleyGame.modeMenu);
				this.setSoftKeys(2, 0);
				VolleyGame.subState = 0;
			}
		} else if (state == 2) {
			// States 2 and 3 pass straight on, whatever the key: state 2 goes to the opponent
			// select (12) and state 3 to the team screen (6).
			cue = 12;
			this.setSoftKeys(1, 6);
		} else if (state == 3) {
			cue = 6;
			this.setSoftKeys(1, 4);
		} else if (state == 4) {
			// Return-to-title overlay. Choice 0 leaves through canvas.setState(1, -1) and clears
			// every setup cursor; any other choice reopens the menu on row 2. The save is written
			// in both cases.
			if (this.confirming) {
				if (key == 12 || key == 15) {
					VolleyGame.choice = this.nextIndex(VolleyGame.choice, 2);
				} else if (key == 16) {
					if (VolleyGame.choice == 0) {
						this.canvas.setState(1, -1);
						VolleyGame.returnCanvasState = -1;
						VolleyGame.returnState = -1;
						this.specialCursor = 0;
						this.teamCursor = 0;
						this.opponentCursor = 0;
						this.venueCursor = 0;
						this.ruleToggle = 0;
					} else {
						this.confirming = false;
						VolleyGame.subState = 2;
					}
					this.writeSaveRecord();
				} else if (key == 17) {
					this.confirming = false;
					VolleyGame.subState = 2;
				}
			} else if (key == 12) {
				// Three wrapping rows: row 0 opens help, row 1 toggles sound and row 2 asks to
				// return to the title.
				VolleyGame.subState = this.prevIndex(VolleyGame.subState, 3);
			} else if (key == 15) {
				VolleyGame.subState = this.nextIndex(VolleyGame.subState, 3);
			} else if (key == 14) {
				if (VolleyGame.subState == 1) {
					// Row 1 flips the sound byte between 0 and 1. All tracks are always stopped, and
					// turning sound back on replays the last cue.
					this.saveData[0] ^= 0x1;
					VolleyScreen.stopAllTracks(0);
					if (this.saveData[0] != 1) {
						this.replayCue();
					}
				}
			} else if (key == 13) {
				if (VolleyGame.subState == 1) {
					this.saveData[0] ^= 0x1;
					VolleyScreen.stopAllTracks(0);
					if (this.saveData[0] != 1) {
						this.replayCue();
					}
				}
			} else if (key == 16) {
				// Row 0 returns 15. visible makes drawOptionMenu wrap the help text, and
				// scrollDirty forces that wrapping on the first draw.
				if (VolleyGame.subState == 0) {
					cue = 15;
					MenuState.visible = true;
					MenuState.scrollDirty = true;
					VolleyGame.subState = 0;
				} else if (VolleyGame.subState == 1) {
					this.saveData[0] ^= 0x1;
					VolleyScreen.stopAllTracks(0);
					if (this.saveData[0] != 1) {
						this.replayCue();
					}
				} else if (VolleyGame.subState == 2) {
					this.confirming = true;
					VolleyGame.choice = 1;
				}
			} else if (key == 17) {
				// With returnCanvasState other than -1, control passes to canvas.setState; otherwise the
				// stored returnState is returned as the next state. subState gets savedRow back, then
				// all three are reset to -1 for the next visit.
				if (VolleyGame.returnCanvasState == 3) {
					VolleyGame.savedRow = VolleyGame.subState;
				}
				if (VolleyGame.returnCanvasState != -1) {
					this.canvas.setState(VolleyGame.returnCanvasState, VolleyGame.returnState);
				} else {
					cue = VolleyGame.returnState;
				}
				VolleyGame.subState = VolleyGame.savedRow;
				VolleyGame.returnCanvasState = -1;
				VolleyGame.returnState = -1;
				VolleyGame.savedRow = -1;
				// popSoftKeys brings back the labels stored on entry. The save is written so that
				// a sound change persists.
				this.popSoftKeys();
				this.writeSaveRecord();
			}
		} else if (state == 15) {
			// Help has 8 pages. scrollDirty forces the new page to be rewrapped.
			if (key == 13) {
				VolleyGame.subState = this.prevIndex(VolleyGame.subState, 8);
				MenuState.scrollDirty = true;
			} else if (key == 14) {
				VolleyGame.subState = this.nextIndex(VolleyGame.subState, 8);
				MenuState.scrollDirty = true;
			} else if (key == 17) {
				// Back from help returns 4, the system menu, and turns text wrapping off again.
				cue = 4;
				MenuState.visible = false;
				VolleyGame.subState = 0;
			}
		} else if (state == 5) {
			// State 5 moves on to the team screen on confirm only.
			if (key == 16) {
				cue = 6;
			}
		} else if (state == 6) {
			// Team screen in collection mode. Left and right browse teams, 17 returns to the main
			// menu, and 18 opens the specials screen instead of the system menu.
			if (this.getGameMode() == VolleyGame.modeCollection) {
				// A pending team notice blocks every other key until confirm dismisses it. Cue 97
				// then plays in place of 105.
				if (this.newTeam > 0) {
					if (key == 16) {
						this.newTeam = -1;
						VolleyScreen.stopAllTracks(1);
						this.playCue(97);
						this.setSoftKeys(1, 4);
					}
				} else if (key == 13) {
					// Backward wrap-around search over the 12 teams, where (cursor + 11) % 12 is
					// cursor − 1 modulo 12. From cursor 0, with teams 0 and 5 unlocked, it tries
					// 11, 10 and so on down to 5, and stops there. When no other team is unlocked,
					// the loop ends back at the cursor and the cursor stays.
					for (int i = (this.teamCursor + 11) % 12; i != this.teamCursor; i = (i + 11) % 12) {
						if (this.hasBit(4, i)) {
							this.teamCursor = i;
							return cue;
						}
					}
				} else if (key == 14) {
					// Forward version of the same search, stepping (i + 1) % 12.
					for (int j = (this.teamCursor + 1) % 12; j != this.teamCursor; j = (j + 1) % 12) {
						if (this.hasBit(4, j)) {
							this.teamCursor = j;
							return cue;
						}
					}
				} else if (key == 17) {
					// Back from the collection lands on main-menu row 2, the row that opened it.
					this.specialCursor = 0;
					this.teamCursor = 0;
					VolleyGame.choice = 0;
					cue = 0;
					VolleyGame.subState = 2;
					this.setSoftKeys(2, 0);
				} else if (key == 18) {
					// A pending special unlock moves the special cursor onto it and clears the
					// labels, as on the story path.
					this.setSoftKeys(1, 3);
					if (this.newSpecial > 0) {
						this.specialCursor = this.newSpecial;
						VolleyScreen.stopAllTracks(0);
						this.playCue(105);
						this.setSoftKeys(0, 0);
					}
					cue = 7;
					MenuState.ready = true;
				}
			} else if (this.newTeam > 0) {
				if (key == 16) {
					this.newTeam = -1;
					VolleyScreen.stopAllTracks(1);
					this.playCue(97);
					this.setSoftKeys(0, 6);
				}
			} else if (key == 13) {
				for (int k = (this.teamCursor + 11) % 12; k != this.teamCursor; k = (k + 11) % 12) {
					if (this.hasBit(4, k)) {
						this.teamCursor = k;
						return cue;
					}
				}
			} else if (key == 14) {
				for (int l = (this.teamCursor + 1) % 12; l != this.teamCursor; l = (l + 1) % 12) {
					if (this.hasBit(4, l)) {
						this.teamCursor = l;
						return cue;
					}
				}
			} else if (key == 16) {
				// In modeEnding, confirm leaves for the title.
				if (this.getGameMode() == VolleyGame.modeEnding) {
					this.setSoftKeys(2, 0);
					this.canvas.setState(1, -1);
					VolleyGame.returnCanvasState = -1;
					VolleyGame.returnState = -1;
					this.specialCursor = 0;
					this.teamCursor = 0;
					this.opponentCursor = 0;
					this.venueCursor = 0;
					this.ruleToggle = 0;
				} else {
					// Any other mode goes to the specials list (7). A newly unlocked special is
					// selected and announced there first.
					this.setSoftKeys(1, 6);
					if (this.newSpecial > 0) {
						this.specialCursor = this.newSpecial;
						VolleyScreen.stopAllTracks(0);
						this.playCue(105);
						this.setSoftKeys(0, 0);
					}
					cue = 7;
					MenuState.ready = true;
				}
			} else if (key == 17) {
				// Back is only handled in versus, where it returns to the opponent select. In
				// story mode key 17 does not leave the team screen.
				if (this.getGameMode() == VolleyGame.modeVersus) {
					cue = 12;
					this.setSoftKeys(1, 6);
				}
			} else if (key == 18) {
				// While the system menu is open, savedRow holds the team cursor.
				VolleyGame.savedRow = this.teamCursor;
				VolleyGame.returnState = state;
				cue = 4;
				VolleyGame.subState = 0;
				this.pushSoftKeys();
				this.setSoftKeys(1, 0);
			}
		} else if (state == 7) {
			// Specials screen in collection mode. It only browses and toggles details: confirm
			// does nothing, and 17 or 18 go back to the team screen.
			if (this.getGameMode() == VolleyGame.modeCollection) {
				// A pending special notice blocks the list until confirm. Cue 114 plays and then
				// 97, which also makes 97 the remembered cue.
				if (this.newSpecial > 0) {
					if (key == 16) {
						this.newSpecial = -1;
						VolleyScreen.stopAllTracks(1);
						this.playCue(114);
						this.playCue(97);
						this.setSoftKeys(1, 6);
					}
				} else {
					// Each block clears leftHeld, so at most one of them runs per call and a
					// request flips closed exactly once.
					if (MenuState.leftHeld && MenuState.closed) {
						MenuState.leftHeld = false;
						MenuState.closed = false;
						MenuState.scrollDirty = true;
					}
					if (MenuState.leftHeld && !MenuState.closed) {
						MenuState.leftHeld = false;
						MenuState.closed = true;
						MenuState.scrollDirty = true;
					}
					if (key == 12) {
						// Eight specials that wrap, so moving up from 0 gives 7. Locked ones can
						// still be highlighted.
						this.specialCursor = this.prevIndex(this.specialCursor, 8);
					} else if (key == 15) {
						this.specialCursor = this.nextIndex(this.specialCursor, 8);
					} else if (key == 17 || key == 18) {
						MenuState.closed = false;
						cue = 6;
						this.setSoftKeys(1, 4);
					}
				}
			} else if (this.newSpecial > 0) {
				if (key == 16) {
					this.newSpecial = -1;
					VolleyScreen.stopAllTracks(1);
					this.playCue(114);
					this.playCue(97);
					this.setSoftKeys(1, 6);
				}
			} else {
				if (MenuState.leftHeld && MenuState.closed) {
					MenuState.leftHeld = false;
					MenuState.closed = false;
					MenuState.scrollDirty = true;
				}
				if (MenuState.leftHeld && !MenuState.closed) {
					MenuState.leftHeld = false;
					MenuState.closed = true;
					MenuState.scrollDirty = true;
				}
				if (key == 12) {
					this.specialCursor = this.prevIndex(this.specialCursor, 8);
				} else if (key == 15) {
					this.specialCursor = this.nextIndex(this.specialCursor, 8);
				} else if (key == 16) {
					// Only unlocked specials can be chosen; a locked one just plays cue 109. In
					// modeStory the choice is saved for Continue before the pre-match script
					// starts.
					if (this.hasBit(6, this.specialCursor)) {
						this.playCue(114);
						VolleyGame.subState = 0;
						if (this.getGameMode() == VolleyGame.modeStory) {
							this.saveData[10] = (byte) this.teamCursor;
							this.saveData[11] = (byte) this.specialCursor;
							this.writeSaveRecord();
							cue = this.loadStoryStep(10, 0);
						} else {
							cue = 14;
							MenuState.closed = false;
							this.setSoftKeys(1, 6);
						}
					} else {
						this.playCue(109);
					}
				} else if (key == 17) {
					if (this.getGameMode() == VolleyGame.modeVersus) {
						this.setSoftKeys(1, 6);
					} else {
						this.setSoftKeys(0, 6);
					}
					MenuState.closed = false;
					cue = 6;
				} else if (key == 18) {
					VolleyGame.savedRow = this.specialCursor;
					VolleyGame.returnState = state;
					MenuState.closed = false;
					cue = 4;
					VolleyGame.subState = 0;
					this.pushSoftKeys();
					this.setSoftKeys(1, 0);
				}
			}
		} else if (state == 8) {
			// The intro waits for confirm. Then both tracks stop, cue 114 plays and the round
			// starts with all five setup values; 3999 is returned as the next state.
			if (key == 16) {
				VolleyScreen.stopAllTracks(0);
				VolleyScreen.stopAllTracks(1);
				this.playCue(114);
				this.canvas.startRound(this.teamCursor, this.specialCursor, this.opponentCursor, this.venueCursor,
						this.ruleToggle);
				cue = 3999;
			}
		} else if (state == 9) {
			// The opening script ends either at once on key 18, or when advanceStory returns false
			// after its last line and any chained scripts.
			if (!this.advanceStory(key) || key == 18) {
				// For action 6, loadStoryStep loads a script only at progress 12 (the ending, which
				// returns 16). Otherwise it returns 6 and just sets the labels.
				cue = this.loadStoryStep(6, 0);
				// A team unlocked when progress advanced is shown first on the team screen.
				if (this.newTeam > 0 && cue == 6) {
					this.teamCursor = this.newTeam;
					VolleyScreen.stopAllTracks(0);
					this.playCue(105);
					this.setSoftKeys(0, 0);
				}
			}
		} else if (state == 10) {
			if (!this.advanceStory(key) || key == 18) {
				// End of the pre-match script: a 4-frame slide-in and cue 107, then
				// prepareStoryMatch sets the opponent, rules and venue for the current progress.
				cue = 8;
				this.animTimer = 4;
				VolleyScreen.stopAllTracks(0);
				this.playCue(107);
				this.setSoftKeys(0, 0);
				this.prepareStoryMatch();
			}
		} else if (state == 11) {
			if (!this.advanceStory(key) || key == 18) {
				// In versus the result script leads to the retry menu with cue 97, whatever the
				// result.
				if (this.getGameMode() == VolleyGame.modeVersus) {
					cue = 13;
					VolleyGame.subState = 0;
					this.setSoftKeys(0, 0);
					this.playCue(97);
				} else if (this.getMatchResult() == this.resultWin) {
					// matchResult equal to resultWin counts as a win: unlocks are computed,
					// progress advances and the next opening script loads. Anything else leads to
					// the retry menu (state 13).
					this.grantStoryUnlocks();
					// advanceStoryProgress runs after grantStoryUnlocks, so the unlock tables are
					// read with the progress of the match just won. The write then stores both the
					// unlocks and the new progress.
					cue = this.advanceStoryProgress();
					if (cue == 6 && this.newTeam > 0) {
						this.teamCursor = this.newTeam;
						VolleyScreen.stopAllTracks(0);
						this.playCue(105);
						this.setSoftKeys(0, 0);
					}
					this.writeSaveRecord();
				} else {
					cue = 13;
					VolleyGame.subState = 0;
					this.setSoftKeys(0, 0);
					VolleyScreen.stopAllTracks(0);
					// A loss stops all tracks and plays cue 99 before the retry menu.
					this.playCue(99);
				}
			}
		} else if (state == 13) {
			// Two rows. Both keys step forward, which with two rows reaches the other row either
			// way.
			if (key == 12) {
				VolleyGame.subState = this.nextIndex(VolleyGame.subState, 2);
			} else if (key == 15) {
				VolleyGame.subState = this.nextIndex(VolleyGame.subState, 2);
			} else if (key == 16) {
				this.playCue(114);
				// Row 0 retries, from the team screen in story mode or the opponent select in
				// versus. Row 1 leaves for canvas state 1 and clears the setup.
				if (VolleyGame.subState == 0) {
					if (this.getGameMode() == VolleyGame.modeStory) {
						cue = 6;
						this.setSoftKeys(0, 6);
					} else if (this.getGameMode() == VolleyGame.modeVersus) {
						cue = 12;
						this.setSoftKeys(1, 6);
					}
					this.playCue(97);
				} else {
					this.canvas.setState(1, -1);
					VolleyGame.returnCanvasState = -1;
					VolleyGame.returnState = -1;
					VolleyGame.subState = 0;
					this.specialCursor = 0;
					this.teamCursor = 0;
					this.opponentCursor = 0;
					this.venueCursor = 0;
					this.ruleToggle = 0;
					this.playCue(97);
				}
			}
		} else if (state == 12) {
			if (key == 13) {
				// Same wrap-around search over the 11 opponents. The slide-in restarts and cue 110
				// plays even if the cursor did not move.
				for (int i = (this.opponentCursor + 10) % 11; i != this.opponentCursor; i = (i + 10) % 11) {
					if (this.hasBit(7, i)) {
						this.opponentCursor = i;
						break;
					}
				}
				this.animTimer = 4;
				this.playCue(110);
				return cue;
			}
			if (key == 14) {
				for (int i = (this.opponentCursor + 1) % 11; i != this.opponentCursor; i = (i + 1) % 11) {
					if (this.hasBit(7, i)) {
						this.opponentCursor = i;
						break;
					}
				}
				this.animTimer = 4;
				this.playCue(110);
				return cue;
			}
			// Confirm moves on to the team screen; a pending team notice is shown first.
			if (key == 16) {
				this.playCue(114);
				if (this.newTeam > 0) {
					this.teamCursor = this.newTeam;
					VolleyScreen.stopAllTracks(0);
					this.playCue(105);
					this.setSoftKeys(0, 0);
				}
				this.setSoftKeys(1, 6);
				cue = 6;
			} else if (key == 17) {
				// Back goes to the main menu with row 1, the versus row, selected and all setup
				// cleared.
				VolleyGame.subState = 1;
				this.setSoftKeys(2, 0);
				this.specialCursor = 0;
				this.teamCursor = 0;
				this.opponentCursor = 0;
				this.venueCursor = 0;
				this.ruleToggle = 0;
				cue = 0;
			} else if (key == 18) {
				VolleyGame.savedRow = this.opponentCursor;
				VolleyGame.returnState = state;
				cue = 4;
				VolleyGame.subState = 0;
				this.pushSoftKeys();
				this.setSoftKeys(1, 0);
			}
		} else if (state == 14) {
			// Two rows share the keys: row 0 steps the venue through unlocked ones and row 1 flips
			// ruleToggle. Cue 110 plays on every attempt, even when nothing changes.
			if (key == 12 || key == 15) {
				VolleyGame.subState = this.nextIndex(VolleyGame.subState, 2);
			} else if (key == 14) {
				if (VolleyGame.subState == 0) {
					// Forward search over the 7 venues. With only venue 0 unlocked the cursor
					// stays, and drawScene hides the arrows on this row.
					for (int i = (this.venueCursor + 1) % 7; i != this.venueCursor; i = (i + 1) % 7) {
						if (this.hasBit(9, i)) {
							this.venueCursor = i;
							break;
						}
					}
					this.playCue(110);
					return cue;
				}
				// Row 1 flips ruleToggle between 0 and 1, which switches the score and rule labels
				// together.
				this.ruleToggle ^= 0x1;
				this.playCue(110);
			} else if (key == 13) {
				if (VolleyGame.subState == 0) {
					// Backward search, where (i + 6) % 7 steps one venue back; for example, 0 goes
					// to 6.
					for (int i = (this.venueCursor + 6) % 7; i != this.venueCursor; i = (i + 6) % 7) {
						if (this.hasBit(9, i)) {
							this.venueCursor = i;
							break;
						}
					}
					this.playCue(110);
					return cue;
				}
				this.ruleToggle ^= 0x1;
				this.playCue(110);
			} else if (key == 16) {
				// Confirm goes to the match intro with the 4-frame slide-in.
				cue = 8;
				this.animTimer = 4;
				VolleyScreen.stopAllTracks(0);
				this.playCue(107);
				this.setSoftKeys(0, 0);
			} else if (key == 17) {
				// Back returns to the specials list.
				cue = 7;
				MenuState.ready = true;
			} else if (key == 18) {
				VolleyGame.savedRow = VolleyGame.subState;
				VolleyGame.returnState = state;
				cue = 4;
				VolleyGame.subState = 0;
				this.pushSoftKeys();
				this.setSoftKeys(1, 0);
			}
		} else if (state == 16 && this.phase == 5) {
			// After the last credit page, confirm either shows a team unlocked by the final story
			// step on the team screen, or leaves for canvas state 1 with the setup cleared.
			if (key == 16) {
				VolleyGame.subState = 0;
				this.playCue(97);
				MenuState.loaded = false;
				if (this.newTeam > 0) {
					this.teamCursor = this.newTeam;
					VolleyScreen.stopAllTracks(0);
					this.playCue(105);
					this.setSoftKeys(0, 6);
					cue = 6;
					MenuState.loaded = false;
				} else {
					this.canvas.setState(1, -1);
					VolleyGame.returnCanvasState = -1;
					VolleyGame.returnState = -1;
					this.specialCursor = 0;
					this.teamCursor = 0;
					this.opponentCursor = 0;
					this.venueCursor = 0;
					this.ruleToggle = 0;
				}
			}
		} else if (state == 16) {
			// ending credits: phases scroll the cast in and out
			if (this.phase == 0) {
				this.animTimer /= 2;
			} else if (this.phase == 1) {
				this.animTimer *= 2;
			} else if (this.phase == 4) {
				--this.animTimer;
			} else {
				--this.animTimer;
			}
			if (this.animTimer <= 0) {
				this.animTimer = 35;
				if (this.phase == 2) {
					this.phase = 1;
				} else if (this.phase == 3) {
					++this.chapter;
					MenuState.scrollDirty = true;
					this.animTimer = 120;
					this.phase = 0;
				} else if (this.phase == 4) {
					this.phase = 5;
					this.animTimer = 0;
				} else if (this.chapter == 6) {
					this.phase = 4;
					this.animTimer = 18;
				} else {
					this.phase = 2;
				}
			} else if (this.animTimer > 240) {
				this.animTimer = 4;
				this.phase = 3;
			}
		}
		return cue;
	}

	/**
	 * The opponent (opponentCursor) equals story progress 0–10. ruleToggle is 1 only at progress 4, 8
	 * and 10. Progress 11 and 12 leave both as they were. venueCursor takes the scene of the last
	 * loaded script.
	 */
	public void prepareStoryMatch() {
		// Outside story mode only the venue assignment below runs.
		if (this.getGameMode() == VolleyGame.modeStory) {
			switch (this.saveData[3]) {
			case 0: {
				this.opponentCursor = 0;
				this.ruleToggle = 0;
				break;
			}
			case 1: {
				this.opponentCursor = 1;
				this.ruleToggle = 0;
				break;
			}
			case 2: {
				this.opponentCursor = 2;
				this.ruleToggle = 0;
				break;
			}
			case 3: {
				this.opponentCursor = 3;
				this.ruleToggle = 0;
				break;
			}
			case 4: {
				this.opponentCursor = 4;
				this.ruleToggle = 1;
				break;
			}
			case 5: {
				this.opponentCursor = 5;
				this.ruleToggle = 0;
				break;
			}
			case 6: {
				this.opponentCursor = 6;
				this.ruleToggle = 0;
				break;
			}
			case 7: {
				this.opponentCursor = 7;
				this.ruleToggle = 0;
				break;
			}
			case 8: {
				this.opponentCursor = 8;
				this.ruleToggle = 1;
				break;
			}
			case 9: {
				this.opponentCursor = 9;
				this.ruleToggle = 0;
				break;
			}
			case 10: {
				this.opponentCursor = 10;
				this.ruleToggle = 1;
				break;
			}
			}
		}
		// Scripts loaded with storyMode 2 to 8 give venues 0 to 6.
		this.venueCursor = this.storyMode - 2;
	}

	/**
	 * Loads the script for a step and returns the next state. action 9 is the opening script, 10
	 * the pre-match script, and 11 the result with option resultWin or resultLoss. matchResult stays
	 * 0 except after a story result. In modeVersus, a win plays script 212 and a loss plays a
	 * script chosen by opponent; 11 is always returned.
	 */
	public int loadStoryStep(int action, final int option) {
		// Cleared first, so a step that loads no result script leaves it 0, and state 11 treats
		// that as a loss.
		this.matchResult = 0;
		// In versus any option other than resultWin, including 0, loads a loss script chosen by
		// opponent. Opponents 0 and 9 share 218, and 1, 2 and 5 share 220.
		if (this.getGameMode() == VolleyGame.modeVersus) {
			if (option == this.resultWin) {
				this.loadStory(212);
				action = 11;
			} else {
				action = 11;
				switch (this.opponentCursor) {
				case 0:
				case 9: {
					this.loadStory(218);
					break;
				}
				case 1:
				case 2:
				case 5: {
					this.loadStory(220);
					break;
				}
				case 3: {
					this.loadStory(213);
					break;
				}
				case 4: {
					this.loadStory(214);
					break;
				}
				case 6: {
					this.loadStory(215);
					break;
				}
				case 7: {
					this.loadStory(216);
					break;
				}
				case 8: {
					this.loadStory(217);
					break;
				}
				case 10: {
					this.loadStory(219);
					break;
				}
				}
			}
		} else {
			// At progress 2, 3, 4, 6, 7 and 8 the opening request (9) loads the same script as the
			// pre-match request (10) but returns 6. The team and special screens therefore come
			// first, and that script plays once as the pre-match scene. At progress 0, 1, 5, 9 and
			// 10 the opening has its own script and returns 9.
			switch (this.saveData[3]) {
			case 0: {
				if (action == 9) {
					this.loadStory(168);
					break;
				}
				if (action == 10) {
					this.loadStory(171);
					break;
				}
				if (action == 11 && option == this.resultWin) {
					this.loadStory(172);
					this.matchResult = option;
					break;
				}
				if (action == 11 && option == this.resultLoss) {
					this.loadStory(173);
					this.matchResult = option;
					break;
				}
				break;
			}
			case 1: {
				if (action == 9) {
					this.loadStory(174);
					break;
				}
				if (action == 10) {
					this.loadStory(175);
					break;
				}
				if (action == 11 && option == this.resultWin) {
					this.loadStory(176);
					this.matchResult = option;
					break;
				}
				if (action == 11 && option == this.resultLoss) {
					this.loadStory(177);
					this.matchResult = option;
					break;
				}
				break;
			}
			case 2: {
				if (action == 9) {
					this.loadStory(178);
					action = 6;
					break;
				}
				if (action == 10) {
					this.loadStory(178);
					break;
				}
				if (action == 11 && option == this.resultWin) {
					this.loadStory(179);
					this.matchResult = option;
					break;
				}
				if (action == 11 && option == this.resultLoss) {
					this.loadStory(180);
					this.matchResult = option;
					break;
				}
				break;
			}
			case 3: {
				if (action == 9) {
					this.loadStory(181);
					action = 6;
					break;
				}
				if (action == 10) {
					this.loadStory(181);
					break;
				}
				if (action == 11 && option == this.resultWin) {
					this.loadStory(182);
					this.matchResult = option;
					break;
				}
				if (action == 11 && option == this.resultLoss) {
					this.loadStory(183);
					this.matchResult = option;
					break;
				}
				break;
			}
			case 4: {
				if (action == 9) {
					this.loadStory(184);
					action = 6;
					break;
				}
				if (action == 10) {
					this.loadStory(184);
					break;
				}
				if (action == 11 && option == this.resultWin) {
					this.loadStory(185);
					this.matchResult = option;
					break;
				}
				if (action == 11 && option == this.resultLoss) {
					this.loadStory(186);
					this.matchResult = option;
					break;
				}
				break;
			}
			case 5: {
				if (action == 9) {
					this.loadStory(187);
					break;
				}
				if (action == 10) {
					this.loadStory(188);
					break;
				}
				if (action == 11 && option == this.resultWin) {
					this.loadStory(189);
					this.matchResult = option;
					break;
				}
				if (action == 11 && option == this.resultLoss) {
					this.loadStory(190);
					this.matchResult = option;
					break;
				}
				break;
			}
			case 6: {
				if (action == 9) {
					this.loadStory(191);
					action = 6;
					break;
				}
				if (action == 10) {
					this.loadStory(191);
					break;
				}
				if (action == 11 && option == this.resultWin) {
					this.loadStory(192);
					this.matchResult = option;
					break;
				}
				if (action == 11 && option == this.resultLoss) {
					this.loadStory(193);
					this.matchResult = option;
					break;
				}
				break;
			}
			case 7: {
				if (action == 9) {
					this.loadStory(194);
					action = 6;
					break;
				}
				if (action == 10) {
					this.loadStory(194);
					break;
				}
				if (action == 11 && option == this.resultWin) {
					this.loadStory(195);
					this.matchResult = option;
					break;
				}
				if (action == 11 && option == this.resultLoss) {
					this.loadStory(196);
					this.matchResult = option;
					break;
				}
				break;
			}
			case 8: {
				if (action == 9) {
					this.loadStory(197);
					action = 6;
					break;
				}
				if (action == 10) {
					this.loadStory(197);
					break;
				}
				if (action == 11 && option == this.resultWin) {
					this.loadStory(198);
					this.matchResult = option;
					break;
				}
				if (action == 11 && option == this.resultLoss) {
					this.loadStory(200);
					this.matchResult = option;
					break;
				}
				break;
			}
			case 9: {
				if (action == 9) {
					this.loadStory(201);
					break;
				}
				if (action == 10) {
					this.loadStory(202);
					break;
				}
				if (action == 11 && option == this.resultWin) {
					this.loadStory(203);
					this.matchResult = option;
					break;
				}
				if (action == 11 && option == this.resultLoss) {
					this.loadStory(204);
					this.matchResult = option;
					break;
				}
				break;
			}
			case 10: {
				if (action == 9) {
					this.loadStory(205);
					break;
				}
				if (action == 10) {
					this.loadStory(206);
					break;
				}
				if (action == 11 && option == this.resultWin) {
					this.loadStory(207);
					this.matchResult = option;
					break;
				}
				if (action == 11 && option == this.resultLoss) {
					this.loadStory(208);
					this.matchResult = option;
					break;
				}
				break;
			}
			case 11: {
				// Progress 11 has no match. The opening returns 9 and the team screen follows. The
				// request for 10 then loads script 210, returns 9 again, raises progress to 12 and
				// grants the final unlocks. When that script ends, state 9 asks for action 6, and
				// case 12 below starts the credits.
				if (action == 9) {
					this.loadStory(209);
					action = 9;
					break;
				}
				if (action == 10) {
					this.loadStory(210);
					action = 9;
					++this.saveData[3];
					this.grantStoryUnlocks();
					this.writeSaveRecord();
					break;
				}
				break;
			}
			case 12: {
				// story finished: reset progress and roll the ending credits
				action = 16;
				MenuState.loaded = true;
				MenuState.scrollDirty = true;
				this.setGameMode(VolleyGame.modeEnding);
				VolleyGame.subState = 0;
				this.saveData[3] = 0;
				this.writeSaveRecord();
				this.animTimer = 120;
				this.phase = 0;
				this.chapter = 0;
				this.playCue(98);
				this.setSoftKeys(0, 0);
				// Scene 7 is handed to the canvas before loadStateImages, the same way loadStory
				// hands over storyMode - 2.
				this.canvas.pendingSelect = 7;
				this.canvas.loadStateImages();
				break;
			}
			}
			// Soft keys for the team screen. A pending team notice gets no labels, since the
			// notice itself waits for confirm.
			if (action == 6) {
				if (this.newTeam > 0) {
					this.setSoftKeys(0, 0);
				} else {
					this.setSoftKeys(0, 6);
				}
			} else if (action == 0) {
				this.setSoftKeys(2, 0);
			}
		}
		return action;
	}

	private int advanceStoryProgress() {
		// Raises progress by one and requests the next opening. After a win at progress 3 it loads
		// script 184 for progress 4 and returns 6.
		++this.saveData[3];
		return this.loadStoryStep(9, 0);
	}

	private int getMatchResult() {
		return this.matchResult;
	}

	// unlocks the swimsuit, special, opponent and venue earned for the current story progress
	private void grantStoryUnlocks() {
		// Progress maps to the team unlocked: 1 to 8 give teams 2 to 9, 9 gives team 1, 10 gives
		// team 10 and 12 gives team 11. Progress 0 and 11 fall back to team 0.
		int teamSlot = 0;
		int specialSlot = 0;
		byte opponentSlot = 0;
		int venueSlot = 0;
		if (this.saveData[3] == 1) {
			teamSlot = 2;
		} else if (this.saveData[3] == 2) {
			teamSlot = 3;
		} else if (this.saveData[3] == 3) {
			teamSlot = 4;
		} else if (this.saveData[3] == 4) {
			teamSlot = 5;
		} else if (this.saveData[3] == 5) {
			teamSlot = 6;
		} else if (this.saveData[3] == 6) {
			teamSlot = 7;
		} else if (this.saveData[3] == 7) {
			teamSlot = 8;
		} else if (this.saveData[3] == 8) {
			teamSlot = 9;
		} else if (this.saveData[3] == 9) {
			teamSlot = 1;
		} else if (this.saveData[3] == 10) {
			teamSlot = 10;
		} else if (this.saveData[3] == 12) {
			teamSlot = 11;
		}
		// Progress values without an entry fall back to index 0, which the defaults already
		// unlock. In that case newTeam becomes -1 and no notice appears. A value above 0 is what
		// handleKey and drawScene use to show the "obtained" box.
		if (!this.hasBit(4, teamSlot)) {
			this.setBit(4, teamSlot);
			this.newTeam = teamSlot;
		} else {
			this.newTeam = -1;
		}
		// Specials by progress: 3, 4, 6, 7 and 8 give specials 2 to 6, 9 gives 1 and 10 gives 7.
		// Other values fall back to special 0, which the defaults set.
		if (this.saveData[3] == 3) {
			specialSlot = 2;
		} else if (this.saveData[3] == 4) {
			specialSlot = 3;
		} else if (this.saveData[3] == 6) {
			specialSlot = 4;
		} else if (this.saveData[3] == 7) {
			specialSlot = 5;
		} else if (this.saveData[3] == 8) {
			specialSlot = 6;
		} else if (this.saveData[3] == 9) {
			specialSlot = 1;
		} else if (this.saveData[3] == 10) {
			specialSlot = 7;
		}
		// The same rule applies to specials: only a newly set bit leaves newSpecial above 0.
		if (!this.hasBit(6, specialSlot)) {
			this.setBit(6, specialSlot);
			this.newSpecial = specialSlot;
		} else {
			this.newSpecial = -1;
		}
		// Progress 11 and 12 leave opponentSlot at 0, which is already unlocked.
		if (this.saveData[3] <= 10) {
			opponentSlot = this.saveData[3];
		}
		// The opponent bit equals progress, the same value prepareStoryMatch used for the opponent
		// of the match just won, so that opponent becomes selectable in versus.
		if (!this.hasBit(7, opponentSlot)) {
			this.setBit(7, opponentSlot);
		}
		// Venues by progress: 1–3 give venue 2, 4 gives 3, 5–7 give 4, 8 gives 5, 9 gives 1 and 10
		// gives 6. 0, 11 and 12 keep venue 0. For example, a win at progress 6 sets venue bit 4 in
		// saveData[9].
		if (this.saveData[3] == 0) {
			venueSlot = 0;
		} else if (this.saveData[3] <= 3) {
			venueSlot = 2;
		} else if (this.saveData[3] == 4) {
			venueSlot = 3;
		} else if (this.saveData[3] <= 7) {
			venueSlot = 4;
		} else if (this.saveData[3] == 8) {
			venueSlot = 5;
		} else if (this.saveData[3] == 9) {
			venueSlot = 1;
		} else if (this.saveData[3] == 10) {
			venueSlot = 6;
		}
		if (!this.hasBit(9, venueSlot)) {
			this.setBit(9, venueSlot);
		}
	}

	/**
	 * Maps an opponent (0–11) to the character id of one side of the pair, as base + side.
	 * Opponent 11 gives 0 or 1, the two characters drawPanelFrame draws. Any other opponent gives 0.
	 */
	public int getPlayerCharacter(final int opponent, final int side) {
		// Worked example: opponent 10 gives ids 12 and 13, which drawPanel draws on body 36 with
		// props 40 and 41.
		switch (opponent) {
		case 0: {
			return 14 + side;
		}
		case 1: {
			return 18 + side;
		}
		case 2: {
			return 20 + side;
		}
		case 3: {
			return 2 + side;
		}
		case 4: {
			return 4 + side;
		}
		case 5: {
			return 22 + side;
		}
		case 6: {
			return 6 + side;
		}
		case 7: {
			return 8 + side;
		}
		case 8: {
			return 10 + side;
		}
		case 9: {
			return 16 + side;
		}
		case 10: {
			return 12 + side;
		}
		case 11: {
			return 0 + side;
		}
		default: {
			return 0;
		}
		}
	}

	public void drawNamePlate(final Graphics graphics, final int x, final int y, final int index) {
		// Each index picks one 120×32 cell of image 33, from two columns at source x 0 and 120
		// with rows 32 px apart. Index 11 is the top-left cell, which drawScene uses for the
		// player side. Indexes outside 0 to 11 draw nothing.
		switch (index) {
		case 0: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 120, 128, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 1: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 120, 0, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 2: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 0, 32, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 3: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 120, 32, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 4: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 0, 64, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 5: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 120, 64, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 6: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 0, 96, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 7: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 120, 96, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 8: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 0, 128, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 9: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 120, 160, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 10: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 0, 160, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 11: {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[33], x, y, 0, 0, 120, 32, Graphics.TOP | Graphics.LEFT);
			break;
		}
		}
	}

	/**
	 * Draws the scrolling background first, then the screen for the given state. Screens without
	 * their own branch show only the background.
	 */
	public void drawScene(final Graphics graphics, final int screen) {
		// Story screens set pressed. The first other screen afterwards clears it and requests
		// a full redraw.
		if (screen == 9 || screen == 10 || screen == 11) {
			MenuState.pressed = true;
		} else if (MenuState.pressed) {
			MenuState.scrollDirty = true;
			MenuState.pressed = false;
		}
		// A 4×4 grid of 80 px tiles drifts left and down by frameCounter % 80. At frameCounter 30,
		// columns sit at x −30, 50, 130 and 210, and rows at y −50, 30, 110 and 190, so the 240 px
		// screen stays covered.
		this.canvas.loadImageSlot(35, 35, -1);
		for (int i = 0; i < 4; ++i) {
			this.renderer.drawImage(graphics, VolleyScreen.images[35], i * 80 - VolleyScreen.frameCounter % 80,
					-80 + VolleyScreen.frameCounter % 80, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImage(graphics, VolleyScreen.images[35], i * 80 - VolleyScreen.frameCounter % 80,
					0 + VolleyScreen.frameCounter % 80, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImage(graphics, VolleyScreen.images[35], i * 80 - VolleyScreen.frameCounter % 80,
					80 + VolleyScreen.frameCounter % 80, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImage(graphics, VolleyScreen.images[35], i * 80 - VolleyScreen.frameCounter % 80,
					160 + VolleyScreen.frameCounter % 80, Graphics.TOP | Graphics.LEFT);
		}
		if (screen == 0) {
			// Main menu: four fixed row images 32 px apart and a pair of cursors at y = 44 + row ×
			// 32, so row 2 puts both at y 108.
			this.drawTabBar(graphics, 0);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 74, 48, 72, 160, 92, 24, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 74, 80, 0, 184, 92, 24, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 64, 112, 92, 184, 112, 24, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 82, 144, 164, 160, 76, 24, Graphics.TOP | Graphics.LEFT);
			this.drawCursor(graphics, 48, 44 + VolleyGame.subState * 32);
			this.drawCursor(graphics, 176, 44 + VolleyGame.subState * 32);
			this.drawInfoBox(graphics, VolleyGame.menuTexts[0]);
		} else if (screen == 3) {
		} else if (screen == 15) {
			// Help page, with text wrapped because MenuState.visible is set. The frame is 204 wide
			// and, after drawOptionMenu adds 20 and drawFrame rounds, 216 tall. A 12 px tile strip
			// at y 42 sits under the title and the "n/8" counter, so page 0 shows 1/8.
			this.drawOptionMenu(graphics, 18, 18, 204, 204, VolleyGame.helpPages[VolleyGame.subState], 30, 56, 20,
					-1);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 18, 42, 168, 208, 12, 12, Graphics.TOP | Graphics.LEFT);
			for (int x = 30; x <= 210; x += 12) {
				this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x, 42, 180, 208, 12, 12, Graphics.TOP | Graphics.LEFT);
			}
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 210, 42, 192, 208, 12, 12, Graphics.TOP | Graphics.LEFT);
			OffsetPainter.setColor(graphics, 3744146);
			this.renderer.drawText(graphics, VolleyGame.helpTexts[VolleyGame.subState], 30, 25, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawText(graphics, new StringBuffer().append(String.valueOf(VolleyGame.subState + 1)).append("/")
					.append("8").toString(), 180, 25, Graphics.TOP | Graphics.LEFT);
			// The side arrows switch between source x 216 and 228 every 4 frames, because
			// frameCounter / 4 % 2 is 0 or 1.
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 13, 27,
					216 + VolleyScreen.frameCounter / 4 % 2 * 12, 52, 9, 16, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 218, 27,
					216 + VolleyScreen.frameCounter / 4 % 2 * 12, 68, 9, 16, Graphics.TOP | Graphics.LEFT);
		} else if (screen == 12) {
			// Opponent select: the player pair at fixed positions, the chosen opponent pair
			// sliding in, the name plates and the page arrows.
			this.drawTabBar(graphics, 1);
			this.canvas.loadImageSlot(95, 95, -1);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[95], 0, 32, 0, 0, 240, 88, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[95], 0, 136, 0, 0, 240, 88, Graphics.TOP | Graphics.LEFT);
			this.drawPanelFrame(graphics, 1, 0, -32, -16, 120, this.teamCursor);
			this.drawPanelFrame(graphics, 0, 0, 28, -16, 120, this.teamCursor);
			// Opponents slide in from the right. With animTimer 4 the second sprite is drawn at 96
			// + 160 = 256, off screen, and each draw here lowers the timer until it rests at 96.
			this.drawCharacterSprite(graphics, this.getPlayerCharacter(this.opponentCursor, 1), 152 + this.animTimer * 40, 104, 224);
			this.drawCharacterSprite(graphics, this.getPlayerCharacter(this.opponentCursor, 0), 96 + this.animTimer * 40, 104, 224);
			if (this.animTimer > 0) {
				--this.animTimer;
			}
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[32], 196, 40, 64, 40, 40, 16, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[32], 4, 144, 64, 56, 40, 16, Graphics.TOP | Graphics.LEFT);
			this.drawNamePlate(graphics, 120, 60, 11);
			this.drawNamePlate(graphics, 0, 164, this.opponentCursor);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[32], 88, 108, 0, 40, 64, 40, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 5, 208,
					216 + VolleyScreen.frameCounter / 4 % 2 * 12, 52, 9, 16, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 224, 208,
					216 + VolleyScreen.frameCounter / 4 % 2 * 12, 68, 9, 16, Graphics.TOP | Graphics.LEFT);
			OffsetPainter.setColor(graphics, 16777215);
		} else if (screen == 1) {
			if (!this.confirming) {
				// With no progress, the start menu draws row 1 in colour 10855845 through the
				// highlighted index. That is the same row handleKey ignores until progress exists.
				if (this.saveData[3] == 0) {
					this.drawSelectListWithIcon(graphics, 36, 62, 168, 60, VolleyGame.buttonLabels[0], VolleyGame.subState,
							66, 75, 20, 44, 73, 20, 1);
				} else {
					this.drawSelectList(graphics, 36, 62, 168, 60, VolleyGame.buttonLabels[0], VolleyGame.subState, 66, 75, 20,
							44, 73, 20);
				}
				this.drawInfoBox(graphics, VolleyGame.menuTexts[1]);
			} else {
				this.drawSelectList(graphics, 36, 62, 168, 60, VolleyGame.buttonLabels[6], VolleyGame.choice, 66, 75, 20, 44,
						73, 20);
				this.drawInfoBox(graphics, VolleyGame.menuTexts[2]);
			}
		} else if (screen == 2) {
		} else if (screen == 4) {
			this.drawSelectList(graphics, 18, 18, 204, 204, VolleyGame.buttonLabels[4], VolleyGame.subState, 48, 64, 28, 26,
					62, 28);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 18, 42, 168, 208, 12, 12, Graphics.TOP | Graphics.LEFT);
			for (int x = 30; x <= 210; x += 12) {
				this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x, 42, 180, 208, 12, 12, Graphics.TOP | Graphics.LEFT);
			}
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 210, 42, 192, 208, 12, 12, Graphics.TOP | Graphics.LEFT);
			OffsetPainter.setColor(graphics, 3744146);
			this.renderer.drawText(graphics, "\u7cfb\u7d71", 30, 26, Graphics.TOP | Graphics.LEFT);
			// saveData[0] picks one of the two toggleLabels. The blinking arrows only frame the
			// sound row, at y 90.
			this.renderer.drawText(graphics, VolleyGame.toggleLabels[this.saveData[0]], 152, 92, Graphics.TOP | Graphics.LEFT);
			if (VolleyGame.subState == 1) {
				this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 128, 90 + 28 * (VolleyGame.subState - 1),
						216 + VolleyScreen.frameCounter / 4 % 2 * 12, 52, 9, 16, Graphics.TOP | Graphics.LEFT);
				this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 203, 90 + 28 * (VolleyGame.subState - 1),
						216 + VolleyScreen.frameCounter / 4 % 2 * 12, 68, 9, 16, Graphics.TOP | Graphics.LEFT);
			}
			if (this.confirming) {
				// The return-to-title overlay is drawn over the menu at y 91.
				this.drawSelectList(graphics, 36, 91, 168, 60, VolleyGame.buttonLabels[5], VolleyGame.choice, 66, 106, 20,
						44, 102, 20);
			}
		} else if (screen == 5) {
			OffsetPainter.setColor(graphics, 16777215);
			this.renderer.drawText(graphics, "\u5728\u806f\u76df\u8868\u9019\u88cf", 120, 20, Graphics.HCENTER | Graphics.VCENTER);
		} else if (screen == 6) {
			this.drawTabBar(graphics, 2);
			this.drawTeamSelect(graphics, this.teamCursor);
			if (this.newTeam > 0) {
				this.drawTextBox(graphics, VolleyGame.obtainedMessages[0]);
			}
		} else if (screen == 7) {
			this.drawTabBar(graphics, 3);
			this.drawPanelFrame(graphics, 0, 0, -12, 0, 240, this.teamCursor);
			final String[] array = new String[8];
			// Locked specials show their number with the placeholder specialNames[8].
			// menuTexts[4..11] hold the details of specials 0–7, shown while closed.
			for (int i = 0; i < 8; ++i) {
				if (this.hasBit(6, i)) {
					// Labels are numbered from 1, so special 0 is shown as "1:" followed by its
					// name.
					array[i] = new StringBuffer().append(String.valueOf(i + 1)).append(":").append(VolleyGame.specialNames[i])
							.toString();
				} else {
					array[i] = new StringBuffer().append(String.valueOf(i + 1)).append(":").append(VolleyGame.specialNames[8])
							.toString();
				}
			}
			this.drawSelectList(graphics, 96, 4, 154, 164, array, this.specialCursor, 114, 12, 20, 94, 11, 20);
			if (this.hasBit(6, this.specialCursor)) {
				if (!MenuState.closed) {
					this.drawInfoBox(graphics, VolleyGame.menuTexts[14]);
				} else {
					this.drawInfoBox(graphics, VolleyGame.menuTexts[4 + this.specialCursor]);
				}
			} else {
				this.drawInfoBox(graphics, VolleyGame.menuTexts[12]);
			}
			if (this.newSpecial > 0) {
				this.drawTextBox(graphics, VolleyGame.obtainedMessages[1]);
			}
		} else if (screen == 8) {
			this.drawTabBar(graphics, 1);
			// Match intro. It matches the opponent select, but the player pair also slides, in
			// from the left: with animTimer 4 the side-1 panel starts at −32 − 160 = −192.
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[95], 0, 32, 0, 0, 240, 88, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[95], 0, 136, 0, 0, 240, 88, Graphics.TOP | Graphics.LEFT);
			this.drawPanelFrame(graphics, 1, 0, -32 - this.animTimer * 40, -16, 120, this.teamCursor);
			this.drawPanelFrame(graphics, 0, 0, 28 - this.animTimer * 40, -16, 120, this.teamCursor);
			this.drawCharacterSprite(graphics, this.getPlayerCharacter(this.opponentCursor, 1), 152 + this.animTimer * 40, 104, 224);
			this.drawCharacterSprite(graphics, this.getPlayerCharacter(this.opponentCursor, 0), 96 + this.animTimer * 40, 104, 224);
			if (this.animTimer > 0) {
				--this.animTimer;
			}
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[32], 196, 40, 64, 40, 40, 16, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[32], 4, 144, 64, 56, 40, 16, Graphics.TOP | Graphics.LEFT);
			this.drawNamePlate(graphics, 120, 60, 11);
			this.drawNamePlate(graphics, 0, 164, this.opponentCursor);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[32], 88, 108, 0, 40, 64, 40, Graphics.TOP | Graphics.LEFT);
		} else if (screen == 9) {
			this.drawStoryScreen(graphics);
		} else if (screen == 10) {
			this.drawStoryScreen(graphics);
		} else if (screen == 11) {
			this.drawStoryScreen(graphics);
		} else if (screen == 13) {
			if (this.getGameMode() == VolleyGame.modeStory) {
				this.drawSelectList(graphics, 36, 62, 168, 60, VolleyGame.buttonLabels[1], VolleyGame.subState, 66, 75, 20, 44,
						73, 20);
			} else {
				this.drawSelectList(graphics, 36, 62, 168, 60, VolleyGame.buttonLabels[2], VolleyGame.subState, 66, 75, 20, 44,
						73, 20);
			}
			this.drawInfoBox(graphics, VolleyGame.menuTexts[13]);
		} else if (screen == 14) {
			this.drawSelectList(graphics, 18, 26, 204, 132, VolleyGame.buttonLabels[3], VolleyGame.subState, 48, 72, 28, 26,
					71, 28);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 18, 50, 168, 208, 12, 12, Graphics.TOP | Graphics.LEFT);
			for (int x = 30; x <= 198; x += 12) {
				this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x, 50, 180, 208, 12, 12, Graphics.TOP | Graphics.LEFT);
			}
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 210, 50, 192, 208, 12, 12, Graphics.TOP | Graphics.LEFT);
			OffsetPainter.setColor(graphics, 3744146);
			this.renderer.drawText(graphics, "\u8a2d\u5b9a\u898f\u5247", 30, 33, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawText(graphics, VolleyGame.venueNames[this.venueCursor], 100, 72, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawText(graphics, VolleyGame.scoreLabels[this.ruleToggle], 144, 100, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawText(graphics, VolleyGame.rulesLabels[this.ruleToggle], 90, 128, Graphics.TOP | Graphics.LEFT);
			// Counts unlocked venues so the arrows on the venue row can be hidden when there is
			// only one. On the rules row they always show. Arrow y is 71 + 27 × row.
			int unlockedVenues = 0;
			for (int i = 0; i < 7; ++i) {
				if (this.hasBit(9, i)) {
					++unlockedVenues;
				}
			}
			if (VolleyGame.subState != 0 || unlockedVenues != 1) {
				this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 88, 71 + 27 * VolleyGame.subState,
						216 + VolleyScreen.frameCounter / 4 % 2 * 12, 52, 9, 16, Graphics.TOP | Graphics.LEFT);
				this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 205, 71 + 27 * VolleyGame.subState,
						216 + VolleyScreen.frameCounter / 4 % 2 * 12, 68, 9, 16, Graphics.TOP | Graphics.LEFT);
			}
			this.drawInfoBox(graphics, VolleyGame.menuTexts[3]);
		} else if (screen == 16) {
			// Credits layout: scene 3 with fixed images, and the page's characters through
			// drawBackdrop, hidden in phase 3. Below them are a black band from y 184 with the
			// page text, and the badge in phases 4 and 5.
			this.drawSceneFrame(graphics, 3);
			for (int i = 0; i < 2; ++i) {
				this.canvas.loadImageSlot(7 + i * 3, 7 + i * 3, -1);
				this.renderer.drawImage(graphics, VolleyScreen.images[7 + i * 3], -112 + i * 232, 112, Graphics.TOP | Graphics.LEFT);
			}
			this.canvas.loadImageSlot(13, 13, -1);
			this.canvas.loadImageSlot(16, 16, -1);
			this.renderer.drawImage(graphics, VolleyScreen.images[13], 112, 48, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImage(graphics, VolleyScreen.images[16], 120, 48, Graphics.TOP | Graphics.LEFT);
			if (this.phase == 1) {
				this.drawBackdrop(graphics, this.chapter, 120 - this.animTimer, 24);
			} else if (this.phase == 0) {
				this.drawBackdrop(graphics, this.chapter, 120 + this.animTimer, 24);
			} else if (this.phase != 3) {
				this.drawBackdrop(graphics, this.chapter, 120, 24);
			}
			OffsetPainter.setColor(graphics, 0);
			this.renderer.fillRect(graphics, 0, 184, 240, 56);
			OffsetPainter.setColor(graphics, 16777215);
			if (this.phase == 1) {
				this.drawScrollingList(graphics, VolleyGame.characterInfo[this.chapter], 70, 190);
			} else if (this.phase == 0) {
				this.drawScrollingList(graphics, VolleyGame.characterInfo[this.chapter], 70, 190);
			} else if (this.phase != 3) {
				this.drawScrollingList(graphics, VolleyGame.characterInfo[this.chapter], 70, 190);
			}
			if (this.phase == 5) {
				this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 216, 220,
						176 + VolleyScreen.frameCounter / 3 % 2 * 12, 36, 12, 12, Graphics.TOP | Graphics.LEFT);
				this.drawBadge(graphics, 128 + this.animTimer, 120, 0);
			}
			if (this.phase == 4) {
				// In phase 4 the badge moves with the square of the timer: 18 gives 128 + 81 = 209
				// and 2 gives 129. Its frame flips every 5 steps.
				this.drawBadge(graphics, 128 + this.animTimer * this.animTimer / 4, 120, this.animTimer / 5 % 2);
			}
		}
	}

	// story script: line count, 11 bytes per line, the lines, then scene mode, an unused string, the follow-up tag and the track
	public void loadStory(final int resource) {
		// Any exception while opening or reading is caught and ignored. The code after the block
		// then runs with whatever storyData and storyLines hold at that point.
		try {
			final DataInputStream dataInputStream = new DataInputStream(
					this.getClass().getResourceAsStream(VolleyScreen.resourceNames[resource]));
			// The line count is read as a signed short. Each line has 11 bytes: [0], [3] and [6]
			// are character + 1 for the left, middle and right slots (0 = empty); [1], [4] and [7]
			// are expressions; [2], [5] and [8] are 1 on the speaking slot; [9] holds effect
			// flags; [10] is a sound cue minus 97, where 0 stops all tracks.
			this.lineCount = dataInputStream.readShort();
			// One byte array holds all line records and one string is kept per line, both sized by
			// the count just read.
			this.storyData = new byte[this.lineCount * 11];
			this.storyLines = new String[this.lineCount];
			dataInputStream.read(this.storyData, 0, this.storyData.length);
			for (int i = 0; i < this.storyLines.length; ++i) {
				this.storyLines[i] = dataInputStream.readUTF();
			}
			this.storyMode = dataInputStream.readByte();
			dataInputStream.readUTF();
			this.storyTag = dataInputStream.readUTF();
			this.storyTrack = dataInputStream.readByte();
			this.trackStarted = false;
			this.storyInit = false;
			dataInputStream.close();
		} catch (final Exception ex) {
		}
		this.visibleChars = 0;
		VolleyGame.lineDone = false;
		this.lineIndex = 0;
		VolleyGame.effectFlags = 0;
		if (this.storyData[this.lineIndex * 11 + 9] > 0) {
			VolleyGame.effectTimer = 10;
			VolleyGame.effectFlags = this.storyData[this.lineIndex * 11 + 9];
		}
		this.refreshStoryDollars();
		// Scene index storyMode − 2 is passed to the canvas before it loads the state's images.
		this.canvas.pendingSelect = this.storyMode - 2;
		this.canvas.loadStateImages();
	}

	public void refreshStoryDollars() {
		// Records up to two '$' positions of the current line, using 0 as "none". For example,
		// "ab$cd$ef$g" gives 2 and 5, and the third '$' is not recorded. A '$' at index 0 records
		// 0 and so counts as none.
		this.dollarPositions[0] = 0;
		this.dollarPositions[1] = 0;
		this.dollarPositions[2] = 0;
		for (int i = 0; i < this.storyLines[this.lineIndex].length(); ++i) {
			if (this.dollarPositions[0] == 0 && this.storyLines[this.lineIndex].charAt(i) == '$') {
				this.dollarPositions[0] = i;
			} else if (this.dollarPositions[1] == 0 && this.storyLines[this.lineIndex].charAt(i) == '$') {
				this.dollarPositions[1] = i;
			}
		}
	}

	public boolean advanceStory(int key) {
		if (!this.trackStarted) {
			VolleyScreen.stopAllTracks(0);
			// The script's own track starts on the first call after loading; trackStarted marks that
			// it has started.
			this.playCue(this.storyTrack + 97);
			this.trackStarted = true;
		}
		// While an effect runs, each call only counts effectTimer down, so keys are ignored for up
		// to 10 calls.
		if (VolleyGame.effectTimer != 0) {
			--VolleyGame.effectTimer;
		} else {
			// transition effects advance the line on their own
			if ((this.storyData[this.lineIndex * 11 + 9] & 0x8) != 0x0
					|| (this.storyData[this.lineIndex * 11 + 9] & 0x10) != 0x0) {
				key = 16;
				MenuState.scrollDirty = true;
			}
			// The first confirm on a line reveals it whole. The next one moves to the following
			// line, resets the reveal and plays that line's cue.
			if (key == 16) {
				if (!VolleyGame.lineDone) {
					this.visibleChars = this.storyLines[this.lineIndex].length();
					VolleyGame.lineDone = true;
				} else {
					MenuState.scrollDirty = true;
					this.visibleChars = 0;
					VolleyGame.lineDone = false;
					++this.lineIndex;
					if (this.lineIndex >= this.lineCount) {
						this.lineIndex = 0;
						String string = this.storyTag;
						if (string.length() >= 7) {
							string = string.substring(0, 7);
						}
						this.trackStarted = false;
						if (string.equals("null")) {
							// false tells handleKey the script is over. trackStarted was cleared so
							// that the next script starts its own track.
							return false;
						}
						// A numeric tag n loads resource n + 168, the same base loadStoryStep uses
						// for story scripts; a tag of 42 loads 210.
						this.loadStory(Integer.parseInt(this.storyTag) + 168);
					} else if (this.storyData[this.lineIndex * 11 + 9] > 0) {
						VolleyGame.effectTimer = 10;
						VolleyGame.effectFlags = this.storyData[this.lineIndex * 11 + 9];
					}
					this.refreshStoryDollars();
					if (this.storyData[this.lineIndex * 11 + 10] > 0) {
						this.playCue(this.storyData[this.lineIndex * 11 + 10] + 97);
					} else {
						VolleyScreen.stopAllTracks(1);
					}
				}
			}
		}
		return true;
	}

	public void drawStoryScreen(final Graphics graphics) {
		// Story soft keys (0, 5) are set once per loaded script, since loadStory clears storyInit.
		if (!this.storyInit) {
			this.setSoftKeys(0, 5);
			this.storyInit = true;
		}
		// The scene is composed on a 240×240 offscreen image, created on first use with the canvas
		// font. It is copied to the screen at the end with the shake offset.
		if (this.canvas.offscreenImage == null) {
			this.canvas.offscreenImage = Image.createImage(240, 240);
			this.canvas.backGraphics = this.canvas.offscreenImage.getGraphics();
			this.canvas.backGraphics.setFont(this.canvas.font);
		}
		// With baseY 163, the speaker name is drawn at y 189 and the text rows at 209 and 229,
		// inside the box image drawn at y 184.
		int baseY = 163;
		VolleyGame.shakeY = 0;
		VolleyGame.shakeX = 0;
		// Worked shake: timer 10 gives shakeX 0 and shakeY 3, and timer 9 gives 3 and 0. The
		// screen is filled black first, so the strip left uncovered by the offset copy is black.
		if ((VolleyGame.effectFlags & 0x1) != 0x0) {
			VolleyGame.shakeX = VolleyGame.effectTimer % 2 * 3;
			VolleyGame.shakeY = VolleyGame.effectTimer % 3 * 3;
			OffsetPainter.setColor(graphics, 0);
			this.renderer.fillRect(graphics, 0, 0, 240, 240);
		}
		if (this.storyMode == 0) {
			OffsetPainter.setColor(this.canvas.backGraphics, 0);
			this.renderer.fillRect(this.canvas.backGraphics, 0, 0, 240, 240);
		} else if (this.storyMode == 1) {
			OffsetPainter.setColor(this.canvas.backGraphics, 268435455);
			this.renderer.fillRect(this.canvas.backGraphics, 0, 0, 240, 240);
		} else {
			this.drawSceneFrame(this.canvas.backGraphics, this.storyMode - 2);
		}
		// When several slots carry the speaking flag, the last one wins. With none, speaker stays
		// 0 and speakerSlot −1, so label 0 is drawn as the name and no portrait appears.
		byte speaker = 0;
		int speakerSlot = -1;
		for (int i = 0; i < 3; ++i) {
			if (this.storyData[this.lineIndex * 11 + (i * 3 + 2)] == 1) {
				speaker = this.storyData[this.lineIndex * 11 + i * 3];
				speakerSlot = i;
			}
		}
		// Slots are drawn left (x 0), then right (x 120), then middle (x 60), so the middle figure
		// overlaps the others. Stored values 1 to 23 are drawn. Values 1 and 2, which are
		// characters 0 and 1, go through drawPanelFrame to use the current team's images; byte 1
		// draws character 0 as side 0.
		if (this.storyData[this.lineIndex * 11 + 0] != 0 && this.storyData[this.lineIndex * 11 + 0] < 24) {
			if (this.storyData[this.lineIndex * 11 + 0] - 1 > 1) {
				this.drawPanel(this.canvas.backGraphics, this.storyData[this.lineIndex * 11 + 0] - 1,
						this.storyData[this.lineIndex * 11 + 1], -1, 0, 24, 240);
			} else {
				this.drawPanelFrame(this.canvas.backGraphics, this.storyData[this.lineIndex * 11 + 0] - 1,
						this.storyData[this.lineIndex * 11 + 1], 0, 24, 240, this.teamCursor);
			}
		}
		if (this.storyData[this.lineIndex * 11 + 6] != 0 && this.storyData[this.lineIndex * 11 + 6] < 24) {
			if (this.storyData[this.lineIndex * 11 + 6] - 1 > 1) {
				this.drawPanel(this.canvas.backGraphics, this.storyData[this.lineIndex * 11 + 6] - 1,
						this.storyData[this.lineIndex * 11 + 7], -1, 120, 24, 240);
			} else {
				this.drawPanelFrame(this.canvas.backGraphics, this.storyData[this.lineIndex * 11 + 6] - 1,
						this.storyData[this.lineIndex * 11 + 7], 120, 24, 240, this.teamCursor);
			}
		}
		if (this.storyData[this.lineIndex * 11 + 3] != 0 && this.storyData[this.lineIndex * 11 + 3] < 24) {
			if (this.storyData[this.lineIndex * 11 + 3] - 1 > 1) {
				this.drawPanel(this.canvas.backGraphics, this.storyData[this.lineIndex * 11 + 3] - 1,
						this.storyData[this.lineIndex * 11 + 4], -1, 60, 24, 240);
			} else {
				this.drawPanelFrame(this.canvas.backGraphics, this.storyData[this.lineIndex * 11 + 3] - 1,
						this.storyData[this.lineIndex * 11 + 4], 60, 24, 240, this.teamCursor);
			}
		}
		// Flashes blank the composed image only on odd timer values: 9, 7, 5, 3 and 1.
		if ((VolleyGame.effectFlags & 0x2) != 0x0) {
			if (VolleyGame.effectTimer % 2 == 1) {
				OffsetPainter.setColor(this.canvas.backGraphics, 0);
				this.renderer.fillRect(this.canvas.backGraphics, 0, 0, 240, 240);
			}
		} else if ((VolleyGame.effectFlags & 0x4) != 0x0 && VolleyGame.effectTimer % 2 == 1) {
			OffsetPainter.setColor(this.canvas.backGraphics, 16777215);
			this.renderer.fillRect(this.canvas.backGraphics, 0, 0, 240, 240);
		}
		// A '$' marks a break that only counts once revealed. For "ab$cd" with 5 characters
		// visible, the parts "ab" and "cd" are joined without the '$'; with 2 visible only "ab"
		// shows. Only parts 0 and 1 are drawn.
		final String[] array = { "", "", "", "" };
		if (this.dollarPositions[2] != 0 && this.dollarPositions[2] < this.visibleChars) {
			array[0] = this.storyLines[this.lineIndex].substring(0, this.dollarPositions[0]);
			array[1] = this.storyLines[this.lineIndex].substring(this.dollarPositions[0] + 1, this.dollarPositions[1]);
			array[2] = this.storyLines[this.lineIndex].substring(this.dollarPositions[1] + 1, this.dollarPositions[2]);
			array[3] = this.storyLines[this.lineIndex].substring(this.dollarPositions[2] + 1, this.visibleChars);
		} else if (this.dollarPositions[1] != 0 && this.dollarPositions[1] < this.visibleChars) {
			array[0] = this.storyLines[this.lineIndex].substring(0, this.dollarPositions[0]);
			array[1] = this.storyLines[this.lineIndex].substring(this.dollarPositions[0] + 1, this.dollarPositions[1]);
			array[2] = this.storyLines[this.lineIndex].substring(this.dollarPositions[1] + 1, this.visibleChars);
		} else if (this.dollarPositions[0] != 0 && this.dollarPositions[0] < this.visibleChars) {
			array[0] = this.storyLines[this.lineIndex].substring(0, this.dollarPositions[0]);
			array[1] = this.storyLines[this.lineIndex].substring(this.dollarPositions[0] + 1, this.visibleChars);
		} else {
			array[0] = this.storyLines[this.lineIndex].substring(0, this.visibleChars);
		}
		this.canvas.loadImageSlot(30, 30, -1);
		this.renderer.drawImage(this.canvas.backGraphics, VolleyScreen.images[30], 0, 184, Graphics.TOP | Graphics.LEFT);
		OffsetPainter.setColor(this.canvas.backGraphics, 17151);
		MainController.setFont(OffsetPainter.createFont(1));
		final String[] wrapLines = MainController.wrapText(Labels.labels[speaker], 120);
		for (int j = 0; j < wrapLines.length; ++j) {
			this.renderer.drawText(this.canvas.backGraphics, wrapLines[j], 68, baseY + 26 + 20 * j, Graphics.TOP | Graphics.LEFT);
		}
		OffsetPainter.setColor(this.canvas.backGraphics, 3744146);
		final String[] wrapText = MainController.wrapText(new StringBuffer().append(array[0]).append(array[1])
				.toString(), 130);
		// Once the line is complete, its wrapped row count goes to MenuState.listLength, and
		// scrollDirty is set when the count changes.
		if (VolleyGame.lineDone && MenuState.listLength != wrapText.length) {
			MenuState.listLength = wrapText.length;
			MenuState.scrollDirty = true;
		}
		for (int k = 0; k < wrapText.length; ++k) {
			this.renderer.drawText(this.canvas.backGraphics, wrapText[k], 68, baseY + 26 + 20 * (k + 1), Graphics.TOP | Graphics.LEFT);
		}
		// The blinking marker appears only when the whole non-empty line is shown, alternating
		// source x 152 and 164 every 3 frames.
		if (this.visibleChars == this.storyLines[this.lineIndex].length() && this.storyLines[this.lineIndex].length() != 0) {
			this.renderer.drawImageRegion(this.canvas.backGraphics, VolleyScreen.images[31], 216, 220,
					152 + VolleyScreen.frameCounter / 3 % 2 * 12, 36, 12, 12, Graphics.TOP | Graphics.LEFT);
		}
		// The speaker's portrait fills the box's 56×56 left corner at y 184, for stored values up
		// to 24.
		if (speakerSlot >= 0 && this.storyData[this.lineIndex * 11 + speakerSlot * 3] - 1 < 24) {
			this.drawPortrait(this.canvas.backGraphics, this.storyData[this.lineIndex * 11 + speakerSlot * 3] - 1,
					this.storyData[this.lineIndex * 11 + (speakerSlot * 3 + 1)], 0, 184, 56, 56);
		}
		// The reveal advances one character per draw and pauses while an effect runs. Reaching the
		// end sets lineDone, so the next confirm advances.
		if (VolleyGame.effectTimer == 0) {
			if (this.visibleChars < this.storyLines[this.lineIndex].length()) {
				++this.visibleChars;
			} else {
				VolleyGame.lineDone = true;
			}
		}
		// Stripe wipes cover the image last, in 24 bands 10 px apart. 0x8 and 0x10 use height 10 −
		// effectTimer, which grows from 0 to 10 as the timer runs down. 0x20 and 0x40 use the
		// timer itself and shrink. At timer 4 a closing band is 6 px tall.
		if ((VolleyGame.effectFlags & 0x8) != 0x0) {
			for (int i = 0; i < 24; ++i) {
				OffsetPainter.setColor(this.canvas.backGraphics, 0);
				this.renderer.fillRect(this.canvas.backGraphics, 0, 0 + i * 10, 240, 10 - VolleyGame.effectTimer);
			}
		} else if ((VolleyGame.effectFlags & 0x10) != 0x0) {
			for (int i = 0; i < 24; ++i) {
				OffsetPainter.setColor(this.canvas.backGraphics, 16777215);
				this.renderer.fillRect(this.canvas.backGraphics, 0, 0 + i * 10, 240, 10 - VolleyGame.effectTimer);
			}
		} else if ((VolleyGame.effectFlags & 0x20) != 0x0) {
			for (int i = 0; i < 24; ++i) {
				OffsetPainter.setColor(this.canvas.backGraphics, 0);
				this.renderer.fillRect(this.canvas.backGraphics, 0, 0 + i * 10, 240, VolleyGame.effectTimer);
			}
		} else if ((VolleyGame.effectFlags & 0x40) != 0x0) {
			for (int i = 0; i < 24; ++i) {
				OffsetPainter.setColor(this.canvas.backGraphics, 16777215);
				this.renderer.fillRect(this.canvas.backGraphics, 0, 0 + i * 10, 240, VolleyGame.effectTimer);
			}
		}
		this.renderer.drawImageRegion(graphics, this.canvas.offscreenImage, VolleyGame.shakeX, VolleyGame.shakeY, 0, 0, 240, 240, Graphics.TOP | Graphics.LEFT);
	}

	public void drawSceneFrame(final Graphics graphics, final int scene) {
		// Scenes 0 to 6 pick a sky, ground and front layer; any other value keeps the defaults,
		// which equal scene 2. Sky tiles are 240 apart from x −240, ground tiles 80 apart from x
		// −120 at y 104, and front tiles 160 apart from x −155.
		int skyImage = 19;
		int groundImage = 4;
		int frontImage = 22;
		switch (scene) {
		case 0: {
			skyImage = 21;
			groundImage = 6;
			frontImage = 26;
			break;
		}
		case 1: {
			skyImage = 20;
			groundImage = 5;
			frontImage = 25;
			break;
		}
		case 2: {
			skyImage = 19;
			groundImage = 4;
			frontImage = 22;
			break;
		}
		case 3: {
			skyImage = 20;
			groundImage = 5;
			frontImage = 23;
			break;
		}
		case 4: {
			skyImage = 19;
			groundImage = 4;
			frontImage = 27;
			break;
		}
		case 5: {
			skyImage = 20;
			groundImage = 5;
			frontImage = 28;
			break;
		}
		case 6: {
			skyImage = 21;
			groundImage = 6;
			frontImage = 29;
			break;
		}
		}
		for (int i = 0; i < 3; ++i) {
			this.canvas.loadImageSlot(skyImage, skyImage, -1);
			this.renderer.drawImage(graphics, VolleyScreen.images[skyImage], -240 + i * 240, 0, Graphics.TOP | Graphics.LEFT);
		}
		for (int j = 0; j < 6; ++j) {
			this.canvas.loadImageSlot(groundImage, groundImage, -1);
			this.renderer.drawImage(graphics, VolleyScreen.images[groundImage], -120 + j * 80, 104, Graphics.TOP | Graphics.LEFT);
		}
		for (int k = 0; k < 3; ++k) {
			this.canvas.loadImageSlot(frontImage, frontImage, -1);
			this.renderer.drawImage(graphics, VolleyScreen.images[frontImage], -155 + k * 160, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	// portrait for the dialogue box; array holds the x/y offsets of body, face, prop and extra layer
	public void drawPortrait(final Graphics graphics, final int character, final int expression, final int x, final int y,
			int width, final int height) {
		// Character ids match drawPanel's. array[0..1] and array[4..5] are source positions inside
		// the body and prop images, while array[2..3] and array[6..7] are screen offsets for the
		// face and extra layers. An expression with no face image draws no face.
		int face = -1;
		int prop = -1;
		int extra = -1;
		final int[] array = new int[8];
		int body;
		if (character == 0) {
			body = 48;
			array[0] = 30;
			array[1] = 16;
			if (expression == 1) {
				face = 49;
				array[2] = 14;
				array[3] = 20;
			} else if (expression == 2) {
				face = 50;
				array[2] = 14;
				array[3] = 20;
			} else if (expression == 3) {
				face = 51;
				array[2] = 14;
				array[3] = 20;
			}
		} else if (character == 1) {
			body = 52;
			array[0] = 16;
			array[1] = 8;
			if (expression == 1) {
				face = 53;
				array[2] = 12;
				array[3] = 18;
			} else if (expression == 3) {
				face = 54;
				array[2] = 12;
				array[3] = 18;
			} else if (expression == 4) {
				face = 55;
				array[2] = 12;
				array[3] = 18;
			}
		} else if (character == 2) {
			body = 56;
			array[0] = 24;
			array[1] = 16;
			if (expression == 1) {
				face = 57;
				array[2] = 12;
				array[3] = 20;
			} else if (expression == 3) {
				face = 58;
				array[2] = 12;
				array[3] = 20;
			}
		} else if (character == 4) {
			body = 42;
			array[0] = 34;
			array[1] = 24;
			if (expression == 1) {
				face = 43;
				array[2] = 12;
				array[3] = 19;
			} else if (expression == 3) {
				face = 44;
				array[2] = 12;
				array[3] = 19;
			}
		} else if (character == 6) {
			body = 59;
			array[0] = 8;
			array[1] = 10;
			if (expression == 1) {
				face = 60;
				array[2] = 12;
				array[3] = 18;
			} else if (expression == 3) {
				face = 61;
				array[2] = 12;
				array[3] = 18;
			}
		} else if (character == 8) {
			body = 45;
			array[0] = 27;
			array[1] = 8;
			if (expression == 1) {
				face = 46;
				array[2] = 11;
				array[3] = 20;
			} else if (expression == 2) {
				face = 47;
				array[2] = 11;
				array[3] = 20;
			}
		} else if (character == 10 || character == 14 || character == 16) {
			body = 62;
			array[0] = 17;
			array[1] = 13;
			if (expression == 1) {
				face = 63;
				array[2] = 12;
				array[3] = 17;
			} else if (expression == 2) {
				face = 64;
				array[2] = 12;
				array[3] = 17;
			}
			if (character == 14 || character == 16) {
				extra = 66;
				array[6] = 8;
				array[7] = 19;
			}
		} else if (character == 12) {
			body = 36;
			array[0] = 33;
			array[1] = -15;
			if (expression == 1) {
				face = 37;
				array[2] = 8;
				array[3] = 16;
			} else if (expression == 3) {
				face = 39;
				array[2] = 8;
				array[3] = 16;
			}
			prop = 40;
			array[4] = 18;
			array[5] = 29;
		} else if (character == 13) {
			body = 36;
			array[0] = 33;
			array[1] = -15;
			if (expression == 1) {
				face = 38;
				array[2] = 8;
				array[3] = 16;
			} else if (expression == 3) {
				face = 39;
				array[2] = 8;
				array[3] = 16;
			}
			prop = 41;
			array[4] = -5;
			array[5] = 29;
		} else {
			body = 65;
			array[0] = 4;
			array[1] = -15;
			// Characters without their own body share body 65 and pick prop 86 or 87, loaded
			// through loadCachedImage with a third argument per character group. Ids outside these
			// groups get no prop here.
			if (character == 5 || character == 18 || character == 23) {
				prop = 87;
				this.canvas.loadCachedImage(prop, prop, 269);
			} else if (character == 3 || character == 19) {
				prop = 86;
				this.canvas.loadCachedImage(prop, prop, -1);
			} else if (character == 11 || character == 20 || character == 15 || character == 17) {
				prop = 86;
				this.canvas.loadCachedImage(prop, prop, 267);
			} else if (character == 9 || character == 22) {
				prop = 86;
				this.canvas.loadCachedImage(prop, prop, 268);
			} else if (character == 21) {
				prop = 87;
				this.canvas.loadCachedImage(prop, prop, -1);
			} else if (character == 7) {
				prop = 87;
				this.canvas.loadCachedImage(prop, prop, 270);
			}
			array[4] = -2;
			array[5] = 10;
			if (character == 15 || character == 17) {
				extra = 66;
				array[6] = 8;
				array[7] = 19;
			}
		}
		int cropY = 0;
		int propShift = 0;
		// A negative source y pushes the body down instead. For characters 12 and 13, −15 draws
		// the body at y + 15 from source row 0.
		if (array[1] < 0) {
			cropY = array[1];
			array[1] = 0;
		}
		// A negative prop x works the same way sideways. For character 13, −5 draws the prop at x
		// + 5 from source x 0 and narrows width by 5, for the prop and for any layer drawn after
		// it.
		if (array[4] < 0) {
			propShift = array[4];
			width += array[4];
			array[4] = 0;
		}
		this.canvas.loadImageSlot(body, body, -1);
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[body], x, y - cropY, array[0], array[1], width, height, Graphics.TOP | Graphics.LEFT);
		if (face != -1) {
			this.canvas.loadImageSlot(face, face, -1);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[face], x + array[2], y + array[3], 0, 0, width, height, Graphics.TOP | Graphics.LEFT);
		}
		if (prop != -1) {
			this.canvas.loadImageSlot(prop, prop, -1);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[prop], x - propShift, y, array[4], array[5], width, height, Graphics.TOP | Graphics.LEFT);
		}
		if (extra != -1) {
			this.canvas.loadImageSlot(extra, extra, -1);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[extra], x + array[6], y + array[7], 0, 0, width, height, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawCharacterSprite(final Graphics graphics, final int character, final int x, final int y, final int height) {
		// Shifts each character up before drawPanel. Ids 0, 1, 2, 6 and unlisted ones rise 16 px,
		// 8 rises 18, and 10, 14 and 16 rise 4; 4, 12 and 13 stay. The x offset is always 0.
		int offsetX = 0;
		int offsetY = 0;
		if (character == 0) {
			offsetY = -16;
		} else if (character == 1) {
			offsetY = -16;
		} else if (character == 2) {
			offsetY = -16;
		} else if (character == 4) {
			offsetX = 0;
			offsetY = 0;
		} else if (character == 6) {
			offsetY = -16;
		} else if (character == 8) {
			offsetY = -18;
		} else if (character == 10 || character == 14 || character == 16) {
			offsetY = -4;
		} else if (character == 12) {
			offsetY = 0;
		} else if (character == 13) {
			offsetY = 0;
		} else {
			offsetY = -16;
		}
		this.drawPanel(graphics, character, 0, -1, x + offsetX, y + offsetY, height);
	}

	public void drawBackdrop(final Graphics graphics, final int chapter, final int x, final int y) {
		// Credit chapters 1 to 5 draw their figures around x. Chapter 3 has one figure at x − 60,
		// chapter 5 shows the two player characters with the current team's images, and other
		// chapters draw nothing.
		switch (chapter) {
		case 1: {
			this.drawPanel(graphics, 2, 0, -1, x - 120, y, 240);
			this.drawPanel(graphics, 4, 0, -1, x, y, 240);
			break;
		}
		case 2: {
			this.drawPanel(graphics, 6, 0, -1, x - 120, y, 240);
			this.drawPanel(graphics, 8, 0, -1, x, y, 240);
			break;
		}
		case 3: {
			this.drawPanel(graphics, 10, 0, -1, x - 60, y, 240);
			break;
		}
		case 4: {
			this.drawPanel(graphics, 12, 0, -1, x - 120, y, 240);
			this.drawPanel(graphics, 13, 0, -1, x, y, 240);
			break;
		}
		case 5: {
			this.drawPanelFrame(graphics, 0, 0, x - 120, y, 240, this.teamCursor);
			this.drawPanelFrame(graphics, 1, 0, x, y, 240, this.teamCursor);
			break;
		}
		default: {}
		}
	}

	// full-size character; bodyOverride > 0 replaces the body image
	public void drawPanel(final Graphics graphics, final int character, final int expression, final int bodyOverride,
			final int x, final int y, final int height) {
		// Offsets in array are screen offsets from (x, y): body at [0..1], face at [2..3], prop at
		// [4..5] and extra at [6..7]. An expression with no face image draws no face.
		int face = -1;
		int prop = -1;
		int extra = -1;
		final int[] array = new int[8];
		int outfit = -1;
		int body;
		if (character == 0) {
			body = 48;
			array[0] = 0;
			array[1] = 24;
			if (expression == 1) {
				face = 49;
				array[2] = 44;
				array[3] = 60;
			} else if (expression == 2) {
				face = 50;
				array[2] = 44;
				array[3] = 60;
			} else if (expression == 3) {
				face = 51;
				array[2] = 44;
				array[3] = 60;
			}
		} else if (character == 1) {
			body = 52;
			array[0] = 16;
			array[1] = 32;
			if (expression == 1) {
				face = 53;
				array[2] = 44;
				array[3] = 58;
			} else if (expression == 3) {
				face = 54;
				array[2] = 44;
				array[3] = 58;
			} else if (expression == 4) {
				face = 55;
				array[2] = 44;
				array[3] = 58;
			}
		} else if (character == 2) {
			body = 56;
			array[0] = 8;
			array[1] = 34;
			if (expression == 1) {
				face = 57;
				array[2] = 44;
				array[3] = 70;
			} else if (expression == 3) {
				face = 58;
				array[2] = 44;
				array[3] = 70;
			}
		} else if (character == 4) {
			body = 42;
			array[0] = 0;
			array[1] = 0;
			if (expression == 1) {
				face = 43;
				array[2] = 45;
				array[3] = 43;
			} else if (expression == 3) {
				face = 44;
				array[2] = 45;
				array[3] = 43;
			}
		} else if (character == 6) {
			body = 59;
			array[0] = 24;
			array[1] = 32;
			if (expression == 1) {
				face = 60;
				array[2] = 44;
				array[3] = 60;
			} else if (expression == 3) {
				face = 61;
				array[2] = 44;
				array[3] = 60;
			}
		} else if (character == 8) {
			body = 45;
			array[0] = 6;
			array[1] = 38;
			if (expression == 1) {
				face = 46;
				array[2] = 44;
				array[3] = 66;
			} else if (expression == 2) {
				face = 47;
				array[2] = 44;
				array[3] = 66;
			}
		} else if (character == 10 || character == 14 || character == 16) {
			body = 62;
			array[0] = 15;
			array[1] = 12;
			if (expression == 1) {
				face = 63;
				array[2] = 44;
				array[3] = 42;
			} else if (expression == 2) {
				face = 64;
				array[2] = 44;
				array[3] = 42;
			}
			if (character == 14 || character == 16) {
				extra = 66;
				array[6] = 40;
				array[7] = 44;
			}
		} else if (character == 12) {
			body = 36;
			array[0] = -1;
			array[1] = 44;
			if (expression == 1) {
				face = 37;
				array[2] = 40;
				array[3] = 45;
			} else if (expression == 3) {
				face = 39;
				array[2] = 40;
				array[3] = 45;
			}
			prop = 40;
			array[4] = 14;
			array[5] = 0;
		} else if (character == 13) {
			body = 36;
			array[0] = -1;
			array[1] = 44;
			if (expression == 1) {
				face = 38;
				array[2] = 40;
				array[3] = 45;
			} else if (expression == 3) {
				face = 39;
				array[2] = 40;
				array[3] = 45;
			}
			prop = 41;
			array[4] = 37;
			array[5] = 0;
		} else {
			body = 65;
			array[0] = 29;
			array[1] = 58;
			// Generic characters get body 65, a prop at offset (35, 33) that falls back to image
			// 87 when no group matches, and an outfit layer for some ids.
			if (character == 5 || character == 18 || character == 23) {
				prop = 87;
				this.canvas.loadCachedImage(prop, prop, 269);
			} else if (character == 3 || character == 19) {
				prop = 86;
				this.canvas.loadCachedImage(prop, prop, -1);
			} else if (character == 11 || character == 20 || character == 15 || character == 17) {
				prop = 86;
				this.canvas.loadCachedImage(prop, prop, 267);
			} else if (character == 9 || character == 22) {
				prop = 86;
				this.canvas.loadCachedImage(prop, prop, 268);
			} else if (character == 21) {
				prop = 87;
				this.canvas.loadCachedImage(prop, prop, -1);
			} else if (character == 7) {
				prop = 87;
				this.canvas.loadCachedImage(prop, prop, 270);
			} else {
				prop = 87;
			}
			array[4] = 35;
			array[5] = 33;
			if (character == 15 || character == 17) {
				extra = 66;
				array[6] = 41;
				array[7] = 62;
			}
			if (character == 11 || character == 15 || character == 17) {
				outfit = 83;
			} else if (character == 20 || character == 21) {
				outfit = 82;
				this.canvas.loadCachedImage(outfit, outfit, 265);
			} else if (character == 22 || character == 23) {
				outfit = 85;
				this.canvas.loadCachedImage(outfit, outfit, 262);
			} else if (character == 5) {
				outfit = 84;
			} else if (character == 7) {
				outfit = 82;
				this.canvas.loadCachedImage(outfit, outfit, 264);
			} else if (character == 9) {
				outfit = 81;
			} else if (character == 3) {
				outfit = 85;
				this.canvas.loadCachedImage(outfit, outfit, 263);
			}
		}
		// bodyOverride above 0 swaps the body image but keeps this character's offsets.
		// drawPanelFrame uses it for teams 0 to 2.
		if (bodyOverride > 0) {
			body = bodyOverride;
		}
		// The body is clipped at height. Character 0 drawn at y 24 with height 240 puts the body
		// top at 48 and draws 192 rows.
		this.canvas.loadImageSlot(body, body, -1);
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[body], array[0] + x, array[1] + y, 0, 0, 120,
				height - (array[1] + y), Graphics.TOP | Graphics.LEFT);
		if (face != -1) {
			this.canvas.loadImageSlot(face, face, -1);
			this.renderer.drawImage(graphics, VolleyScreen.images[face], array[2] + x, array[3] + y, Graphics.TOP | Graphics.LEFT);
		}
		if (prop != -1) {
			this.canvas.loadImageSlot(prop, prop, -1);
			this.renderer.drawImage(graphics, VolleyScreen.images[prop], array[4] + x, array[5] + y, Graphics.TOP | Graphics.LEFT);
		}
		if (extra != -1) {
			this.canvas.loadImageSlot(extra, extra, -1);
			this.renderer.drawImage(graphics, VolleyScreen.images[extra], array[6] + x, array[7] + y, Graphics.TOP | Graphics.LEFT);
		}
		// The outfit layer starts 94 px below y and is skipped when height leaves no room for it.
		if (outfit != -1 && height - (94 + y) > 0) {
			this.canvas.loadImageSlot(outfit, outfit, -1);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[outfit], 36 + x, 94 + y, 0, 0, 120, height - (94 + y), Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawTextBox(final Graphics graphics, final String[] array) {
		// drawFrame rounds the 168×68 request to 168×60. Text wraps at 140 px from y 95 in 20 px
		// rows, and the marker at (174, 124) blinks every 3 frames.
		this.drawFrame(graphics, 36, 91, 168, 68);
		OffsetPainter.setColor(graphics, 3744146);
		MainController.setFont(OffsetPainter.createFont(1));
		final String[] wrapLines = MainController.wrapLines(array, 140);
		for (int i = 0; i < wrapLines.length; ++i) {
			this.renderer.drawText(graphics, wrapLines[i], 46, 95 + i * 20, Graphics.TOP | Graphics.LEFT);
		}
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 174, 124,
				152 + VolleyScreen.frameCounter / 3 % 2 * 12, 36, 12, 12, Graphics.TOP | Graphics.LEFT);
	}

	public void drawInfoBox(final Graphics graphics, final String[] array) {
		// Bottom box: the image at y 184, text wrapped at 150 px from y 191 in 20 px rows, and
		// character 0's portrait with expression 0 in the left corner.
		final int baseY = 163;
		this.canvas.loadImageSlot(30, 30, -1);
		this.renderer.drawImage(graphics, VolleyScreen.images[30], 0, 184, Graphics.TOP | Graphics.LEFT);
		OffsetPainter.setColor(graphics, 3744146);
		MainController.setFont(OffsetPainter.createFont(1));
		final String[] wrapLines = MainController.wrapLines(array, 150);
		// A new count lays the box out again, so the details box (closed) scrolls by its own rows.
		if (MenuState.listLength != wrapLines.length) {
			MenuState.listLength = wrapLines.length;
			MenuState.scrollDirty = true;
		}
		for (int i = 0; i < wrapLines.length; ++i) {
			this.renderer.drawText(graphics, wrapLines[i], 68, baseY + 28 + i * 20, Graphics.TOP | Graphics.LEFT);
		}
		this.drawPortrait(graphics, 0, 0, 0, 184, 56, 56);
	}

	public void drawTabBar(final Graphics graphics, final int tab) {
		// Draws the full bar strip, then the highlight for tab 0 to 3 from image 31. An unknown
		// tab draws a zero-size region.
		int x;
		int y;
		int srcX;
		int srcY;
		int width;
		int height;
		switch (tab) {
		case 0: {
			x = 5;
			y = 5;
			srcX = 168;
			srcY = 136;
			width = 72;
			height = 24;
			break;
		}
		case 1: {
			x = 8;
			y = 5;
			srcX = 120;
			srcY = 136;
			width = 48;
			height = 24;
			break;
		}
		case 2: {
			x = 16;
			y = 5;
			srcX = 72;
			srcY = 136;
			width = 48;
			height = 24;
			break;
		}
		case 3: {
			x = 4;
			y = 5;
			srcX = 0;
			srcY = 136;
			width = 72;
			height = 24;
			break;
		}
		default: {
			height = 0;
			width = 0;
			srcY = 0;
			srcX = 0;
			y = 0;
			x = 0;
			break;
		}
		}
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 0, 3, 0, 88, 240, 32, Graphics.TOP | Graphics.LEFT);
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x, y, srcX, srcY, width, height, Graphics.TOP | Graphics.LEFT);
	}

	public void drawCursor(final Graphics graphics, final int x, final int y) {
		// Four animation frames 16 px apart from source x 176, switching every 2 frames.
		// frameCounter 6 gives frame 3, at source x 224.
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x, y,
				176 + VolleyScreen.frameCounter / 2 % 4 * 16, 0, 16, 28, Graphics.TOP | Graphics.LEFT);
	}

	public void drawSelectList(final Graphics graphics, final int x, final int y, final int width, final int height,
			final String[] array, final int selected, final int textX, final int textY, final int lineHeight,
			final int cursorX, final int cursorY, final int cursorStep) {
		// The pointer sits 3 px below cursorY plus one cursorStep per row. On the start menu, row
		// 1 puts it at 73 + 3 + 20 = 96.
		this.drawOptionMenu(graphics, x, y, width, height, array, textX, textY, lineHeight, -1);
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], cursorX, cursorY + 3 + selected * cursorStep, 180, 52,
				20, 16, Graphics.TOP | Graphics.LEFT);
	}

	public void drawSelectListWithIcon(final Graphics graphics, final int x, final int y, final int width, final int height,
			final String[] array, final int selected, final int textX, final int textY, final int lineHeight,
			final int cursorX, final int cursorY, final int cursorStep, final int highlighted) {
		// Same as drawSelectList, except that the highlighted row index is passed on so one row is
		// drawn in the highlight colour.
		this.drawOptionMenu(graphics, x, y, width, height, array, textX, textY, lineHeight, highlighted);
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], cursorX, cursorY + 3 + selected * cursorStep, 180, 52,
				20, 16, Graphics.TOP | Graphics.LEFT);
	}

	public void drawOptionMenu(final Graphics graphics, final int x, final int y, final int width, final int height,
			final String[] array, final int textX, final int textY, final int lineHeight, final int highlighted) {
		// The frame gets 20 px of extra height before drawFrame rounds it, so a height of 60
		// becomes 80 and then 72.
		this.drawFrame(graphics, x, y, width, height + 20);
		graphics.setFont(OffsetPainter.createFont(1));
		OffsetPainter.setColor(graphics, 3744146);
		// While visible, entries are wrapped at 160 px and listLength records the wrapped count;
		// otherwise each entry is one line. `highlighted` colours one row, and -1 colours none.
		if (MenuState.visible) {
			MainController.setFont(OffsetPainter.createFont(1));
			final String[] wrapLines = MainController.wrapLines(array, 160);
			MenuState.listLength = wrapLines.length;
			for (int i = 0; i < wrapLines.length; ++i) {
				if (i == highlighted) {
					OffsetPainter.setColor(graphics, 10855845);
				} else {
					OffsetPainter.setColor(graphics, 3744146);
				}
				this.renderer.drawText(graphics, wrapLines[i], textX, textY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			for (int j = 0; j < array.length; ++j) {
				if (j == highlighted) {
					OffsetPainter.setColor(graphics, 10855845);
				} else {
					OffsetPainter.setColor(graphics, 3744146);
				}
				this.renderer.drawText(graphics, array[j], textX, textY + j * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// window frame built from 12x12 tiles
	public void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
		final int tile = 12;
		// Width and height are rounded down to whole 12 px tiles, so 154 becomes 144. Corners and
		// edges come from image 31, and the inside is filled white.
		final int frameWidth = width / tile * tile;
		final int frameHeight = height / tile * tile;
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x, y, 204, 184, tile, tile, Graphics.TOP | Graphics.LEFT);
		for (int i = 1; i < frameWidth / tile - 1; ++i) {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x + i * tile, y, 216, 184, tile, tile, Graphics.TOP | Graphics.LEFT);
		}
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x + frameWidth - tile, y, 228, 184, tile, tile, Graphics.TOP | Graphics.LEFT);
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x, y + frameHeight - tile, 204, 208, tile, tile, Graphics.TOP | Graphics.LEFT);
		for (int j = 1; j < frameWidth / tile - 1; ++j) {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x + j * tile, y + frameHeight - tile, 216, 208,
					tile, tile, Graphics.TOP | Graphics.LEFT);
		}
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x + frameWidth - tile, y + frameHeight - tile, 228,
				208, tile, tile, Graphics.TOP | Graphics.LEFT);
		for (int k = 1; k < frameHeight / tile - 1; ++k) {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x, y + k * tile, 204, 196, tile, tile, Graphics.TOP | Graphics.LEFT);
		}
		for (int l = 1; l < frameHeight / tile - 1; ++l) {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x + frameWidth - tile, y + l * tile, 228, 196,
					tile, tile, Graphics.TOP | Graphics.LEFT);
		}
		OffsetPainter.setColor(graphics, 16777215);
		this.renderer.fillRect(graphics, x + tile, y + tile, frameWidth - tile * 2, frameHeight - tile * 2);
	}

	// player character (side 0 or 1) wearing the swimsuit of the given team
	public void drawPanelFrame(final Graphics graphics, final int side, final int expression, final int x, final int y,
			final int height, final int team) {
		if (side == 0) {
			// Teams 0 to 2 load their image into the default body's slot and pass it as
			// bodyOverride, so the whole figure is replaced. The third loadCachedImage argument
			// differs per team.
			if ((team >= 1 && team <= 2) || team == 0) {
				if (team == 0) {
					this.canvas.loadCachedImage(VolleyGame.tableKeysA[team], VolleyGame.tableKeysA[team], 252);
				} else if (team == 1) {
					this.canvas.loadCachedImage(VolleyGame.tableKeysA[team], VolleyGame.tableKeysA[team], 254);
				} else if (team == 2) {
					this.canvas.loadCachedImage(VolleyGame.tableKeysA[team], VolleyGame.tableKeysA[team], 253);
				}
				this.drawPanel(graphics, 0, expression, VolleyGame.tableKeysA[team], x, y, height);
			} else if (team > 0) {
				VolleyScreen.imageIds[VolleyGame.tableKeysA[0]] = -1;
				VolleyScreen.imageIds[VolleyGame.tableKeysA[1]] = -1;
				VolleyScreen.imageIds[VolleyGame.tableKeysA[2]] = -1;
				this.drawPanel(graphics, 0, expression, -1, x, y, height);
				switch (team) {
				case 3: {
					this.canvas.loadCachedImage(VolleyGame.tableKeysA[team], VolleyGame.tableKeysA[team], 251);
					break;
				}
				case 4: {
					this.canvas.loadCachedImage(VolleyGame.tableKeysA[team], VolleyGame.tableKeysA[team], 249);
					break;
				}
				case 6: {
					this.canvas.loadCachedImage(VolleyGame.tableKeysA[team], VolleyGame.tableKeysA[team], 248);
					break;
				}
				case 7: {
					this.canvas.loadCachedImage(VolleyGame.tableKeysA[team], VolleyGame.tableKeysA[team], 250);
					break;
				}
				default: {
					this.canvas.loadImageSlot(VolleyGame.tableKeysA[team], VolleyGame.tableKeysA[team], -1);
					break;
				}
				}
				this.renderer.drawImageRegion(graphics, VolleyScreen.images[VolleyGame.tableKeysA[team]], x + 16, y + 96, 0,
						0, 120, height - (y + 96), Graphics.TOP | Graphics.LEFT);
			} else {
				// A negative team draws the plain figure with no team image.
				this.drawPanel(graphics, 0, expression, -1, x, y, height);
			}
		} else if ((team >= 1 && team <= 2) || team == 0) {
			if (team == 0) {
				this.canvas.loadCachedImage(VolleyGame.tableKeysB[team], VolleyGame.tableKeysB[team], 259);
			} else if (team == 1) {
				this.canvas.loadCachedImage(VolleyGame.tableKeysB[team], VolleyGame.tableKeysB[team], 261);
			} else if (team == 2) {
				this.canvas.loadCachedImage(VolleyGame.tableKeysB[team], VolleyGame.tableKeysB[team], 260);
			}
			this.drawPanel(graphics, 1, expression, VolleyGame.tableKeysB[team], x, y, height);
		} else if (team > 0) {
			// Side 1 follows the same rules with tableKeysB, overlaying from y + 94.
			VolleyScreen.imageIds[VolleyGame.tableKeysB[0]] = -1;
			VolleyScreen.imageIds[VolleyGame.tableKeysB[1]] = -1;
			VolleyScreen.imageIds[VolleyGame.tableKeysB[2]] = -1;
			switch (team) {
			case 3: {
				this.canvas.loadCachedImage(VolleyGame.tableKeysB[team], VolleyGame.tableKeysB[team], 258);
				break;
			}
			case 4: {
				this.canvas.loadCachedImage(VolleyGame.tableKeysB[team], VolleyGame.tableKeysB[team], 256);
				break;
			}
			case 6: {
				this.canvas.loadCachedImage(VolleyGame.tableKeysB[team], VolleyGame.tableKeysB[team], 255);
				break;
			}
			case 7: {
				this.canvas.loadCachedImage(VolleyGame.tableKeysB[team], VolleyGame.tableKeysB[team], 257);
				break;
			}
			default: {
				this.canvas.loadImageSlot(VolleyGame.tableKeysB[team], VolleyGame.tableKeysB[team], -1);
				break;
			}
			}
			this.drawPanel(graphics, 1, expression, -1, x, y, height);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[VolleyGame.tableKeysB[team]], x + 16, y + 94, 0,
					0, 120, height - (y + 94), Graphics.TOP | Graphics.LEFT);
		} else {
			this.drawPanel(graphics, 1, expression, -1, x, y, height);
		}
	}

	public void drawTeamSelect(final Graphics graphics, final int team) {
		// Counts unlocked teams so the arrows show only when there is another team to move to. The
		// team name comes from MenuState.menuImage, one 12 px row per team, so team 3 is read from
		// source y 36.
		int unlockedTeams = 0;
		for (int i = 0; i < 12; ++i) {
			if (this.hasBit(4, i)) {
				++unlockedTeams;
			}
		}
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 0, 224, 0, 120, 240, 16, Graphics.TOP | Graphics.LEFT);
		this.drawPanelFrame(graphics, 0, 0, 12, 0, 240, team);
		this.drawPanelFrame(graphics, 1, 0, 120, 0, 240, team);
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 92, 6, 0, 208, 136, 16, Graphics.TOP | Graphics.LEFT);
		OffsetPainter.setColor(graphics, 16777215);
		this.renderer.drawImageRegion(graphics, MenuState.menuImage, 95, 8, 0, 0 + team * 12, 120, 12, 0);
		if (unlockedTeams > 1) {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 81, 6,
					216 + VolleyScreen.frameCounter / 4 % 2 * 12, 52, 9, 16, Graphics.TOP | Graphics.LEFT);
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], 230, 6,
					216 + VolleyScreen.frameCounter / 4 % 2 * 12, 68, 9, 16, Graphics.TOP | Graphics.LEFT);
		}
	}

	public int getGameMode() {
		return this.gameMode;
	}

	public void setGameMode(final int gameMode) {
		this.gameMode = gameMode;
	}

	// bit flags stored in the save data, starting at the given byte offset
	public boolean hasBit(final int offset, final int bit) {
		// Reads bit `bit` of a flag set that starts at byte `offset`. Bits past 7 spill into the
		// following bytes: hasBit(4, 10) reads saveData[5] and tests bit 2. The sets used here are
		// teams at 4 (bits 0–11, bytes 4–5), specials at 6 (bits 0–7), opponents at 7 (bits 0–10,
		// bytes 7–8) and venues at 9 (bits 0–6). A team bit of 16 or more would land in the
		// specials byte, and an opponent bit of 16 or more in the venue byte.
		return (this.saveData[offset + bit / 8] >> bit % 8 & 0x1) == 0x1;
	}

	public void setBit(final int offset, final int bit) {
		// Same addressing as hasBit: setBit(7, 10) ORs 4 into saveData[8].
		this.saveData[offset + bit / 8] |= 1 << bit % 8;
	}

	public void loadOrInitSave() {
		// Team 0's bit is set by the defaults. If the record could not be read into saveData, the
		// bit is clear, and the defaults are built and written back.
		this.readSaveRecord();
		if (!this.hasBit(4, 0)) {
			this.initSaveDefaults();
			this.writeSaveRecord();
		}
	}

	/**
	 * Byte 4 = 1 unlocks team 0, byte 6 = 1 unlocks special 0, byte 7 = 7 unlocks opponents 0, 1 and
	 * 2, and byte 9 = 1 unlocks venue 0. Bytes 1 and 2 start at 60; everything else starts at 0,
	 * which means sound on and no progress.
	 */
	private void initSaveDefaults() {
		for (int i = 0; i < this.saveData.length; ++i) {
			int value;
			switch (i) {
			case 1:
			case 2: {
				value = 60;
				break;
			}
			case 4:
			case 6:
			case 9: {
				value = 1;
				break;
			}
			case 7: {
				value = 7;
				break;
			}
			default: {
				value = 0;
				break;
			}
			}
			this.saveData[i] = (byte) value;
		}
	}

	private void readSaveRecord() {
		// Reads up to 12 bytes through ConnectionFactory. Any error is ignored, so bytes not read
		// keep their values. The stream is closed before the connection.
		StreamConnection connection = null;
		InputStream stream = null;
		try {
			connection = ConnectionFactory.openConnection("rms://bvg");
			stream = connection.openInputStream();
			stream.read(this.saveData);
		} catch (Throwable t) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Throwable t) {
			}
		}
	}

	public void writeSaveRecord() {
		// Writes all 12 bytes one by one and flushes. Errors are ignored, so the caller sees no
		// sign of a failed write.
		StreamConnection connection = null;
		OutputStream stream = null;
		try {
			connection = ConnectionFactory.openConnection("rms://bvg");
			stream = connection.openOutputStream();
			for (int i = 0; i < this.saveData.length; ++i) {
				stream.write(this.saveData[i]);
			}
			stream.flush();
		} catch (Throwable t) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Both values index softKeyLabels, and index 0 passes null.
	 */
	public void setSoftKeys(final int leftSoftKey, final int rightSoftKey) {
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		this.canvas.setSoftKeyLabels(VolleyGame.softKeyLabels[this.leftSoftKey], VolleyGame.softKeyLabels[this.rightSoftKey]);
	}

	/**
	 * Only one pair is kept. A second push overwrites the first, and popSoftKeys resets the saved
	 * pair to 0.
	 */
	public void pushSoftKeys() {
		this.savedLeftSoftKey = this.leftSoftKey;
		this.savedRightSoftKey = this.rightSoftKey;
	}

	public void popSoftKeys() {
		// Restores the pair saved by pushSoftKeys and sends it to the canvas. With no earlier push
		// both are 0, which gives two null labels.
		this.leftSoftKey = this.savedLeftSoftKey;
		this.rightSoftKey = this.savedRightSoftKey;
		this.savedRightSoftKey = 0;
		this.savedLeftSoftKey = 0;
		this.canvas.setSoftKeyLabels(VolleyGame.softKeyLabels[this.leftSoftKey], VolleyGame.softKeyLabels[this.rightSoftKey]);
	}

	/**
	 * Cues up to 104 are remembered for replayCue; higher cues such as 105, 107, 109, 110 and 114
	 * are played but not remembered. With sound off, all tracks are stopped instead.
	 */
	public void playCue(final int track) {
		if (track <= 104) {
			this.lastCue = track;
		}
		if (this.saveData[0] == 1) {
			VolleyScreen.stopAllTracks(0);
		} else {
			this.canvas.playTrack(track);
		}
	}

	public void replayCue() {
		// Replays lastCue, so after the sound toggle or a resume the last remembered cue plays
		// again; effect cues above 104 are never replayed.
		VolleyScreen.lastTrack = -1;
		this.playCue(this.lastCue);
	}

	private int nextIndex(final int index, final int count) {
		// Wraps forward: nextIndex(3, 4) is 0.
		return (index + 1) % count;
	}

	private int prevIndex(final int index, final int count) {
		// Adds count before subtracting, so index 0 wraps to count − 1 without a negative
		// remainder: prevIndex(0, 4) is 3.
		return (index + count - 1) % count;
	}

	/**
	 * Rewraps only when MenuState.scrollDirty is set and otherwise redraws the cached wrappedLines, so
	 * the first call must come with scrollDirty set. loadStoryStep and the chapter change both set it.
	 */
	private void drawScrollingList(final Graphics graphics, final String[] array, final int x, final int y) {
		if (MenuState.scrollDirty) {
			MainController.setFont(OffsetPainter.createFont(1));
			VolleyGame.wrappedLines = MainController.wrapLines(array, 120);
			MenuState.listLength = VolleyGame.wrappedLines.length;
		}
		for (int i = 0; i < VolleyGame.wrappedLines.length; ++i) {
			this.renderer.drawText(graphics, VolleyGame.wrappedLines[i], x, y + i * 20, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawBadge(final Graphics graphics, final int x, final int y, final int frame) {
		// Draws the 16×18 badge, adding the 16×16 overlay only when frame is 1. Phase 4 alternates
		// it, and phase 5 passes 0.
		this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x, y, 176, 10, 16, 18, Graphics.TOP | Graphics.LEFT);
		if (frame == 1) {
			this.renderer.drawImageRegion(graphics, VolleyScreen.images[31], x, y, 208, 1, 16, 16, Graphics.TOP | Graphics.LEFT);
		}
	}

	static {
		// Sets the mode constants, the fixed text tables and the return targets before any
		// instance exists. returnCanvasState, returnState and savedRow start at −1, meaning none.
		VolleyGame.idleTicks = 0;
		VolleyGame.spriteIds = new int[] { 0, 1, 2, 3 };
		VolleyGame.modeMenu = 0;
		VolleyGame.modeStory = 1;
		VolleyGame.modeVersus = 2;
		VolleyGame.modeCollection = 3;
		VolleyGame.modeEnding = 4;
		menuTexts = new String[][] { { "\u9078\u64c7\u6a21\u5f0f\u529f\u80fd\u8868" },
				{ "\u5f9e\u54ea\u88e1\u958b\u59cb\u5462?" },
				{ "\u53ef\u4ee5\u6e05\u9664\u4e4b\u524d\u7684\u4fdd\u5b58\u8cc7\u6599\u55ce?" },
				{ "\u9078\u64c7\u898f\u5247" },
				{ "\u6eff\u8154\u71b1\u8840\u6ce8\u5165\u7403\u4e2d\u9032\u884c\u5f37\u70c8\u7684\u6263\u6bba",
						"\u6d88\u8017\u80fd\u91cf: \u4e2d" },
				{ "\u6eff\u8154\u71b1\u8840\u6ce8\u5165\u7403\u4e2d\uff0c\u7403\u50cf\u706b\u9cf3\u51f0\u90a3\u6a23\u98db\u821e",
						"\u6d88\u8017\u80fd\u91cf\uff1a\u5927" },
				{ "\u7403\u6416\u64fa\u4e0d\u5b9a\u3001\u6709\u4e9b\u504f\u96e2\u65b9\u5411\u7684\u6263\u7403",
						"\u6d88\u8017\u80fd\u91cf\uff1a\u4e2d" },
				{ "\u7403\u50cf\u6d77\u8c5a\u65cb\u8f49\u4f3c\u7684\u65cb\u8f49\u56de\u4f86", "\u6d88\u8017\u80fd\u91cf\uff1a\u4e2d" },
				{ "\u6253\u5f97\u5f88\u9ad8\u7684\u7403\u4e00\u53e3\u6c23\u843d\u4e0b\u53bb", "\u6d88\u8017\u80fd\u91cf\uff1a\u4e2d" },
				{ "\u7d66\u5c0d\u65b9\u6253\u87ba\u65cb\u7403", "\u6d88\u8017\u80fd\u91cf\uff1a\u5927" },
				{ "\u6263\u7403\u4e4b\u5f8c\uff0c\u7403\u8f49\u773c\u6d88\u5931\uff0c\u76f8\u7576\u6709\u5a01\u8105\u6027\u7684\u6263\u7403",
						"\u6d88\u8017\u80fd\u91cf\uff1a\u5927" },
				{ "\u7403\u5982\u540c\u9583\u96fb\u4e00\u6a23\u5728\u7a7a\u4e2d\u4f86\u56de\u8df3\u8f49\u4e4b\u5f8c\u7a81\u7136\u843d\u5230\u5730\u9762\u4e0a",
						"\u6d88\u8017\u80fd\u91cf\uff1a\u7279\u5927" },
				{ "\u9019\u4e9b\u6280\u5de7\u3001\u6c92\u6709\u8a18\u4f4f" }, { "\u91cd\u8a66\u55ce\uff1f" },
				{ "\u6253\u958b/\u95dc\u9589\u8a73\u7d30\u5167\u5bb9\uff0c\u8acb\u63093\u9375" } };
		buttonLabels = new String[][] { { "\u958b\u59cb", "\u7e7c\u7e8c" }, { "\u91cd\u8a66", "\u8fd4\u56de\u6a19\u984c" },
				{ "\u9078\u968a", "\u8fd4\u56de\u6a19\u984c" }, { "\u7403\u5834", "\u5c40\u6578", "\u5206\u6578" },
				{ "\u5e6b\u52a9", "\u8072\u97f3", "\u8fd4\u56de\u6a19\u984c", " ", " " },
				{ "\u8fd4\u56de\u6a19\u984c", "\u53d6\u6d88" }, { "\u6e05\u9664\u4fdd\u5b58\u8cc7\u6599", "\u53d6\u6d88" } };
		specialNames = new String[] { "\u706b\u653b", "\u706b\u9ce5\u529f", "\u96b1\u5f62\u7403",
				"\u6d77\u8c5a\u5f0f\u56de\u8f49", "\u51b0\u6676\u7403", "\u65cb\u8f49\u7403", "\u5922\u5e7b\u7403",
				"\u9583\u96fb\u7403", "???" };
		venueNames = new String[] { "\u7279\u8a13\u5834\u665a\u4e0a", "\u7279\u8a13\u5834\u4e2d\u5348",
				"\u9810\u8cfd\u3000\u508d\u665a", "\u5168\u570b\u3000\u4e2d\u5348", "\u5168\u570b\u3000\u508d\u665a",
				"\u7f8e\u570b\u3000\u665a\u4e0a", "???" };
		scoreLabels = new String[] { "\uff11", "\uff13" };
		rulesLabels = new String[] { "\u3000\u3000 \uff11\uff15 \u3000\u3000",
				"\uff11\uff10/\uff11\uff10/\uff11\uff10" };
		toggleLabels = new String[] { "\u6253 \u958b", "\u95dc \u9589" };
		obtainedMessages = new String[][] { { "\u5f97\u5230\u4e86\u65b0\u7684\u6e38\u6cf3\u8863\uff01" },
				{ "\u5f97\u5230\u4e86\u65b0\u7684\u5fc5\u6bba\u6280\uff01" } };
		// Worked example: team 3 uses slot 70 on side 0 and slot 77 on side 1, while teams 0 to 2
		// all use 48 and 52.
		tableKeysA = new byte[] { 48, 48, 48, 70, 73, 72, 73, 70, 69, 71, 67, 68 };
		tableKeysB = new byte[] { 52, 52, 52, 77, 80, 79, 80, 77, 76, 78, 74, 75 };
		helpTexts = new String[] { "\u4ee5\u5168\u570b\u51a0\u8ecd\u70ba\u76ee\u6a19", "\u6709\u95dc\u6dd8\u6c70\u8cfd",
				"\u6709\u95dc\u6c7a\u8cfd", "\u57fa\u672c\u64cd\u4f5c\u65b9\u6cd51",
				"\u57fa\u672c\u64cd\u4f5c\u65b9\u6cd52", "\u9019\u88cf\u662f\u5fc5\u6bba\u6280\uff01",
				"\u63db\u6cf3\u8863", "\u6709\u95dc\u6a21\u5f0f" };
		helpPages = new String[][] {
				{ "\u4ee5\u6c99\u7058\u6392\u7403\u6bd4\u8cfd\u51a0\u8ecd\u70ba\u76ee\u6a19\u5f9e\u800c\u5f97\u5230\u300c\u7070\u59d1\u5a18\u300d\u734e\u76c3\u3002",
						"\u7070\u59d1\u5a18\u676f", "\u5730\u5340\u6027\u6bd4\u8cfd\u3000\u9810\u8cfd3\u5834\u6bd4\u8cfd",
						"\u6c7a\u8cfd  1\u5834\u6bd4\u8cfd", "\u6c7a\u8cfd  \u9810\u8cfd  \uff13\u5834\u6bd4\u8cfd",
						"\u6c7a\u8cfd  1\u5834\u6bd4\u8cfd", " ",
						"\u9664\u6b64\u9084\u8981\u9032\u884c\u7279\u8a13\u6bd4\u8cfd" },
				{ "\u534a\u6c7a\u8cfd\u4e4b\u524d\u4f9d\u7167\u5982\u4e0b\u898f\u5247\u9032\u884c\u6bd4\u8cfd",
						"\u9023\u7e8c\u5c0d\u6253\u5236", "\u5148\u5f9715\u5206\u52dd\uff0f\u62ff\u4e0b1\u5c40\u4fbf\u5f97\u52dd",
						"\u52a0\u8cfd\u7684\u5834\u5408\u4e0b\u5148\u5f972\u5206\u7372\u52dd" },
				{ "\u6c7a\u8cfd\u4f9d\u7167\u5982\u4e0b\u898f\u5247\u9032\u884c\u6bd4\u8cfd", "",
						"\u9023\u7e8c\u5c0d\u6253\u5236",
						"\u5148\u5f9710\u5206\u53d6\u5f971\u5c40\u52dd\u5229\uff0c\u62ff\u4e0b2\u5c40\u4fbf\u5f97\u52dd",
						"\u52a0\u8cfd\u7684\u5834\u5408\u4e0b\u5148\u5f972\u5206\u7372\u52dd" },
				{
						"\u53ea\u64cd\u4f5c\u968a\u88cf\u7684\u4e3b\u8981\u4eba\u7269\u3002\u4e00\u5c0d\u4eba\u7269\u53ef\u4ee5\u53c3\u52a0\u6bd4\u8cfd",
						"", "\u5de6\u53f3\u79fb\u52d5", "\u65b9\u5411\u9375\u5de6[4]\uff0f\u53f3[6]",
						"\u4e00\u822c\u4f86\u8aaa\u7403\u662f\u81ea\u52d5\u7684\uff0c\u53ef\u4ee5\u53bb\u8ffd\u3002", "",
						"\u8df3\uff0f\u9632\u79a6", "\u65b9\u5411\u9375\u4e0a[2]" },
				{ "\u6258\u7403\u3001\u63a5\u7403", "\u78ba\u5b9a\u9375[5]", "", "\u6263\u7403", "\u8df3\u7684\u6642\u5019\u3001\u6309\u78ba\u5b9a\u9375[5]",
						"", "\u767c\u7403-\u8df3\u767c",
						"\u6309\u78ba\u5b9a\u9375 [5]\u6258\u7403\u3001\u5728\u7403\u5f80\u4e0b\u843d\u7684\u9069\u7576\u6642\u6a5f\u6309\u78ba\u5b9a\u9375\u9032\u884c\u5e38\u898f\u767c\u7403\u3001\u8df3\u767c\u3002" },
				{ "\u731b\u6263\u7403-\u5fc5\u6bba\u6280", "\u8df3\u7684\u6642\u5019\u3001\u6309\u65b9\u5411\u9375\u4e0b[8][\uff0a]",
						" ",
						"\u6d88\u8017\u7a4d\u5b58\u7684\u80fd\u91cf\u3001\u53ef\u4ee5\u731b\u6263\u7403\u4e5f\u53ef\u4ee5\u4f7f\u7528\u5fc5\u6bba\u6280\u64cd\u4f5c\u3002\u80fd\u91cf\u5728\u6bd4\u8cfd\u7684\u6642\u5019\u81ea\u52d5\u7a4d\u5b58",
						"\u6e2c\u5b9a\u8a08\u8b8a\u6210\u6a58\u8272\u7684\u6642\u5019\u53ef\u4ee5\u4f7f\u7528\u731b\u6263\u7403\u3002\u6e2c\u5b9a\u8a08\u8b8a\u6210\u7d05\u7684\u7684\u6642\u5019\u53ef\u4ee5\u4f7f\u7528\u5fc5\u6bba\u6280\u3002" },
				{ "\u6545\u4e8b\u6a21\u5f0f\u88cf\u3001\u6bd4\u8cfd\u52dd\u5229\u5f8c", "\u4fbf\u53ef\u5f97\u5230\u5c0d\u624b\u7684\u6cf3\u8863\u3002",
						"\u5728\u4e0b\u5834\u6bd4\u8cfd\u524d\u53ef\u4ee5\u63db\u4e0a\u5f97\u5230\u7684\u6cf3\u8863" },
				{ "\u6545\u4e8b\u6a21\u5f0f ", "\u4e3b\u4eba\u516c\u968a\u7684\u76ee\u6a19\u662f\u53d6\u5f97\u7070\u59d1\u5a18\u676f\u51a0\u8ecd",
						"", "VS\u6a21\u5f0f", "\u9032\u884c\u7df4\u7fd2\u6bd4\u8cfd. ",
						"\u53ef\u4ee5\u9078\u64c7\u5728\u6545\u4e8b\u6a21\u5f0f\u88cf\u5f97\u52dd\u7684\u968a", "\u6536\u85cf",
						"\u78ba\u8a8d\u7372\u5f97\u7684\u6cf3\u8863\u548c\u6280\u5de7. " } };
		characterInfo = new String[][] {
				{ "\u6bd4\u57fa\u5c3c\u5c11\u5973\u6392\u7403", "\u89d2\u8272" },
				{ "\u7fa4\u96f2\u971e\u300016\u6b72\u3000\u3000\u3000\u98db\u5cf6\u6893\u300017\u6b72",
						"T158 B78 W54 H78\u3000\u3000\u3000T172 B88 W59 H86",
						"\u8208\u8da3\uff1a\u4fee\u884c\u3000\u3000\u3000\u3000\u3000\u3000 \u8208\u8da3\uff1a\u6f5b\u6c34" },
				{ "\u767d\u96ea\u5343\u6b72\u300015\u6b72\u3000\u3000\u3000\u79cb\u6708\u6953\u300015\u6b72 ",
						"T164 B84 W56 H80\u3000\u3000\u3000T161 B83 W58 H83",
						"\u8208\u8da3\uff1a\u5fc3\u4e4b\u4ff3\u53e5\u3000\u3000\u3000\u3000\u8208\u8da3\uff1a\u821e\u8e48" },
				{ "\u795e\u5cf6\u862d\u300017\u6b72", "T172 B92 W59 H90",
						"\u8208\u8da3\uff1a\u53bb\u5bfa\u5edf\u671d\u8056" },
				{ "\u611b\u9e97\u5a1c\u00b7\u5967\u8ce2\u300017\u6b72\u3000\u3000\u3000\u963f\u9e97\u5a1c\u00b7\u5967\u8ce2\u300017\u6b72",
						"T172 B96 W59 H92\u3000\u3000\u3000T172 B96 W59 H92",
						"\u8208\u8da3\uff1a\u904a\u6232\u3000\u3000\u3000\u3000\u3000 \u8208\u8da3\uff1a\u5361\u901a" },
				{ "\u6dfa\u9727\u5a1c\u300015\u6b72\u3000\u3000\u3000\u6c34\u7121\u6625\u83dc\u300015\u6b72",
						"T163 B82 W58 H82      T164 B82 W58 H82",
						"\u8208\u8da3\uff1a\u7b11\u3000\u3000\u3000\u3000\u3000\u8208\u8da3\uff1aBlog" },
				{ "", " Presented\u3000by\u3000Example Works " } };
		softKeyLabels = new String[] { null, "\u8fd4\u56de", "\u6a19\u984c", "\u6cf3\u8863", "\u5fc5\u6bba", "\u8df3\u904e",
				"\u7cfb\u7d71" };
		VolleyGame.returnCanvasState = -1;
		VolleyGame.returnState = -1;
		VolleyGame.savedRow = -1;
		VolleyGame.lineDone = false;
		VolleyGame.effectTimer = 0;
		VolleyGame.effectFlags = 0;
		VolleyGame.shakeX = 0;
		VolleyGame.shakeY = 0;
	}
}
