/*
 * Runs a timed duel between a left and a right figure on a J2ME Graphics canvas. update advances a
 * state machine each frame, handleKeys feeds key presses into it, and paint draws the current
 * state from the same fields. The states run 0 waiting for a start key, then timed lead-ins 1 and
 * 2, then play in 3. After a point, state 4 returns to 1, while state 5 shows the result and state
 * 6 waits for any key. pause sets gameOver, which freezes update and sends keys to the pause and
 * confirm banners; after finish sets finished, update returns false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SequenceDuelScreen
{
	/**
	 * Single-bit key masks compared for equality with entries of the key list. leftKeyIndex and
	 * rightKeyIndex pick among these ten, and drawKeyHints uses the same index as the icon frame.
	 */
	private static final int[] keyCodes =
	{
		0x00000010,
		0x00000020,
		0x00000040,
		0x00000080,
		0x00000100,
		0x00000200,
		0x00000400,
		0x00000800,
		0x00001000,
		0x00002000
	};

	/**
	 * Phase of the duel: 0 waits for key 512, 1 lasts 2000 ms, 2 lasts 750 ms, 3 is play, 4
	 * follows a point for 2000 ms, 5 follows the match end for 2000 ms, and 6 waits for any key to
	 * finish.
	 */
	private int state;

	/**
	 * Pose shown by the defending figure while parried is set, indexed by sequenceIndex.
	 */
	private static final int[] parryPoses = { 2, 3, 4 };

	/**
	 * Two-pose sequences; update picks one per round and shows the first pose for the first half
	 * of the round and the second pose for the rest.
	 */
	private static final int[][] sequences =
	{
		{5, 6},
		{7, 8},
		{9, 10}
	};
	/**
	 * The per-pose tables below are indexed by a pose number 0 to 10 from shownCards: 0 in states
	 * 4 and 5, 1 idle, 2 to 4 parries and 5 to 10 sequence poses. cardFrames gives frame 0 or 1 on
	 * the left, and the right side turns these into 2 or 3.
	 */
	private static final int[] cardFrames =
	{
		0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1
	};
	/**
	 * Symbol frame per pose; the value also indexes symbolX and symbolY, and the right side adds 8
	 * to it.
	 */
	private static final int[] symbolFrames =
	{
		0, 1,
		0, 1, 1, 2, 3, 4, 5, 6, 7
	};
	/**
	 * Line endpoints per pose, relative to the card's top left. drawFencers draws the line in
	 * white one pixel up and left, then in black, and negates the x offsets for the right card.
	 */
	private static final int[][] lineStarts =
	{
		{27, 17},
		{29, 32},
		{27, 18},
		{29, 31},
		{29, 32},
		{59, 29},
		{60, 27},
		{60, 36},
		{65, 33},
		{57, 34},
		{60, 43}
	};
	private static final int[][] lineEnds =
	{
		{31, -19},	// 0
		{64, 23},
		{40, -16},
		{66, 36},
		{61, 51},
		{87, 12},
		{91, 7},
		{94, 35},
		{101, 32},
		{92, 44},
		{93, 58}	// 10
	};
	/**
	 * Symbol offset from the card's top left, indexed by the symbolFrames value 0 to 7; on the
	 * right card x is measured from the right edge.
	 */
	private static final int[] symbolX =
	{
		11, 9, 37, 37, 37, 39, 37, 41
	};
	private static final int[] symbolY =
	{
		16, 19, 26, 24, 28, 28, 28, 28
	};

	/**
	 * Milliseconds in the current state, advanced by frameMillis in update and reset to 0 on each
	 * state change.
	 */
	private int stateTimer;
	/**
	 * Play time counted only in state 3 and capped at 180000 ms; drawHeader shows 180000 minus
	 * this.
	 */
	private int elapsedMs;

	/**
	 * Indices into keyCodes per sequence, so the expected key depends on sequenceIndex; the
	 * constructor replaces both sets on one platform.
	 */
	private int[] leftKeyIndex;
	private int[] rightKeyIndex;

	/**
	 * Pose numbers for the left and right figures, rewritten by update in states 3, 4 and 5 and
	 * read by drawFencers.
	 */
	private int[] shownCards;
	/**
	 * Marks the side that took the last point; drawHeader shows it and update clears it when state
	 * 4 or 5 runs out.
	 */
	private boolean[] answered = { false, false };
	private boolean leftTurn;
	private int sequenceIndex;
	/**
	 * In a left turn this is rolled at the round start; in a right turn a correct left-side key
	 * sets it. A round that ends parried gives no point.
	 */
	private boolean parried;
	/**
	 * Set by a correct right-side key in a left turn; player 0 scores only if it is set when the
	 * round ends.
	 */
	private boolean responded;
	/**
	 * Set by a wrong key in play; it blocks further input until the round ends.
	 */
	private boolean mistake;
	/**
	 * Round length in ms: 1500 after a scoring round, 100 less after each parried round, never
	 * below 100.
	 */
	private int roundLength;
	private int roundTimer;
	private boolean lastWasLeft;
	/**
	 * Divisor of the parry roll, so it must be nonzero whenever a left turn is rolled.
	 */
	private int parryOdds;
	private int[] scores;

	/**
	 * Set by pause and cleared on resume; while it is set update does nothing and keys go to the
	 * pause banners.
	 */
	private boolean gameOver;
	/**
	 * Whether the pause screen shows the confirm panel; key 2097152 opens it and then confirms
	 * from it.
	 */
	private boolean confirming;
	/**
	 * Set by finish, after which update returns false.
	 */
	private boolean finished;
	private boolean won;

	private Sprite footer;
	private Sprite card;
	private Sprite symbol;
	private Sprite digits;
	private Sprite leftIcon;
	private Sprite rightIcon;
	private Sprite label;
	private Sprite background;
	private Sprite panel;
	private Sprite[] answerMarks;
	private Sprite[] sideButtons;
	private Sprite messageBox;
	private Sprite tile;

	private Banner pauseOverlay;
	private Banner endOverlay;
	private Banner topOverlay;
	private Banner bottomOverlay;

	public SequenceDuelScreen(int aParryOdds)
	{
		state = 0;
		stateTimer = 0;
		elapsedMs = 0;
		leftKeyIndex = new int[] { 1, 4, 7 };
		rightKeyIndex = new int[] { 3, 6, 9 };
		shownCards = new int[] { 0, 0 };
		answered[0] = false;
		answered[1] = false;
		leftTurn = false;
		parried = false;
		responded = false;
		mistake = false;
		roundLength = 1500;
		roundTimer = 0;
		scores = new int[] { 0, 0 };
		gameOver = false;
		confirming = false;
		finished = false;
		won = false;

		GameCanvas.clearKeyState();
		parryOdds = aParryOdds;

		String platform = System.getProperty("microedition.platform");

		// this handset uses a different key layout
		if (platform != null && platform.compareTo("Nokia3650") == 0)
		{
			// Replaces both key index sets for the platform matched above; the hint icons follow
			// because drawKeyHints reads the same indices.
			leftKeyIndex[0] = 1;
			leftKeyIndex[1] = 2;
			leftKeyIndex[2] = 3;
			rightKeyIndex[0] = 0;
			rightKeyIndex[1] = 9;
			rightKeyIndex[2] = 8;
		}

		this.background = MemoryMatchCanvas.loadSprite((short)0);
		this.panel = MemoryMatchCanvas.loadSprite((short)16);
		this.answerMarks = new Sprite[2];
		this.answerMarks[0] = MemoryMatchCanvas.loadSprite((short)17);
		this.answerMarks[1] = MemoryMatchCanvas.loadSprite((short)18);
		this.footer = MemoryMatchCanvas.loadSprite((short)2);
		this.label = MemoryMatchCanvas.loadSprite((short)35);
		this.card = MemoryMatchCanvas.loadSprite((short)19);
		this.symbol = MemoryMatchCanvas.loadSprite((short)20);
		this.digits = MemoryMatchCanvas.loadSprite((short)37);
		this.leftIcon = MemoryMatchCanvas.loadSprite((short)36);
		this.rightIcon = MemoryMatchCanvas.loadSprite((short)38);
		this.messageBox = MemoryMatchCanvas.loadSprite((short)4);
		this.sideButtons = new Sprite[2];
		this.sideButtons[0] = MemoryMatchCanvas.loadSprite((short)6);
		this.sideButtons[1] = MemoryMatchCanvas.loadSprite((short)7);
		this.topOverlay = new Banner();
		this.topOverlay.set(true, 117);
		// bottomOverlay stays null outside the pause. pause creates it before setting
		// gameOver, so the pause key handling can use it directly, while paint must check for
		// null.
		this.bottomOverlay = new Banner();
		this.bottomOverlay.set(false, -1);
		this.bottomOverlay = null;
		this.tile = MemoryMatchCanvas.loadSprite((short)45);
		this.pauseOverlay = MemoryMatchCanvas.buildMessagePanel(148);
		this.endOverlay = MemoryMatchCanvas.buildTitlePanel();
		this.roundTimer = 0;
		// Picks the first turn side from the low bit of a random value, as scorePoint does after
		// each point.
		this.leftTurn = (Math.abs(TextRenderer.random.nextInt()) & 1) == 0;
		this.sequenceIndex = Math.abs(TextRenderer.random.nextInt()) % sequences.length;
		this.responded = false;

		// The parry is rolled only for left turns, and the modulus is evaluated only then.
		// parried is true with odds (parryOdds - 1) / parryOdds, so 4 gives three in four and 1
		// never gives it.
		if (this.leftTurn && Math.abs(TextRenderer.random.nextInt()) % this.parryOdds != 0)
		{
			this.parried = true;
		}
		else
		{
			this.parried = false;
		}
	}

	public void paint(final Graphics graphics)
	{
		int screenHeight = GameCanvas.getScreenHeight();
		int screenWidth = GameCanvas.getScreenWidth();

		for (int x = 0; x < screenWidth; x += this.background.width)
		{
			this.background.setPosition(x, 0);
			this.background.paint(graphics);
		}

		// drawHeader must come first because it positions messageBox, which the right side button
		// and drawScores read.
		this.drawHeader(graphics);
		this.sideButtons[0].setPosition(5, screenHeight - this.footer.height - this.sideButtons[0].height);
		this.sideButtons[0].paint(graphics);
		this.sideButtons[1].setPosition(this.messageBox.x + this.messageBox.width, screenHeight - this.footer.height - this.sideButtons[1].height);
		this.sideButtons[1].paint(graphics);

		int footerX;

		// This loop leaves footer.y set for drawFencers and drawScores, so it must run before
		// them.
		for (footerX = 0; footerX < screenWidth; footerX += this.footer.width)
		{
			this.footer.setPosition(footerX, screenHeight - this.footer.height + 0);
			this.footer.paint(graphics);
		}

		// drawFencers leaves card at the right figure's position, which drawScores and
		// drawKeyHints then read.
		this.drawFencers(graphics);
		this.drawScores(graphics);
		this.drawKeyHints(graphics);
		this.drawStatus(graphics);

		if (this.gameOver)
		{
			this.drawOverlay(graphics);
		}

		// Banners go on top of the pause overlay and are hidden in state 6.
		if (this.state != 6 && this.topOverlay != null)
		{
			this.topOverlay.paint(graphics);
		}

		if (this.state != 6 && this.bottomOverlay != null)
		{
			this.bottomOverlay.paint(graphics);
		}
	}

	private void drawHeader(final Graphics graphics)
	{
		int screenHeight = GameCanvas.getScreenHeight();
		int screenWidth = GameCanvas.getScreenWidth();
		this.messageBox.setPosition((screenWidth - this.messageBox.width) / 2, screenHeight - this.footer.height - this.messageBox.height);
		this.messageBox.paint(graphics);
		// Counts down from 180000 ms; with 125300 remaining, minutes is 2, seconds 5 and tenths 3.
		final int remaining = Math.max(180000 - this.elapsedMs, 0);
		final int minutes = remaining / '\uea60' % 10;
		final int seconds = remaining % '\uea60' / 1000;
		final int tenths = remaining % 1000 / 100;
		// Writes ASCII digits (48 is '0') into positions 0, 2, 3 and 5 of the text at resource 36
		// and leaves 1 and 4 untouched; the example above writes 2, 0, 5 and 3.
		GameCanvas.screenBuffer[MemoryMatchCanvas.resourceOffset(36) + 0] = (byte)(48 + minutes);
		GameCanvas.screenBuffer[MemoryMatchCanvas.resourceOffset(36) + 2] = (byte)(48 + seconds / 10);
		GameCanvas.screenBuffer[MemoryMatchCanvas.resourceOffset(36) + 3] = (byte)(48 + seconds % 10);
		GameCanvas.screenBuffer[MemoryMatchCanvas.resourceOffset(36) + 5] = (byte)(48 + tenths);
		TextRenderer.setFont(0);
		int textWidth = TextRenderer.measure(GameCanvas.screenBuffer, MemoryMatchCanvas.resourceOffset(36));
		TextRenderer.drawText(graphics, GameCanvas.screenBuffer, MemoryMatchCanvas.resourceOffset(36), (this.messageBox.width - textWidth) / 2 + this.messageBox.x, this.messageBox.y + 15, 0, 16 | 4);
		// One panel sprite is drawn at both ends of the message box, 20 pixels above it; each
		// answer mark uses frame 1 when its side took the last point.
		this.panel.setPosition(this.messageBox.x, this.messageBox.y - 20);
		this.panel.paint(graphics);
		this.answerMarks[0].setPosition(this.panel.x + 1, this.panel.y + 10);

		if (this.answered[0])
		{
			this.answerMarks[0].setFrame(1);
		}
		else
		{
			this.answerMarks[0].setFrame(0);
		}

		this.answerMarks[0].paint(graphics);
		this.panel.setPosition(this.messageBox.x + this.messageBox.width - this.panel.width, this.messageBox.y - 20);
		this.panel.paint(graphics);
		this.answerMarks[1].setPosition(this.panel.x + 1, this.panel.y + 10);

		if (this.answered[1])
		{
			this.answerMarks[1].setFrame(1);
		}
		else
		{
			this.answerMarks[1].setFrame(0);
		}

		this.answerMarks[1].paint(graphics);
	}

	private void drawFencers(final Graphics graphics)
	{
		final int leftOffset;

		// The left pose shifts the figure by +10 for sequence poses 5 to 10, by -10 for parries 2
		// to 4, and by -5 otherwise.
		if (this.shownCards[0] != 5 && this.shownCards[0] != 6 && this.shownCards[0] != 7 && this.shownCards[0] != 8 && this.shownCards[0] != 9 && this.shownCards[0] != 10)
		{
			if (this.shownCards[0] == 2 || this.shownCards[0] == 3 || this.shownCards[0] == 4)
			{
				leftOffset = -10;
			}
			else
			{
				leftOffset = -5;
			}
		}
		else
		{
			leftOffset = 10;
		}

		this.card.setFrame(cardFrames[this.shownCards[0]]);
		// The left card sits one pixel lower than the right card.
		this.card.setPosition(28 + leftOffset, this.footer.y - this.card.height + 20 + 1);
		this.card.paint(graphics);
		this.symbol.setFrame(symbolFrames[this.shownCards[0]]);
		// The offset is looked up by symbol frame, not by pose, so poses sharing a frame share an
		// offset.
		this.symbol.setPosition(this.card.x + symbolX[symbolFrames[this.shownCards[0]]], this.card.y + symbolY[symbolFrames[this.shownCards[0]]]);
		this.symbol.paint(graphics);
		graphics.setColor(255, 255, 255);
		graphics.drawLine(lineStarts[this.shownCards[0]][0] + this.card.x - 1, lineStarts[this.shownCards[0]][1] + this.card.y - 1, lineEnds[this.shownCards[0]][0] + this.card.x - 1, lineEnds[this.shownCards[0]][1] + this.card.y - 1);
		graphics.setColor(0, 0, 0);
		graphics.drawLine(lineStarts[this.shownCards[0]][0] + this.card.x, lineStarts[this.shownCards[0]][1] + this.card.y, lineEnds[this.shownCards[0]][0] + this.card.x, lineEnds[this.shownCards[0]][1] + this.card.y);
		final int rightOffset;

		if (this.shownCards[1] != 5 && this.shownCards[1] != 6 && this.shownCards[1] != 7 && this.shownCards[1] != 8 && this.shownCards[1] != 9 && this.shownCards[1] != 10)
		{
			if (this.shownCards[1] == 2 || this.shownCards[1] == 3 || this.shownCards[1] == 4)
			{
				rightOffset = -10;
			}
			else
			{
				rightOffset = -5;
			}
		}
		else
		{
			rightOffset = 10;
		}

		// right card is drawn mirrored
		this.card.setFrame(cardFrames[this.shownCards[1]] == 0 ? 2 : 3);
		// The offset is subtracted here, so a sequence pose moves the right figure 10 pixels left,
		// toward the left figure.
		this.card.setPosition(88 - rightOffset, this.footer.y - this.card.height + 20);
		this.card.paint(graphics);
		this.symbol.setFrame(symbolFrames[this.shownCards[1]] + 8);
		// Mirrors the x offset by measuring it from the card's right edge and stepping back by the
		// symbol's width.
		this.symbol.setPosition(this.card.x + this.card.width - symbolX[symbolFrames[this.shownCards[1]]] - this.symbol.width, this.card.y + symbolY[symbolFrames[this.shownCards[1]]]);
		this.symbol.paint(graphics);
		graphics.setColor(255, 255, 255);
		// Negating the x offsets from the card's right edge mirrors the left card's line.
		graphics.drawLine(-lineStarts[this.shownCards[1]][0] + this.card.x + this.card.width - 1, lineStarts[this.shownCards[1]][1] + this.card.y - 1, -lineEnds[this.shownCards[1]][0] + this.card.x + this.card.width - 1, lineEnds[this.shownCards[1]][1] + this.card.y - 1);
		graphics.setColor(0, 0, 0);
		graphics.drawLine(-lineStarts[this.shownCards[1]][0] + this.card.x + this.card.width, lineStarts[this.shownCards[1]][1] + this.card.y, -lineEnds[this.shownCards[1]][0] + this.card.x + this.card.width, lineEnds[this.shownCards[1]][1] + this.card.y);
	}

	private void drawScores(final Graphics graphics)
	{
		// Centres of the two panels that drawHeader placed at the ends of the message box.
		final int[] centers = new int[2];
		centers[0] = this.messageBox.x + this.panel.width / 2;
		centers[1] = this.messageBox.x + this.messageBox.width - this.panel.width / 2;
		final int digitY = this.messageBox.y - 20 - this.digits.height;

		// One digit is centred; from 10 up, two digits flank the centre, so a score of 10 shows
		// frame 1 left and frame 0 right.
		if (this.scores[0] < 10)
		{
			this.digits.setFrame(this.scores[0]);
			this.digits.setPosition(centers[0] - this.digits.width / 2, digitY);
			this.digits.paint(graphics);
		}
		else
		{
			this.digits.setFrame(this.scores[0] / 10);
			this.digits.setPosition(centers[0] - this.digits.width, digitY);
			this.digits.paint(graphics);
			this.digits.setFrame(this.scores[0] % 10);
			this.digits.setPosition(centers[0], digitY);
			this.digits.paint(graphics);
		}

		this.label.setFrame(MemoryMatchCanvas.currentFlag());
		this.label.setPosition(28, this.footer.y + 32);
		this.label.paint(graphics);

		if (this.scores[1] < 10)
		{
			this.digits.setFrame(this.scores[1]);
			this.digits.setPosition(centers[1] - this.digits.width / 2, digitY);
			this.digits.paint(graphics);
		}
		else
		{
			this.digits.setFrame(this.scores[1] / 10);
			this.digits.setPosition(centers[1] - this.digits.width, digitY);
			this.digits.paint(graphics);
			this.digits.setFrame(this.scores[1] % 10);
			this.digits.setPosition(centers[1], digitY);
			this.digits.paint(graphics);
		}

		this.label.setFrame(MemoryMatchCanvas.opponentFlag());
		// The right label is aligned to the right card's edge at 88 plus its width.
		this.label.setPosition(88 + this.card.width - this.label.width, this.footer.y + 32);
		this.label.paint(graphics);
	}

	private void drawKeyHints(final Graphics graphics)
	{
		if (this.state == 3)
		{
			// Hints follow the input rules. The left icon shows in a right turn until the parry or
			// a mistake, and the right icon shows in a left turn until a response or a mistake.
			if (!this.leftTurn && !this.parried && !this.mistake)
			{
				// The icon frame is the expected key's index; the two icons share x 35 but need
				// opposite turn sides, so at most one shows.
				this.leftIcon.setFrame(this.leftKeyIndex[this.sequenceIndex]);
				int iconX = 35;
				int iconY = this.card.y - this.digits.height;
				this.leftIcon.setPosition(iconX, iconY);
				this.leftIcon.paint(graphics);
			}

			if (this.leftTurn && !this.responded && !this.mistake)
			{
				this.rightIcon.setFrame(this.rightKeyIndex[this.sequenceIndex]);
				int iconX = 35;
				int iconY = this.card.y - this.digits.height;
				this.rightIcon.setPosition(iconX, iconY);
				this.rightIcon.paint(graphics);
			}
		}
	}

	private void drawStatus(final Graphics graphics)
	{
		if (this.gameOver)
		{
			return;
		}
		else
		{
			// Message resource ids for up to two centred rows, where -1 means none; only slots 0
			// and 1 are drawn.
			final int[] messages = { -1, -1, -1 };

			if (this.state == 0)
			{
				messages[0] = 139;

				// A second row is added only in stage 1 or 2.
				if (MemoryMatchCanvas.stage == 1 || MemoryMatchCanvas.stage == 2)
				{
					messages[1] = 140;
				}
			}
			else if (this.state == 1)
			{
				messages[0] = 38;
			}
			else if (this.state == 2)
			{
				messages[0] = 135;
			}
			else if (this.state == 4)
			{
				if (this.lastWasLeft)
				{
					messages[0] = 136;
				}
				else
				{
					messages[0] = 137;
				}
			}
			else if (this.state == 5)
			{
				// States 5 and 6 choose 126 when the left score is higher and 127 otherwise.
				if (this.scores[0] > this.scores[1])
				{
					messages[0] = 126;
				}
				else
				{
					messages[0] = 127;
				}
			}
			else if (this.state == 6)
			{
				if (this.scores[0] > this.scores[1])
				{
					messages[0] = 126;
				}
				else
				{
					messages[0] = 127;
				}

				messages[1] = 119;
			}

			for (int index = 0; index < 2; ++index)
			{
				if (messages[index] != -1)
				{
					int textY;

					if (index == 0)
					{
						// Row 0 ends just above a fifth of the screen height, and row 1 starts
						// just below it.
						textY = GameCanvas.getScreenHeight() / 5 - TextRenderer.glyphHeight(0) + 5;
					}
					else
					{
						textY = GameCanvas.getScreenHeight() / 5 + 6;
					}

					TextRenderer.setFont(0);
					final int textWidth = TextRenderer.measure(GameCanvas.screenBuffer, MemoryMatchCanvas.resourceOffset(messages[index]));
					TextRenderer
							.drawText(graphics, GameCanvas.screenBuffer, MemoryMatchCanvas.resourceOffset(messages[index]), (GameCanvas.getScreenWidth() - textWidth) / 2, textY, 0, 16 | 4);
				}
			}
		}
	}

	private void drawOverlay(final Graphics graphics)
	{
		if (this.gameOver)
		{
			final int screenHeight = GameCanvas.getScreenHeight();
			final int screenWidth = GameCanvas.getScreenWidth();

			// Covers the whole screen with the tile, then draws the confirm or pause panel over
			// it.
			for (int x = 0; x < screenWidth; x += this.tile.width)
			{
				for (int y = 0; y < screenHeight; y += this.tile.height)
				{
					this.tile.setPosition(x, y);
					this.tile.paint(graphics);
				}
			}

			if (this.confirming)
			{
				this.endOverlay.paint(graphics);
			}
			else
			{
				this.pauseOverlay.paint(graphics);
			}
		}
	}

	public void handleKeys(final int[] keys)
	{
		// the key list is terminated by a zero entry
		for (int index = 0; keys[index] != 0; ++index)
		{
			// While paused only the first key in the list is handled, since this branch always
			// returns.
			if (this.gameOver)
			{
				this.pauseOverlay.consumeKey(keys[index]);

				if (this.confirming)
				{
					// The three pause keys back out of confirm to the plain pause banners; 2097152
					// confirms and finishes with won set to true.
					if (keys[index] != 4194304 && keys[index] != 16777216 && keys[index] != 8388608)
					{
						if (keys[index] == 2097152)
						{
							this.finish(true);
						}
					}
					else
					{
						this.confirming = false;
						this.topOverlay.set(true, 45);
						this.bottomOverlay.set(false, 62);
					}
				}
				else if (keys[index] != 4194304 && keys[index] != 16777216 && keys[index] != 8388608)
				{
					// 2097152 opens the confirm panel and swaps both banners.
					if (keys[index] == 2097152)
					{
						this.confirming = true;
						this.topOverlay.set(true, 48);
						this.bottomOverlay.set(false, 47);
					}
				}
				else
				{
					// Leaving the pause drops the bottom banner again, matching the state before
					// pause.
					this.gameOver = false;
					this.topOverlay.set(true, 117);
					this.bottomOverlay.set(false, -1);
					this.bottomOverlay = null;
				}

				return;
			}

			// Any of the three pause keys pauses in every state but 6 and drops the rest of the
			// list.
			if ((keys[index] == 4194304 || keys[index] == 16777216 || keys[index] == 8388608) && this.state != 6)
			{
				this.pause();
				return;
			}

			if (this.state == 0)
			{
				// Key 512 starts the lead-in; the timer starts one frame negative so the next
				// update brings it to 0.
				if (keys[index] == 512)
				{
					this.state = 1;
					this.stateTimer = -GameCanvas.frameMillis;
				}
			}
			else if (this.state == 3)
			{
				if (this.leftTurn)
				{
					if (!this.responded && !this.mistake)
					{
						// In a left turn only the first key of the round counts. A match also
						// restarts roundTimer, so the sequence plays over a full round from the
						// response.
						if (keys[index] == keyCodes[this.rightKeyIndex[this.sequenceIndex]])
						{
							this.responded = true;
							this.roundTimer = 0;
						}
						else
						{
							this.mistake = true;
						}
					}
				}
				else if (!this.mistake)
				{
					// In a right turn there is no one-press limit. Repeated correct presses keep
					// parried set, and a later wrong press sets mistake without clearing it.
					if (keys[index] == keyCodes[this.leftKeyIndex[this.sequenceIndex]])
					{
						this.parried = true;
					}
					else
					{
						this.mistake = true;
					}
				}
			}
			else if (this.state == 6)
			{
				// In state 6 any key ends the screen with won false.
				this.finish(false);
			}
		}
	}

	public boolean update()
	{
		int scored = 0;

		if (this.gameOver)
		{
			// While paused nothing advances, not even the clock.
			return !this.finished;
		}
		else
		{
			this.stateTimer += GameCanvas.frameMillis;

			if (this.state == 1)
			{
				if (this.stateTimer > 2000)
				{
					this.state = 2;
					this.stateTimer = 0;
				}
			}
			else if (this.state == 2)
			{
				if (this.stateTimer > 750)
				{
					this.state = 3;
					this.stateTimer = 0;
				}
			}
			else if (this.state == 3)
			{
				this.elapsedMs += GameCanvas.frameMillis;

				// At the limit the clock holds at 180000. Unequal scores end the match; a tie
				// plays on with zero remaining until a point makes them differ, and the end then
				// comes on the first frame of play after the lead-in.
				if (this.elapsedMs > 180000)
				{
					this.elapsedMs = 180000;
					if (this.scores[0] != this.scores[1])
					{
						this.state = 5;
						this.stateTimer = 0;
						return !this.finished;
					}
				}

				this.roundTimer += GameCanvas.frameMillis;

				// Each round end shortens the next round by 100 ms. Only a round that ends without
				// a parry resets it to 1500 and awards a point, so consecutive parried rounds run
				// 1400, 1300 and so on, down to 100: the cards below divide by the round's length.
				if (this.roundTimer >= this.roundLength)
				{
					this.roundLength = Math.max(this.roundLength - 100, 100);

					if (!this.parried)
					{
						this.roundLength = 1500;

						// In a left turn player 0 scores only if the right-side key was pressed in
						// the round. In a right turn player 1 scores unless a correct left-side
						// press set parried.
						if (this.leftTurn)
						{
							if (this.responded)
							{
								scorePoint(0);
								scored = 1;
							}
						}
						else
						{
							scorePoint(1);
							scored = 1;
						}
					}

					// When scorePoint ran, it already set state 4 or 5 and rolled a side; this
					// reset flips that side and rolls the sequence and parry again.
					this.roundTimer = 0;
					this.leftTurn = !this.leftTurn;
					this.sequenceIndex = Math.abs(TextRenderer.random.nextInt()) % this.sequences.length;
					this.parried = false;
					this.responded = false;
					this.mistake = false;

					if (this.leftTurn && Math.abs(TextRenderer.random.nextInt()) % this.parryOdds != 0)
					{
						this.parried = true;
					}
				}

				// On a scoring frame the poses stay as they are; states 4 and 5 set them to 0 on
				// the next update.
				if (scored == 0)
				{
					if (this.leftTurn)
					{
						if (this.responded)
						{
							// roundTimer is below roundLength here, because a finished round reset
							// it to 0, so step is 0 or 1: with 1500 and 800, step is 1600 / 1500 =
							// 1.
							final int step = this.roundTimer * this.sequences[this.sequenceIndex].length / this.roundLength;
							this.shownCards[0] = this.sequences[this.sequenceIndex][step];

							if (this.parried)
							{
								// The right figure shows the parry pose for the same sequence.
								this.shownCards[1] = this.parryPoses[this.sequenceIndex];
							}
							else
							{
								this.shownCards[1] = 1;
							}
						}
						else
						{
							// Until a response, both figures stand in pose 1.
							this.shownCards[0] = 1;
							this.shownCards[1] = 1;
						}
					}
					else
					{
						final int step = this.roundTimer * this.sequences[this.sequenceIndex].length / this.roundLength;
						this.shownCards[1] = this.sequences[this.sequenceIndex][step];

						if (this.parried)
						{
							this.shownCards[0] = this.parryPoses[this.sequenceIndex];
						}
						else
						{
							this.shownCards[0] = 1;
						}
					}
				}
			}
			else if (this.state == 4)
			{
				this.shownCards[0] = 0;
				this.shownCards[1] = 0;

				// After 2000 ms play resumes through the lead-in states 1 and 2.
				if (this.stateTimer > 2000)
				{
					this.state = 1;
					this.stateTimer = 0;
					this.answered[0] = false;
					this.answered[1] = false;
				}
			}
			else if (this.state == 5)
			{
				this.shownCards[0] = 0;
				this.shownCards[1] = 0;

				if (this.stateTimer > 2000)
				{
					// After 2000 ms state 6 waits for any key.
					this.state = 6;
					this.stateTimer = 0;
					this.answered[0] = false;
					this.answered[1] = false;
				}
			}

			return !this.finished;
		}
	}

	private void scorePoint(final int player)
	{
		this.scores[player]++;

		// Ten points end the match through state 5; fewer go to the 2000 ms state 4.
		if (this.scores[player] >= 10)
		{
			this.state = 5;
		}
		else
		{
			this.state = 4;
		}

		this.stateTimer = 0;

		if (player == 0)
		{
			this.lastWasLeft = true;
			this.answered[0] = true;
			MemoryMatchCanvas.playSound(MemoryMatchCanvas.sfxSelect);
		}
		else
		{
			this.lastWasLeft = false;
			this.answered[1] = true;
			MemoryMatchCanvas.playSound(MemoryMatchCanvas.sfxFlip);
		}

		// Every point re-randomises the turn side, the sequence and the parry, the same way the
		// constructor does.
		this.leftTurn = (Math.abs(TextRenderer.random.nextInt()) & 1) == 0;
		this.sequenceIndex = Math.abs(TextRenderer.random.nextInt()) % this.sequences.length;
		this.responded = false;

		if (this.leftTurn && Math.abs(TextRenderer.random.nextInt()) % this.parryOdds != 0)
		{
			this.parried = true;
		}
		else
		{
			this.parried = false;
		}
	}

	private void finish(final boolean hasWon)
	{
		this.finished = true;
		this.won = hasWon;

		if (this.topOverlay != null)
		{
			// Both banners are cleared with -1; bottomOverlay is null unless paused.
			this.topOverlay.set(true, -1);
		}

		if (this.bottomOverlay != null)
		{
			this.bottomOverlay.set(false, -1);
		}
	}

	public boolean isWon()
	{
		return this.won;
	}

	// left score in the high 16 bits, right score in the low 16 bits
	public int packScores()
	{
		// Scores 7 and 10 give 0x0007000A, which is 458762.
		return (this.scores[0] & 65535) << 16 | this.scores[1] & 65535;
	}

	public void pause()
	{
		// A second call while paused does nothing.
		if (!this.gameOver)
		{
			this.gameOver = true;
			this.topOverlay.set(true, 45);

			// Recreates the bottom banner that the constructor and resume leave null.
			if (this.bottomOverlay == null)
			{
				this.bottomOverlay = new Banner();
			}

			bottomOverlay.set(false, 62);
		}
	}
}
