/*
 * Runs a kanji flash-card quiz on a MIDP phone. start() checks a stored expiry stamp, then
 * launches a game thread whose run() loop calls tick() about 30 times a second. UI callbacks
 * (commandAction, keyPressed, pointer events) only record pendingCommand, pendingKey, held-arrow
 * flags or ring-buffer points, and tick() consumes them on the game thread, so screen changes
 * after start() go through setState, which builds the List or Form for a state or shows this
 * canvas. Card data comes from the kinfo.bin resource through an offset index built during
 * INIT_STATE. loadCurrentCard parses one record, builds a glyph font and wraps text, and
 * layoutCard measures the card with the same drawCard routine that paint later uses to draw it;
 * quiz progress lives in a QuizDeck that is saved to and restored from record 1 of a RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the quiz canvas, as the Runnable for the frame loop, and as the command listener for
 * each List and Form that setState creates, so every command arrives in commandAction whichever
 * screen is showing.
 */
public class KanjiCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * State ids are plain ints switched on in tick, setState and handleCommand; the trailing
	 * comment on each names the kind of screen setState shows for it.
	 */
	private static final int EXIT_STATE = 5; // List

	// game states
	private static final int INIT_STATE = 0;
	private static final int MENU_STATE = 1; // List
	private static final int PLAY_STATE = 2; // Canvas
	private static final int SUMMARY_STATE = 3; // Form
	private static final int APPINFO_STATE = 4; // Form
	private static final int FINISH_STATE = 6; // Form
	private static final int LESSON_STATE = 7; // List
	private static final int DRAW_STATE = 8; // Canvas
	private static final int HELP_STATE = 9; // List
	private static final int HELP_DETAIL_STATE = 10; // Form

	// parent object
	private KanjiQMIDlet midlet;
	private Display display;
	private Thread gameThread;
	private Calendar expiryCalendar;
	/**
	 * Integer division gives 33 ms per frame; run sleeps the rest of each frame, and the
	 * PLAY_STATE scroll step is scaled by this value.
	 */
	private int frameDelay = 1000 / 30;
	/**
	 * -1 means no override; otherwise the grade byte read from the kinfo header replaces the grade
	 * of every loaded card.
	 */
	private int gradeOverride = -1;

	// title
	private String title;
	private ImageFont glyphRenderer;

	// key state
	private boolean upHeld = false;
	private boolean downHeld = false;
	/**
	 * Integer.MAX_VALUE marks "no key pending": handleKey stores a key code here from the event
	 * thread, and tick handles it once and resets it.
	 */
	private int pendingKey = Integer.MAX_VALUE;

	// pointer
	private boolean pointerEnabled;
	/**
	 * Ring buffer of 20 stylus points shared by recordPointer (writes at pointerHead) and paint
	 * (reads up to it from pointerTail); an x of -1 marks a pen-up break between strokes.
	 */
	private int pointerXs[], pointerYs[];
	private int pointerHead = 0, pointerTail = 0;

	// state machine
	private int state = -1, startState = -1, previousState = -1;
	/**
	 * stateStartTime is reset on every state entry, and elapsedMillis grows only when PLAY_STATE
	 * is left, so it counts playing time alone; it is saved with the game.
	 */
	private long stateStartTime, elapsedMillis;
	/**
	 * repaintNeeded is polled by run to trigger a repaint; clearRequested makes the next
	 * DRAW_STATE paint wipe the drawing surface.
	 */
	private boolean repaintNeeded = false, clearRequested = false;

	// game data
	private byte[] kinfoData;
	/**
	 * Header flags of kinfo.bin; bit 0x80 says a grade override byte follows.
	 */
	private int kinfoFlags;
	/**
	 * Passed to every KanjiRecord constructor so records are parsed with the layout the header
	 * declares.
	 */
	private int recordFlags;
	/**
	 * Parallel with kanjiOffsets: entry i holds the character of record i, and kanjiOffsets[i] its
	 * byte offset from the start of kinfoData.
	 */
	private char[] kanjiChars;
	private int kanjiOffsets[];
	private byte[] fontData;

	// strings
	private String[] pressKey1Hint, kanjiTitleLines, pressKey2Hint, onyomiLabel, pressKey3Hint,
			kunyomiLabel, pressKey4Hint, imiLabel, noneLabel, meaningLines;

	// menu commands
	private Command correctCmd, incorrectCmd, statusCmd, saveCmd, exitGameCmd, drawCmd, helpCmd;

	// game data
	private KanjiRecord currentCard;
	/**
	 * Holds the deck of cards in play, its answer counts and which card is current.
	 */
	private QuizDeck session;

	// drawing well
	private int originX, originY, canvasWidth, canvasHeight, marginX, marginY, textWidth;

	// scroll limits
	private int contentHeight, scrollOffset, minScroll, maxScroll, scrollStep = 300000;

	// fonts
	private Font normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Shares the medium font object, so hints are measured and drawn at the same size as body
	 * text.
	 */
	private Font smallFont = normalFont;
	private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	// menus
	private List currentList;
	/**
	 * Number of selectable sets of about 20 kanji, worked out in INIT_STATE and used by the lesson
	 * list and chunkSize.
	 */
	private int setCount;

	// other
	private boolean textDirty;
	/**
	 * helpReturnState is the state Back returns to from the help list; helpTopic indexes
	 * helpTitles and helpTexts.
	 */
	private int helpReturnState, helpTopic;
	/**
	 * websiteOverride starts as the built-in address and may be replaced by the "rs" property; it
	 * is used only in the expiry message, while About shows the built-in one.
	 */
	private String website = "www.learning-apps.example", websiteOverride = website;

	/**
	 * Parallel with helpTexts: the help list shows these titles in order, and the chosen list
	 * index picks the matching text.
	 */
	private static final String[] helpTitles = new String[] { "Overview",
			"Kanji Character Cards", "Kanji Information Cards", "Controls", "Drawing Kanji" };

	private static final String[] helpTexts = new String[] {
			"The idea of KanjiQ is simply to test the player's kanji knowledge by presenting a series of kanji cards, where for each card the player must respond to indicate either recognition or non-recognition.\n\nCards which the player has recognised are discarded, but unrecognised cards are put back in the pack and will come up again later.\n\nThe game ends when the player has recognised all the cards.\n\nThere are two types of card, Kanji Character Cards and Kanji Information Cards.",
			"Kanji Character cards show only the kanji itself, and all other information such as readings and meanings are hidden.\n\nBy pressing the numeric keys as indicated on-screen, the player can display the hidden fields and ascertain whether or not he correctly recognised the kanji.",
			"Kanji Information Cards are the opposite of Kanji Character Cards - the readings and meanings are displayed, and the player must try to work out what the kanji character is.",
			"A kanji card with all its information being displayed will be too large to display on the screen of most phones, so the player must use the phone's usual up/down keys to scroll around the information as required.\n\nDisplay of individual fields on kanji cards are toggled using the keys 1-4.\n\nExtra keys include the 5 key to reveal all of a card's currently-hidden fields, and * and # to register correct and incorrect, respectively.",
			"Phones equipped with PDA-style styluses have an extra feature in KanjiQ where the player can practice drawing the kanji using the stylus.\n\nOn phones with a stylus, the option to draw a kanji will be present in the menu on the kanji card screen.\n\nNote that KanjiQ cannot determine whether a kanji has been drawn correctly - the player has to decide that for themself!" };

	// commands
	private Command selectCmd, backCmd, finishCmd, exitAppCmd, clearCmd;

	/**
	 * True when record 1 of the "KanjiQ" store holds data; it decides whether the main menu offers
	 * "Continue Game".
	 */
	private boolean hasSavedGame;

	/**
	 * Must be called once before anything else; it either shows an expiry Form and returns without
	 * a game thread, or sets up layout and pointer state, enters INIT_STATE and starts the frame
	 * loop.
	 */
	public void start(KanjiQMIDlet parent) {
		midlet = parent;
		setCommandListener(this);

		// init
		display = Display.getDisplay(midlet);
		// Title comes from the MIDlet-Name property, with a fixed name used when it is absent.
		title = midlet.readProperty("MIDlet-Name");
		String newWebsite = midlet.readProperty("rs");
		if (newWebsite != null)
			websiteOverride = newWebsite;

		if (title == null)
			title = "KanjiQ";

		// check timestamp
		String s = midlet.readProperty("ts");

		// When the "ts" property is missing, the stamp is taken from the bundled /ts.bin resource
		// instead.
		if (s == null) {
			// try resource
			byte ts[] = readResource("/ts.bin");
			if (ts != null)
				s = KeyUtil.bytesToString(ts);
		}

		// Created here rather than in INIT_STATE because the expiry Form needs it before the game
		// thread exists.
		exitAppCmd = new Command("Exit App.", Command.EXIT, 1);

		boolean expired = false;
		if (s == null)
			// no timestamp present
			expired = true;
		else {
			// KeyUtil decodes the stamp; a result of 0 is taken as unreadable and treated as
			// expired.
			long value = KeyUtil.parseKey(s);
			long now = System.currentTimeMillis();

			if (value == 0)
				// corrupted data
				expired = true;
			else {
				// check flags
				if (KeyUtil.hasFlag(value)) {
					// time has to be recorded
					try {
						// With the flag set, the stamp holds a duration: the first launch stores
						// now plus that duration as the absolute expiry time, and later launches
						// read that stored time back, so the period counts from first use.
						RecordStore rs = RecordStore.openRecordStore("KanjiQ_ts", true);
						if (rs.getNumRecords() == 0) {
							// first 'use'
							value = KeyUtil.clearFlag(value);

							// set expire time
							value += now;

							// save in recstore
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							DataOutputStream dataOut = new DataOutputStream(out);
							dataOut.writeLong(value);
							byte stamp[] = out.toByteArray();
							dataOut.close();
							rs.addRecord(stamp, 0, stamp.length);
						} else {
							// retrieve expire time
							byte stamp[] = rs.getRecord(1);
							DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(
									stamp));
							value = dataIn.readLong();
							dataIn.close();
						}

						rs.closeRecordStore();
					} catch (Exception e) {
						// Any record store or stream failure while handling the stamp counts as
						// expired.
						expired = true;
					}
				}

				if (!expired) {
					// check value
					expiryCalendar = Calendar.getInstance();
					// Kept only for the About screen, which prints the expiry date.
					expiryCalendar.setTime(new Date(value));

					if (value < now)
						expired = true;
				}
			}
		}

		// When midlet.propertiesBlocked is set, an expired stamp does not stop the app and start
		// carries on as normal.
		if (expired && !midlet.propertiesBlocked) {
			// tell user and die
			Form form = new Form(title);

			form.append("\n"
					+ "This MIDlet has expired!"
					+ "\n\n"
					+ "Please download the latest version from ".concat(websiteOverride));

			form.addCommand(exitAppCmd);
			form.setCommandListener(this);
			display.setCurrent(form);

			// No thread is started here, so this Form's exitAppCmd, which commandAction handles
			// directly, is the way out.
			return;
		}

		// load game thread
		gameThread = new Thread(this);

		originX = 0;
		originY = 0;
		// The card fills the whole canvas; textWidth leaves a 3-pixel margin on each side, so a
		// 176-pixel screen wraps text at 170.
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		marginX = 3;
		marginY = 3;
		textWidth = canvasWidth - marginX * 2;

		// Drawing needs both press and drag events; the point buffers exist only then, and
		// pointerEnabled also gates the Draw Kanji command.
		if ((hasPointerEvents()) && (hasPointerMotionEvents())) {
			pointerEnabled = true;
			pointerXs = new int[20];
			pointerYs = new int[pointerXs.length];
			// Marks the slot before the first point as pen-up so the first stroke is not joined to
			// an old point.
			pointerXs[0] = -1; // blank
		}

		// start states etc.
		startState = MENU_STATE;
		// INIT_STATE shows a loading Form; tick then runs INIT twice, first building commands and
		// labels, then loading data and moving to startState.
		setState(INIT_STATE);

		// go
		gameThread.start();
	}

	/**
	 * Returns the whole resource as bytes, or null when it is absent or cannot be read.
	 */
	private byte[] readResource(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			if (in == null)
				return null;

			DataInputStream dataIn = new DataInputStream(in);
			byte data[] = StreamUtil.readAll(dataIn);
			dataIn.close();

			return data;
		} catch (IOException e) {
			return null;
		}
	}

	// output -----------------------------------------------------------
	public void paint(Graphics g) {
		// scrollOffset is kept in thousandths of a pixel, so it is divided by 1000 here; it is
		// zero or negative, shifting the card up.
		if (state == PLAY_STATE) {
			drawCard(g, originX, originY, canvasWidth, canvasHeight, 0, scrollOffset / 1000,
					currentCard, revealMask, true);

			// Draws a one-pixel black frame around the card area after the card itself.
			g.setColor(0);
			g.drawRect(originX, originY, canvasWidth - 1, canvasHeight - 1);
		} else if (state == DRAW_STATE) {
			// clear screen?
			if (clearRequested) {
				// The flag is consumed here so the surface is wiped once per request, and the
				// glyph is then redrawn on the blank surface.
				clearRequested = false;
				g.setColor(0xffffff);
				g.fillRect(originX, originY, canvasWidth, canvasHeight);
				textDirty = true;
			}

			if (textDirty) {
				textDirty = false;

				String str = String.valueOf(currentCard.character);
				// Bit 1 of revealMask shows the kanji; when it is hidden, a white box of the
				// glyph's size covers any glyph drawn earlier, leaving the strokes.
				if ((revealMask & 1) != 0) {
					glyphRenderer.drawString(g, str, originX + 1, originY + 1, Graphics.LEFT
							| Graphics.TOP, 0);
				} else {
					// hidden: paint white space
					g.setColor(0xffffff);
					g.fillRect(originX + 1, originY + 1, glyphRenderer.textWidth(str), glyphRenderer
							.getHeight());
				}
			}

			// Draws only points added since the last paint: each new point is joined to the one
			// before it unless either is a pen-up mark.
			while (pointerTail != pointerHead) {
				// Wraps backwards around the ring, so with pointerTail at 0 the previous point is
				// slot 19.
				int prev = (pointerTail == 0) ? (pointerXs.length - 1) : (pointerTail - 1);
				if ((pointerXs[prev] != -1) && (pointerXs[pointerTail] != -1)) {
					// draw line
					g.setColor(0);
					g.drawLine(pointerXs[prev], pointerYs[prev], pointerXs[pointerTail],
							pointerYs[pointerTail]);
				}

				++pointerTail;
				if (pointerTail == pointerXs.length)
					pointerTail = 0;
			}

		}
	}

	/**
	 * Runs when the canvas is shown again; the drawing surface is wiped and the card repainted on
	 * the next frame.
	 */
	public void showNotify() {
		// ensure repaint
		repaintNeeded = true;
		clearRequested = true;
	}

	private int drawCardSection(Graphics g, String caption[], String data[], String hint[], int x,
			int y, boolean isText, boolean isHidden, boolean doPaint) {
		int captionHeight = boldFont.getHeight(), contentHeight = normalFont.getHeight();

		// paint caption
		if (doPaint) {
			g.setFont(boldFont);
			drawLines(g, caption, x, y, Graphics.LEFT | Graphics.TOP, captionHeight);
		}

		y += captionHeight * caption.length;

		// paint hint or data?
		if (!isHidden) {
			// paint data
			if (data != null) {
				for (int idx = 0; idx < data.length; ++idx) {
					// Text fields use the glyph font, which may wrap a string over several rows;
					// with 2 rows of height 24, y moves down 48.
					if (isText) {
						int lineHeight = glyphRenderer.getHeight();

						int lines;
						if (doPaint)
							lines = glyphRenderer.drawString(g, data[idx], x, y, Graphics.LEFT
									| Graphics.TOP, lineHeight);
						else
							lines = glyphRenderer.countRows(data[idx], textWidth);

						y += lineHeight * lines;
					} else {
						if (doPaint) {
							g.setFont(normalFont);
							g.drawString(data[idx], x, y, Graphics.LEFT | Graphics.TOP);
						}

						// Non-text data is drawn one line per entry at the normal font height,
						// without wrapping here.
						y += contentHeight;
					}
				}
			} else {
				if (doPaint) {
					g.setFont(normalFont);
					drawLines(g, noneLabel, x, y, Graphics.LEFT | Graphics.TOP, contentHeight);
				}

				y += contentHeight * noneLabel.length;
			}
		} else {
			// paint hint
			if (doPaint) {
				g.setFont(smallFont);
				drawLines(g, hint, x, y, Graphics.LEFT | Graphics.TOP, smallFont.getHeight());
			}

			y += smallFont.getHeight() * pressKey3Hint.length;
		}

		return y;
	}

	/**
	 * One routine serves painting and layout: with doPaint false it only walks the four fields and
	 * returns the card's total height. Content is shifted by offsetX and offsetY while the clear
	 * and clip rectangle stays at the unshifted origin, so an offsetY of -50 shows the card 50
	 * pixels higher in the same window.
	 */
	private int drawCard(Graphics g, int x, int y, int width, int height, int offsetX, int offsetY,
			KanjiRecord card, int mask, boolean doPaint) {
		x += offsetX;
		y += offsetY;

		// clear
		if (doPaint) {
			g.setColor(0xffffff);
			g.fillRect(x - offsetX, y - offsetY, width, height);
			g.setColor(0);

			// set clip
			g.setClip(x - offsetX, y - offsetY, width, height);
		}

		// One glyph row of blank space separates each pair of fields.
		int initialY = y, rowHeight = glyphRenderer.getHeight();

		x += marginX;
		y += marginY;

		// main kanji
		y = drawCardSection(
				g,
				kanjiTitleLines,
				new String[] { String.valueOf(card.character) },
				pressKey1Hint, x, y, true, (mask & 1) == 0, doPaint);
		y += rowHeight;

		// onyomi
		y = drawCardSection(g, onyomiLabel, card.katakanaReadings, pressKey2Hint, x, y, true,
				(mask & 2) == 0, doPaint);
		y += rowHeight;

		// kunyomi
		y = drawCardSection(g, kunyomiLabel, card.hiraganaReadings, pressKey3Hint, x, y, true,
				(mask & 4) == 0, doPaint);
		y += rowHeight;

		// imi
		y = drawCardSection(g, imiLabel, meaningLines, pressKey4Hint, x, y, false,
				(mask & 8) == 0, doPaint);

		// Total height includes both vertical margins, measured from the top before margins were
		// added.
		return y + marginY - initialY;
	}

	/**
	 * Draws each line at y and steps down by lineHeight; the caller sets the font first.
	 */
	private static void drawLines(Graphics g, String lines[], int x, int y, int anchor,
			int lineHeight) {
		for (int idx = 0; idx < lines.length; ++idx) {
			g.drawString(lines[idx], x, y, anchor);
			y += lineHeight;
		}
	}

	/**
	 * Finds the current cell's character in the index, parses its record from kinfoData, builds a
	 * glyph font holding just the characters the card needs, resets the reveal mask and scroll,
	 * wraps the title and meanings, and recomputes the layout.
	 */
	private void loadCurrentCard() {
		// query card
		KanjiCell cell = session.currentCell();
		char character = cell.getCharacter();

		// load card
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(kinfoData);
			DataInputStream dataIn = new DataInputStream(in);

			// locate card
			int index = -1;
			// Linear search over the index; the first matching character wins.
			for (int idx = 0; idx < kanjiChars.length; ++idx) {
				if (kanjiChars[idx] == character) {
					index = idx;
					break;
				}
			}

			// Offsets are counted from the start of kinfoData, and each load opens a fresh stream,
			// so skipping the offset lands on the record.
			dataIn.skip(kanjiOffsets[index]);
			currentCard = new KanjiRecord(dataIn, recordFlags);
			if (gradeOverride != -1)
				currentCard.grade = (byte) gradeOverride;

			dataIn.close();
		} catch (IOException e) {
		}

		// pick font
		String pool = String.valueOf(currentCard.character);

		// Collects every character the glyph font must render: the kanji, its readings and its
		// examples.
		if (currentCard.katakanaReadings != null) {
			for (int idx = 0; idx < currentCard.katakanaReadings.length; ++idx)
				pool = pool.concat(currentCard.katakanaReadings[idx]);
		}

		if (currentCard.hiraganaReadings != null) {
			for (int idx = 0; idx < currentCard.hiraganaReadings.length; ++idx)
				pool = pool.concat(currentCard.hiraganaReadings[idx]);
		}

		if (currentCard.examples != null) {
			for (int idx = 0; idx < currentCard.examples.length; ++idx)
				pool = pool.concat(currentCard.examples[idx]);
		}

		// Keeps the first copy of each character; trim drops whitespace, so for "日ニチニ" the set
		// becomes "日ニチ".
		String fontChars = new String();
		for (int idx = 0; idx < pool.length(); ++idx) {
			char poolChar = pool.charAt(idx);
			if (fontChars.indexOf(poolChar) == -1)
				fontChars = fontChars.concat(String.valueOf(poolChar)).trim();
		}

		// load font
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(fontData);
			DataInputStream dataIn = new DataInputStream(in);

			// Builds a renderer for just these characters from the bundled font data, passing
			// white and black as colour values.
			glyphRenderer = new ImageFont(dataIn, fontChars.toCharArray(), 0xffffff, 0);

			dataIn.close();
		} catch (IOException e) {
		}

		// set display
		revealMask = cell.getFlags();
		pendingToggle = 0;
		scrollOffset = 0;

		// Fills %0 and %1 with grade and stroke count, for example "KANJI (Grade 2, 6 strokes)",
		// then wraps it in the bold font.
		kanjiTitleLines = wrapText(
				formatPattern("KANJI (Grade %0, %1 strokes)", new Object[] {
						new Integer(currentCard.grade), new Integer(currentCard.strokeCount) }),
				boldFont, textWidth);

		if (currentCard.imi == null)
			meaningLines = null;
		else {
			// Each meaning is wrapped one space narrower than the text width; continuation lines
			// get a leading space and first lines none, so each meaning's start stands out.
			Vector imiLines = new Vector(16, 16);

			String indent = " ";
			int indentWidth = normalFont.stringWidth(indent);

			for (int idx = 0; idx < currentCard.imi.length; ++idx) {
				String lines[] = wrapText(currentCard.imi[idx], normalFont, textWidth
						- indentWidth);

				for (int idx2 = 0; idx2 < lines.length; ++idx2)
					imiLines.addElement((idx2 == 0 ? "" : indent).concat(lines[idx2]));
			}

			meaningLines = new String[imiLines.size()];
			imiLines.copyInto(meaningLines);
		}

		// Must come after meaningLines and kanjiTitleLines are set, because measuring reads them.
		layoutCard(currentCard, revealMask);
	}

	/**
	 * Clearing gameThread ends the run loop at its next check, after which run destroys the
	 * MIDlet.
	 */
	public void stopGame() {
		try {
			if (gameThread != null)
				gameThread = null;
		} catch (Throwable e) {
		}
	}

	// control ----------------------------------------------------------
	private void tick() {
		// process command?
		if (pendingCommand != null) {
			// Commands are handled on the game thread at the start of a frame, one per frame, then
			// cleared.
			handleCommand(pendingCommand);
			pendingCommand = null;
		}

		switch (state) {
		case INIT_STATE:
			// selectCmd is still null on the first INIT tick, so that tick builds commands and
			// labels and the next one loads data.
			if (selectCmd == null) {
				selectCmd = new Command("Select", Command.OK, 1);
				backCmd = new Command("Back", Command.BACK, 1);

				finishCmd = new Command("Finish", Command.SCREEN, 1);

				correctCmd = new Command("CORRECT", Command.SCREEN, 1);
				incorrectCmd = new Command("INCORR.", Command.SCREEN, 1);
				statusCmd = new Command("Status", Command.SCREEN, 1);
				saveCmd = new Command("Save Game", Command.SCREEN, 1);
				exitGameCmd = new Command("Exit Game", Command.SCREEN, 1);

				drawCmd = new Command("Draw Kanji", Command.SCREEN, 1);
				helpCmd = new Command("Help", Command.SCREEN, 1);
				clearCmd = new Command("Clear Screen", Command.SCREEN, 1);

				// Hints and captions are wrapped once here because their text never changes
				// between cards.
				pressKey1Hint = wrapText(
						formatPattern("Press %0 to display", new Object[] { String.valueOf(1) }),
						smallFont, textWidth);
				pressKey2Hint = wrapText(
						formatPattern("Press %0 to display", new Object[] { String.valueOf(2) }),
						smallFont, textWidth);
				pressKey3Hint = wrapText(
						formatPattern("Press %0 to display", new Object[] { String.valueOf(3) }),
						smallFont, textWidth);
				pressKey4Hint = wrapText(
						formatPattern("Press %0 to display", new Object[] { String.valueOf(4) }),
						smallFont, textWidth);

				onyomiLabel = wrapText("ONYOMI", boldFont, textWidth);
				kunyomiLabel = wrapText("KUNYOMI", boldFont, textWidth);
				imiLabel = wrapText("IMI", boldFont, textWidth);
				noneLabel = wrapText("<none>", normalFont, textWidth);
			} else {
				// load font and kanji data
				fontData = readResource("/kfont.bin");
				// kinfo.bin starts with a short record count, an int of flags, an optional grade
				// byte when flag 0x80 is set, an int of record flags, then the records back to
				// back.
				kinfoData = readResource("/kinfo.bin");

				// build index of kanji
				try {
					ByteArrayInputStream in = new ByteArrayInputStream(kinfoData);
					DataInputStream dataIn = new DataInputStream(in);

					// read index
					int initialSize = dataIn.available();

					int characters = dataIn.readShort();

					kanjiChars = new char[characters];
					kanjiOffsets = new int[characters];

					kinfoFlags = dataIn.readInt();

					// change grade?
					if ((kinfoFlags & 0x80) != 0)
						gradeOverride = dataIn.readByte();

					recordFlags = dataIn.readInt();

					for (int idx = 0; idx < characters; ++idx) {
						// Offset of record idx is the number of bytes consumed so far: with 5000
						// bytes in total and 4990 still available, the record starts at 10.
						kanjiOffsets[idx] = initialSize - dataIn.available();
						// Parsing the whole record advances the stream to the next one; only the
						// character is kept.
						kanjiChars[idx] = new KanjiRecord(dataIn, recordFlags).character;
					}

					dataIn.close();

					// calculate sets
					setCount = characters / 20;
					// Sets hold 20 kanji, and a leftover above 10 forms its own set: 95 kanji give
					// 4 full sets plus a 15-kanji fifth, while with 85 the 5 leftovers join the
					// fourth set.
					if (characters - setCount * 20 > 10)
						++setCount;
				} catch (IOException e) {
				}

				// 'enable' continue game?
				try {
					// Creates an empty record 1 when the store is new so saveSession can overwrite
					// it with setRecord.
					RecordStore rs = RecordStore.openRecordStore("KanjiQ", true);
					if (rs.getNumRecords() == 0)
						rs.addRecord(null, 0, 0);

					// An empty placeholder record has size 0, so only a real save enables Continue
					// Game.
					hasSavedGame = rs.getRecordSize(1) > 0;
					rs.closeRecordStore();
				} catch (Exception e) {
				}

				// move to menu
				setState(startState);
			}
			break;

		case PLAY_STATE:
			// '*' answers correct and '#' incorrect; other digits go to toggleField, which ignores
			// all but 1 to 5.
			if (pendingKey != Integer.MAX_VALUE) {
				switch (pendingKey) {
				case '*':
					answerCard(true);
					break;
				case '#':
					answerCard(false);
					break;
				default:
					toggleField(pendingKey);
					break;
				}

				pendingKey = Integer.MAX_VALUE;
			}

			// Up raises the offset toward 0 by 300000 * 33 / 1000 = 9900 thousandths, about 10
			// pixels per frame while held, and down lowers it; clampScroll keeps it in range.
			if (upHeld) {
				// scroll up a bit
				scrollOffset += scrollStep * frameDelay / 1000;
				scrollOffset = clampScroll(scrollOffset);
				repaintNeeded = true;
			} else if (downHeld) {
				// scroll down a bit
				scrollOffset -= scrollStep * frameDelay / 1000;
				scrollOffset = clampScroll(scrollOffset);
				repaintNeeded = true;
			}
			break;

		case DRAW_STATE:
			// Only key 1, which shows or hides the kanji being traced, acts on the drawing screen;
			// textDirty makes paint redraw or blank it.
			if (pendingKey != Integer.MAX_VALUE) {
				// handle key press
				switch (pendingKey) {
				case '1':
					toggleField(pendingKey);
					textDirty = true;
					break;
				}

				pendingKey = Integer.MAX_VALUE;
			}
		}
	}

	/**
	 * Bits to flip in revealMask, gathered and applied within one toggleField call.
	 */
	private int pendingToggle;
	/**
	 * Bit 1 kanji, 2 onyomi, 4 kunyomi, 8 meanings; a set bit shows that field.
	 */
	private int revealMask;

	/**
	 * Keys 1 to 4 flip one field each; other keys leave pendingToggle at 0, so nothing is flipped
	 * and no relayout happens.
	 */
	private void toggleField(int key) {
		switch (key) {
		case '1':
			pendingToggle |= 1;
			break;
		case '2':
			pendingToggle |= 2;
			break;
		case '3':
			pendingToggle |= 4;
			break;
		case '4':
			pendingToggle |= 8;
			break;
		case '5':
			// reveal every hidden field
			pendingToggle = ~revealMask;
			break;
		}

		if (pendingToggle != 0) {
			revealMask ^= pendingToggle;
			pendingToggle = 0;

			// Showing or hiding a field changes the card height, so scroll limits are recomputed
			// and a repaint is requested.
			layoutCard(currentCard, revealMask);
		}
	}

	// threads -----------------------------------------------------------
	public void run() {
		try {
			// Loops until gameThread is cleared by stopGame or the menu's Exit App. entry; any
			// exception also ends the loop, and the MIDlet is then destroyed.
			while (gameThread != null) {
				// run frame
				long startTime = System.currentTimeMillis();

				tick();

				// Repaints only while this canvas is the current screen; serviceRepaints waits for
				// the paint to finish before the next tick.
				if (((state == PLAY_STATE) || (state == DRAW_STATE)) && (repaintNeeded)) {
					repaintNeeded = false;
					repaint();
					serviceRepaints();
				}

				long frameTime = System.currentTimeMillis() - startTime;
				// Sleeps the rest of the 33 ms frame; a frame that took longer starts the next one
				// at once.
				if (frameTime < frameDelay)
					Thread.sleep(frameDelay - frameTime);
			}
		} catch (Exception ex) {
		}

		// destroy app
		midlet.destroyApp(true);
	}

	/**
	 * Runs exit work for the old state, records it as previousState, builds the screen for the new
	 * state, then clears keys, held arrows and stroke points left from before. Returns true in
	 * every case.
	 */
	private boolean setState(int newstate) {
		// handle exit code

		switch (state) {
		// startState is needed only for the first move out of INIT_STATE.
		case INIT_STATE:
			startState = -1;
			break;

		case PLAY_STATE:
			// Adds the time just spent in PLAY_STATE, so time on status, help or exit screens is
			// not counted.
			elapsedMillis += System.currentTimeMillis() - stateStartTime;
			break;
		}

		// setup new state
		previousState = state;
		state = newstate;

		switch (state) {
		case INIT_STATE:
			Form splash = new Form("KanjiQ");
			splash.append(new StringItem(null, "\n".concat("Loading...")));
			display.setCurrent(splash);
			break;

		// handleCommand matches these entries by their text, so the labels and the comparisons
		// there must stay identical.
		case MENU_STATE: {
			List list = new List(title, List.IMPLICIT);

			list.append("New Game", null);

			if (hasSavedGame)
				list.append("Continue Game", null);

			list.append("Help", null);
			list.append("About", null);

			// Exit App. is offered only when midlet.propertiesBlocked is false.
			if (!midlet.propertiesBlocked)
				list.append("Exit App.", null);

			list.addCommand(selectCmd);
			list.setCommandListener(this);

			currentList = list;
			display.setCurrent(list);
		}
			break;

		// The canvas is shared with DRAW_STATE, so the drawing commands are removed and the quiz
		// commands added back.
		case PLAY_STATE:
			removeCommand(clearCmd);
			removeCommand(backCmd);

			addCommand(correctCmd);
			addCommand(incorrectCmd);
			addCommand(statusCmd);

			if (pointerEnabled)
				addCommand(drawCmd);

			addCommand(helpCmd);
			addCommand(saveCmd);
			addCommand(exitGameCmd);

			repaintNeeded = true;
			display.setCurrent(this);
			break;

		// Remaining is total minus correct answers, and the current card's miss count comes from
		// its cell.
		case SUMMARY_STATE: {
			Form form = new Form("Status");

			int kanjiCount = session.cellCount();
			int correctAnswers = session.getCorrectCount();

			form.append("\n".concat(formatField("Total no. of cards",
					String.valueOf(kanjiCount))));
			form.append(formatField("Correct", String.valueOf(correctAnswers)));
			form.append(formatField("Correct first time", String.valueOf(session
					.getMasteredCount())));
			form.append(formatField("Incorrect", String.valueOf(session.getWrongCount())));
			form.append(formatField("Remaining", String.valueOf(kanjiCount - correctAnswers)));
			form.append(formatField("Incorrect guesses of current card", String.valueOf(session
					.currentCell().getMisses())));
			form.append(formatField("Game duration", formatDuration(elapsedMillis)));

			form.addCommand(backCmd);
			form.setCommandListener(this);

			display.setCurrent(form);
		}
			break;

		case APPINFO_STATE: {
			Form form = new Form("About");

			String midletVersion = midlet.readProperty("MIDlet-Version");

			form.append("\n".concat(title.concat("\n")));

			if (midletVersion != null)
				form.append("\n".concat("Version".concat(":".concat(midletVersion
						.concat("\n")))));

			form.append("\n"
					.concat(formatPattern(
							"For additional information on this and other mobile language learning products, please visit %0"
									+ "\n\n" + "Copyright Alex Sample 2003-2006",
							new Object[] { website }).concat("\n")));

			if (expiryCalendar != null) {
				// When Calendar.toString gives the default Object form with '@', the Date string
				// is shown instead.
				String expiryString = expiryCalendar.toString();
				if (expiryString.indexOf('@') != -1)
					expiryString = expiryCalendar.getTime().toString();

				form.append("\n".concat("Expires".concat(":"
						.concat(" ".concat(expiryString
								.concat("\n\n"))))));
			}

			form.addCommand(backCmd);
			form.setCommandListener(this);

			display.setCurrent(form);
		}
			break;

		// The three entries are matched by text in handleCommand.
		case EXIT_STATE:
			List list = new List("Exit Game", List.IMPLICIT);

			list.append("Save and exit", null);
			list.append("Exit without saving", null);
			list.append("Back", null);

			list.addCommand(selectCmd);
			list.setCommandListener(this);

			currentList = list;
			display.setCurrent(list);
			break;

		case FINISH_STATE: {
			Form form = new Form("Results");

			int kanjiCount = session.cellCount();
			int correctAnswers = session.getMasteredCount();

			form.append("\n".concat(formatField("Total no. of cards",
					String.valueOf(kanjiCount))));
			form.append(formatField("Correct first time", String.valueOf(correctAnswers)));
			form.append(formatField("Incorrect", String.valueOf(session.getWrongCount())));
			form.append(formatField("Game duration", formatDuration(elapsedMillis)));

			form.addCommand(finishCmd);
			form.setCommandListener(this);

			display.setCurrent(form);
		}
			break;

		// Entry 0 covers all kanji and entry i covers set i-1: with 95 kanji the list reads "All
		// 95 kanji", "Kanji 1-20", and so on up to "Kanji 81-95".
		case LESSON_STATE:
			list = new List("Choose Set", List.IMPLICIT);

			list.append(formatPattern("All %0 kanji", new Object[] { new Integer(kanjiChars.length) }),
					null);
			int setStart = 0;

			for (int idx = 0; idx < setCount; ++idx) {
				int itemCount = chunkSize(idx);

				list.append(formatPattern("Kanji %0-%1", new Object[] { new Integer(setStart + 1),
						new Integer(setStart + itemCount) }), null);

				setStart += itemCount;
			}

			list.addCommand(selectCmd);
			list.addCommand(backCmd);
			list.setCommandListener(this);

			currentList = list;
			display.setCurrent(list);
			break;

		// Stays on this canvas and swaps its commands; the card's reveal state and currentCard are
		// kept for the glyph shown while drawing.
		case DRAW_STATE:
			removeCommand(correctCmd);
			removeCommand(incorrectCmd);
			removeCommand(statusCmd);

			if (pointerEnabled)
				removeCommand(drawCmd);

			removeCommand(helpCmd);
			removeCommand(saveCmd);
			removeCommand(exitGameCmd);

			addCommand(clearCmd);
			addCommand(backCmd);

			clearRequested = true;
			repaintNeeded = true;
			break;

		// Remembers where help was opened from, menu or card, but not when coming back from a
		// topic page, so Back from the list returns to that origin.
		case HELP_STATE:
			if (previousState != HELP_DETAIL_STATE)
				helpReturnState = previousState;

			list = new List("Help", List.IMPLICIT);

			for (int idx = 0; idx < helpTitles.length; ++idx)
				list.append(helpTitles[idx], null);

			list.addCommand(selectCmd);
			list.addCommand(backCmd);
			list.setCommandListener(this);

			currentList = list;
			display.setCurrent(list);
			break;

		case HELP_DETAIL_STATE: {
			Form form = new Form(helpTitles[helpTopic]);

			form.append("\n".concat(helpTexts[helpTopic]
					.concat("\n\n")));

			form.addCommand(backCmd);
			form.setCommandListener(this);

			display.setCurrent(form);
		}
			break;
		}

		// init state vars
		stateStartTime = System.currentTimeMillis();
		// Discards any key pressed on the previous screen so it cannot act on the new one.
		pendingKey = Integer.MAX_VALUE;
		upHeld = downHeld = false;

		// clear pointer data
		if (pointerEnabled) {
			// Restarting the ring at slot 0 with a pen-up mark keeps old strokes from being drawn
			// on the next paint.
			pointerHead = pointerTail = 0;
			pointerXs[0] = -1; // blank
		}

		return true;
	}

	// game related ------------------------------------------------------------
	private void startSession(int begin, int end) {
		// begin of -1 restores the saved game from record 1: elapsed time first, then the deck
		// data; a failed load leaves session as it was.
		if (begin == -1) {
			// load game
			try {
				RecordStore rs = RecordStore.openRecordStore("KanjiQ", false);
				byte data[] = rs.getRecord(1);
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
				elapsedMillis = dataIn.readLong();
				session = new QuizDeck(kanjiChars, dataIn);
				dataIn.close();
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		} else {
			// begin and end are inclusive indices into kanjiChars; a new deck is shuffled and its
			// play time starts from zero.
			session = new QuizDeck(kanjiChars, begin, end);
			session.shuffle();

			// clear stats
			elapsedMillis = 0;
		}

		loadCurrentCard();
	}

	/**
	 * Writes elapsed time then the deck, the same layout startSession reads, into record 1 created
	 * during INIT_STATE; failures are silently ignored.
	 */
	private void saveSession() {
		// save game
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(512);
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			dataOut.writeLong(elapsedMillis);
			session.save(dataOut);
			byte data[] = bytesOut.toByteArray();
			dataOut.close();

			// save to rms
			RecordStore rs = RecordStore.openRecordStore("KanjiQ", false);
			rs.setRecord(1, data, 0, data.length);

			if (data.length > 0)
				hasSavedGame = true;

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// helpers ------------------------------------------------------------
	private String formatField(String desc, String value) {
		// Yields "desc: value" followed by a blank line, for one Form entry.
		return desc.concat(":".concat(" ".concat(String.valueOf(value).concat(
				"\n\n"))));
	}

	/**
	 * Formats milliseconds as h:mm:ss: 3725000 ms gives 3725 s, 62 min and 1 h, then 2 min and 5
	 * s, so "1:02:05".
	 */
	private String formatDuration(long mSecs) {
		int secs = (int) (mSecs / 1000), mins = secs / 60, hours = mins / 60;

		String s = String.valueOf(hours).concat(":");
		mins -= hours * 60;

		if (mins < 10)
			s = s.concat("0");
		s += String.valueOf(mins).concat(":");

		secs %= 60;
		if (secs < 10)
			s = s.concat("0");
		return s + String.valueOf(secs);
	}

	// layout ---------------------------------------------------------------
	private void layoutCard(KanjiRecord card, int revealMask) {
		// Measures the card without painting; g is null since doPaint is false.
		contentHeight = drawCard(null, originX, originY, canvasWidth, canvasHeight, 0, 0, card,
				revealMask, false);

		// set scroll limits
		if (contentHeight < canvasHeight)
			// no scrollbar
			minScroll = maxScroll = 0;
		else {
			// Limits are in thousandths of a pixel: a 400-pixel card on a 300-pixel canvas gives
			// -99000, letting the card move up 99 pixels.
			minScroll = -1000 * (contentHeight - canvasHeight - 1);
			maxScroll = 0;
		}

		// Re-clamps so a card that got shorter is not left scrolled past its end.
		scrollOffset = clampScroll(scrollOffset);

		// set repaint event
		repaintNeeded = true;
	}

	private int clampScroll(int yOffset) {
		if (yOffset < minScroll)
			yOffset = minScroll;
		if (yOffset > maxScroll)
			yOffset = maxScroll;

		return yOffset;
	}

	// key input
	public void keyPressed(int keyCode) {
		handleKey(keyCode, true);
	}

	public void keyReleased(int keyCode) {
		handleKey(keyCode, false);
	}

	/**
	 * Presses of digits, * and # become pendingKey for tick; all other events, and all releases,
	 * go through game actions, where up and down set or clear their held flags.
	 */
	protected void handleKey(int keyCode, boolean pressed) {
		if ((pressed)
				&& (((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) || (keyCode == KEY_STAR) || (keyCode == KEY_POUND)))
			// digits, * and #
			pendingKey = keyCode;
		else {
			// up/down?
			switch (getGameAction(keyCode)) {
			case UP:
				upHeld = pressed;
				break;
			case DOWN:
				downHeld = pressed;
			default:
			}
		}
	}

	protected void pointerPressed(int x, int y) {
		recordPointer(x, y, true);

		recordPointer(x, y, true);
	}

	protected void pointerReleased(int x, int y) {
		recordPointer(x, y, false);
	}

	protected void pointerDragged(int x, int y) {
		recordPointer(x, y, true);
	}

	/**
	 * Advances the head before writing, wrapping 19 to 0; a release stores x as -1 so paint does
	 * not join the next stroke to this one.
	 */
	private void recordPointer(int x, int y, boolean pressed) {
		if ((pointerHead = pointerHead + 1) == pointerXs.length)
			pointerHead = 0;

		pointerXs[pointerHead] = (!pressed) ? -1 : x;
		pointerYs[pointerHead] = y;

		repaintNeeded = true;
	}

	// instance info --------------------------------------------------------
	private Command pendingCommand;

	/**
	 * Runs on the UI thread. Exit App. is acted on at once because on the expiry screen no game
	 * thread exists; other commands wait for tick, and a newer one replaces any still pending.
	 */
	public void commandAction(Command cmd, Displayable d) {
		// kill midlet?
		if (cmd == exitAppCmd) {
			midlet.destroyApp(true);
			return;
		} else
			// pass to tick
			pendingCommand = cmd;
	}

	private void handleCommand(Command cmd) {
		int selectedIndex;

		// Back is handled the same in every state: the help list returns to where help was opened,
		// and other screens return to previousState.
		if (cmd == backCmd) {
			// go back
			if (state == HELP_STATE)
				setState(helpReturnState);
			else if (previousState != -1)
				setState(previousState);

			return;
		} else if (cmd == List.SELECT_COMMAND)
			cmd = selectCmd;

		switch (state) {
		case MENU_STATE: {
			// Menu entries are told apart by their text because Continue Game and Exit App. are
			// not always present, so indices shift.
			String selectedOption = currentList.getString(currentList.getSelectedIndex());

			if (selectedOption.compareTo("New Game") == 0)
				setState(LESSON_STATE);
			else if (selectedOption.compareTo("Continue Game") == 0) {
				// Restores the saved deck before the card screen is shown.
				startSession(-1, -1);
				setState(PLAY_STATE);
			} else if (selectedOption.compareTo("Help") == 0)
				setState(HELP_STATE);
			else if (selectedOption.compareTo("About") == 0)
				setState(APPINFO_STATE);
			else if (selectedOption.compareTo("Exit App.") == 0)
				gameThread = null;
		}
			break;

		case PLAY_STATE:
			if (cmd == statusCmd)
				setState(SUMMARY_STATE);
			else if (cmd == helpCmd)
				setState(HELP_STATE);
			else if (cmd == saveCmd)
				saveSession();
			else if (cmd == exitGameCmd)
				setState(EXIT_STATE);
			else if (cmd == drawCmd)
				setState(DRAW_STATE);
			else if (cmd == correctCmd)
				answerCard(true);
			else if (cmd == incorrectCmd)
				answerCard(false);
			break;

		case EXIT_STATE:
			selectedIndex = currentList.getSelectedIndex();
			String selectedOption = currentList.getString(selectedIndex);

			if (selectedOption.compareTo("Save and exit") == 0) {
				saveSession();
				setState(MENU_STATE);
			} else if (selectedOption.compareTo("Exit without saving") == 0)
				setState(MENU_STATE);
			else if ((selectedOption.compareTo("Back") == 0) && (previousState != -1))
				setState(previousState);
			break;

		case FINISH_STATE:
			if (cmd == finishCmd)
				setState(MENU_STATE);
			break;

		case LESSON_STATE:
			if (cmd == selectCmd) {
				// Entry 0 is the full range; entry 3 becomes set 2, starting at 40, so with 20
				// kanji per set it covers 40 to 59.
				selectedIndex = currentList.getSelectedIndex();

				if (selectedIndex == 0)
					startSession(0, kanjiChars.length - 1);
				else {
					--selectedIndex;
					int rangeStart = selectedIndex * 20;
					startSession(rangeStart, rangeStart + chunkSize(selectedIndex) - 1);
				}

				setState(PLAY_STATE);
			}
			break;

		case DRAW_STATE:
			// Clearing only sets flags; the next frame's paint wipes the surface.
			if (cmd == clearCmd) {
				clearRequested = true;
				repaintNeeded = true;
			}

			// no break: falls through

		case HELP_STATE:
			// The list index is the help topic, since the list holds helpTitles in order.
			selectedIndex = currentList.getSelectedIndex();

			if (cmd == selectCmd) {
				helpTopic = selectedIndex;
				setState(HELP_DETAIL_STATE);
			}
			break;
		}
	}

	/**
	 * A correct answer ends the game once the correct count reaches the number of cards, otherwise
	 * the deck's next current card is loaded; an incorrect answer is recorded and the deck's
	 * current card is reloaded.
	 */
	private void answerCard(boolean correct) {
		if (correct) {
			session.answer(true);

			// game over?
			if (session.getCorrectCount() == session.cellCount())
				setState(FINISH_STATE);
			else
				loadCurrentCard();
		} else {
			session.answer(false);

			// recycle card
			loadCurrentCard();
		}
	}

	/**
	 * Sets hold 20 kanji except the last: a leftover under 10 joins it (85 kanji gives 20+5 = 25),
	 * while a leftover of 10 or more is the last set by itself (95 kanji gives 15).
	 */
	private int chunkSize(int index) {
		int remainingItems = kanjiChars.length % 20;
		if ((remainingItems != 0) && (index >= setCount - 1)) {
			// last set
			if (remainingItems < 10)
				return 20 + remainingItems;
			else
				return remainingItems;
		} else
			return 20;
	}

	// string utility
	private String formatPattern(String src, Object args[]) {
		// search for pattern
		for (;;) {
			// Each %n takes a single digit n and is replaced by args[n]: "Kanji %0-%1" with 21 and
			// 40 becomes "Kanji 21-40".
			int index = src.indexOf('%');
			if (index == -1)
				return src;

			int idx = Integer.parseInt(src.substring(index + 1, index + 2));

			// chuck it in
			src = src.substring(0, index).concat(
					args[idx].toString().concat(src.substring(index + 2)));
		}
	}

	// wordwrap
	private static String[] wrapText(String text, Font font, int width) {
		// add space to pick up terminators
		text = new StringBuffer().append(text).append(' ').toString();

		// init
		Vector lines = new Vector(32, 32);

		// Break points in order of preference; each chunk ends just after its delimiter, and a
		// newline forces a new line.
		String delims = "\n ,.!?;:-", terminator = "";

		int delimCount = delims.length(), textIndex = 0, textLen = text.length();

		// Each pass builds one output line; the text carries an extra trailing space, so textLen -
		// 1 marks the true end.
		nextLine: for (;;) {
			String line = "";
			int lineWidth = 0;

			scan: for (;;) {
				// scan for first terminator that still fits
				int index = 0, termIndex;
				boolean newline = false;

				// Tries the delimiters in the listed order and takes the first whose next
				// occurrence keeps the line narrower than width, which is not always the nearest
				// break.
				for (; index < delimCount; ++index) {
					// find next occurrence of this delimiter
					int delimIndex = text.indexOf(delims.charAt(index), textIndex);
					if (delimIndex == -1)
						continue;

					// Runs of dots after a delimiter stay on the same line, so "..." is not split.
					if (delimIndex < textLen) {
						// swallow following dots
						for (++delimIndex; (delimIndex < textLen)
								&& (text.charAt(delimIndex) == '.'); ++delimIndex)
							;
					}

					int segmentWidth = font.substringWidth(text, textIndex, delimIndex - textIndex);

					// Width must stay strictly below the limit; on success the chunk is added and
					// scanning resumes from its end.
					if (lineWidth + segmentWidth < width) {
						// found working delimiter: append
						line = line.concat(text.substring(textIndex, delimIndex));
						lineWidth += segmentWidth;
						textIndex = delimIndex;

						newline = true;
						break;
					}
				}

				// No delimiter fits on an empty line: the text is cut by characters, stopping at
				// the first length that reaches width and then stepping back one character.
				if ((!newline) && (lineWidth == 0) && (textIndex < textLen - 1)) {
					// cut the nearest char
					for (termIndex = textIndex + 1; font.substringWidth(text, textIndex, termIndex
							- textIndex) < width; ++termIndex)
						;
					--termIndex;

					line = line.concat(text.substring(textIndex, termIndex));
					textIndex = termIndex;
				}

				// end of line?
				if ((!newline) || (textIndex == textLen - 1)
						|| (line.endsWith("\n"))) {
					// trim and store
					lines.addElement(line.trim());

					// end of text?
					if (textIndex >= textLen - 1)
						break nextLine;

					continue nextLine;
				}
			}
		}

		// copy out the lines
		String array[] = new String[lines.size()];
		// Returns the lines in order; a text of only spaces still yields one empty line.
		lines.copyInto(array);

		return array;
	}

}
