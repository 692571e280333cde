import javax.microedition.lcdui.Graphics;

/**
 * Draws the game screen for the current state, then the bottom message box and the timed caption
 * and transition overlays on top.
 */
public final class GameScreen {

	public int state = -1;
	public int messageState = -1;
	private int delayTimer = 0;
	private String[] messageLines;
	public int level = 0;
	private boolean[] enabledFlags;
	private int frameCounter = 0;
	private boolean busy = false;
	private int cursorIndex;
	private int iconType = 1;
	public Dialog board;
	public int screenWidth;
	public int screenHeight;
	private static byte[] byteBuffer;
	public Sprite[] sprites;
	private int progress;
	private int aux;
	private int cellSize;
	private int cameraOffsetX;
	private int cameraOffsetY;
	public static int gridColumns = 7;
	public static int gridBaseRow = 6;
	public static int activeTiles = 0;
	public static int gridOriginY = 0;
	public static int[] cellStepX = new int[2];
	public static int[] cellStepY = new int[2];
	public Settler[] units;
	private OutlinedFont font;
	public int animTick;
	public int cursorIndex2;
	private int clock;
	private StageScreen soundManager;
	public boolean autoPlay;
	private String[] messages = {""};
	private int cooldown = 0;
	private int formation;
	private int[] actions;
	private int cursor2;

	/**
	 * Paint order matters: the state's scene first, then the message box, then the caption and the
	 * fades, so later layers cover earlier ones.
	 */
	public final void paint(Graphics graphics) {
		if (state != -1) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, Strings.getScreenWidth(), Strings.getScreenHeight());
		}

		drawState: {
			if (busy) {
				if (cursorIndex != 1 && cursorIndex != 8) {
					paintSprites(graphics);
				} else {
					drawUnitPanel(graphics);
				}
				if (cursorIndex == 0) {
					board.setState(1, iconType);
				}
				board.draw(graphics, screenWidth - board.width >> 1, screenHeight - board.height >> 1);
			} else if (state != 0 && state != 34) {
				if (state == 7) {
					soundManager.paint(graphics);
					// The board is drawn over the sound screen only when hitting is 99.
					if (soundManager.hitting != 99) {
						break drawState;
					}
				} else {
					if (state == 10) {
						drawUnitPanel(graphics);
						break drawState;
					}
					if (state == 32) {
						paintSprites(graphics);
						// For the first 10 s black bars cover the top and bottom, and after that
						// the HUD shows. The text shows only for the first 5 s.
						if (clock < 10000) {
							graphics.setColor(0);
							graphics.fillRect(0, 0, screenWidth, screenHeight / 14);
							graphics.fillRect(0, screenHeight - screenHeight / 12, screenWidth, screenHeight / 12);
						} else {
							paintHud(graphics);
						}
						if (clock < 5000) {
							font.drawString(graphics, Strings.getString(131122), screenWidth / 2, screenHeight / 2, 17);
						}
						break drawState;
					}
					if (state == 15 || state == 31) {
						paintSprites(graphics);
						if (enabledFlags[frameCounter]) {
							board.setState(0, iconType);
						} else {
							board.setState(0, 0);
						}
						board.draw(graphics, screenWidth - board.width >> 1, screenHeight - board.height >> 1);
						if (state == 31) {
							// arrows swinging back and forth beside the board
							int phase = animTick % 2000;
							// phase repeats every 2000 ms. abs(1000 - phase) is a triangle wave,
							// so the arrow moves in and out by up to 30% of its width. The right
							// arrow mirrors the left one.
							int arrowX = (screenWidth - board.width) / 2 + sprites[64].getWidth() / 8
									- 30 * sprites[64].getWidth() / 100 * Math.abs(1000 - phase) / 1000;
							int arrowY = screenHeight / 2;
							if (actions.length > 1) {
								sprites[64].setFrame(0);
								sprites[64].draw(graphics, arrowX, arrowY);
								sprites[64].setFrame(2);
								sprites[64].draw(graphics, screenWidth - arrowX, arrowY);
							}
						}
						break drawState;
					}
					if (state != 2 && state != 3) {
						if (state == 11 || state == 13 || state == 17 || state == 33 || state == 30 || state == 35) {
							paintSprites(graphics);
							if (state == 17) {
								// The level decides the board icon: one set of levels gets 1,
								// another gets 2, and all others get 3.
								if (level != 1 && level != 3 && level != 5 && level != 6 && level != 8 && level != 11 && level != 12
										&& level != 14 && level != 17 && level != 18) {
									if (level != 7 && level != 10 && level != 13 && level != 15) {
										board.setState(0, 3);
									} else {
										board.setState(0, 2);
									}
								} else {
									board.setState(0, 1);
								}
							}
							board.draw(graphics, screenWidth - board.width >> 1, screenHeight - board.height >> 1);
							break drawState;
						}
						if (state == 18) {
							paintSprites(graphics);
							paintHud(graphics);
							drawBoard(graphics);
							break drawState;
						}
						if (state == 22) {
							paintSprites(graphics);
							drawTargetList(graphics, false);
							drawBoard(graphics);
							break drawState;
						}
						if (state == 8) {
							paintSprites(graphics);
							paintHud(graphics);
						} else {
							if (state == 9) {
								paintSprites(graphics);
								drawTargetList(graphics, true);
								break drawState;
							}
							if (state == 36 || state == 37 || state == 38) {
								// progress is scaled against 158. For example, 79 gives 50%.
								int percent = 100 * progress / 158;
								ShopScreen.drawProgressBar(graphics, percent, true);
								break drawState;
							}
							if (state == 20 || state == 21) {
								paintSprites(graphics);
								drawTargetList(graphics, false);
								paintDialogue(graphics);
								break drawState;
							}
							if (state == 5 || state == 6 || state == 4) {
								paintSprites(graphics);
								paintDialogue(graphics);
								// These action codes show the HUD in place of the target list.
								if (state == 5 && (actions[cursor2] == 120 || actions[cursor2] == 103 || actions[cursor2] == 10
										|| actions[cursor2] == 8 || actions[cursor2] == 124 || actions[cursor2] == 9)) {
									paintHud(graphics);
									break drawState;
								}
								if (state == 4) {
									paintHud(graphics);
									break drawState;
								}
								drawTargetList(graphics, false);
								break drawState;
							}
							if (state == 12) {
								paintSprites(graphics);
								paintHud(graphics);
								break drawState;
							}
							// Any state not handled above draws nothing more in this block.
							if (state != 14 && state != 19) {
								break drawState;
							}
							paintSprites(graphics);
							paintHud(graphics);
							if (state == 19) {
								board.setState(0, 0);
							}
							if (state == 14) {
								if (units[cursorIndex2].threat == 0) {
									board.setState(0, 4);
								}
								// The rating is passed one lower as the board's second state.
								board.setState(1, units[cursorIndex2].rating - 1);
							}
						}
					}
				}
				board.draw(graphics, screenWidth - board.width >> 1, screenHeight - board.height >> 1);
			} else {
				board.draw(graphics, screenWidth - board.width >> 1, screenHeight - board.height >> 1);
			}
		}

		// message box at the bottom of the screen
		if (cooldown > 0) {
			graphics.setColor(0);
			// The box is formation + 2 high, less the status bar height.
			graphics.fillRect(0, screenHeight - formation, screenWidth, formation + 2 - Strings.getStatusBarHeight());
			for (int line = 0; line < messages.length; line++) {
				font.drawString(graphics, messages[line], screenWidth / 2, screenHeight - formation + 1 + line * (font.getHeight() + 1) + 2, Graphics.HCENTER | Graphics.TOP);
			}
		}

		if (messageState > -1) {
			// The caption waits 1000 ms, except in message state 1, and appears only in states 5,
			// 6, 12 and 14.
			if ((delayTimer >= 1000 || messageState == 1) && (state == 5 || state == 6 || state == 12 || state == 14)) {
				int boxTop = 0;
				int visibleLines = 0;
				int lineHeight = font.getHeight() + 1;
				if (messageState == 0 || messageState == 1) {
					boxTop = 0;
					visibleLines = 4;
				}
				if (messageState == 1) {
					boxTop = 0;
					visibleLines = 2;
					// characters walking between grid cells over time
					if (sprites[28] != null) {
						int endCell = 4 * gridColumns + 1;
						// A cell index splits into column (index % gridColumns) and row (index /
						// gridColumns). With 7 columns, cell 29 is column 1 of row 4.
						int startX = activeTiles + 1 % gridColumns * cellStepX[0] + 1 / gridColumns * cellStepX[1];
						int endX = activeTiles + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + 1 % gridColumns * cellStepY[0] + 1 / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						// Moves in a straight line over 14000 ms and then stays at the end cell.
						// At 7000 ms it is halfway.
						int x = delayTimer < 14000 ? startX + (endX - startX) * delayTimer / 14000 : endX;
						int y = delayTimer < 14000 ? startY + (endY - startY) * delayTimer / 14000 : endY;
						// Cycles walk frames 4 to 7 while moving, then idle frames 21 and 22, each
						// frame lasting durations[0].
						int frame = delayTimer < 14000 ? 4 + delayTimer % (4 * FrameTiming.durations[0]) / FrameTiming.durations[0]
								: 21 + delayTimer % (2 * FrameTiming.durations[0]) / FrameTiming.durations[0];
						sprites[28].setFrame(frame);
						// Grid positions are divided by cellSize before the camera offset is taken
						// off, so activeTiles, gridOriginY and the cell steps share that finer
						// scale.
						sprites[28].draw(graphics, x / cellSize - cameraOffsetX, y / cellSize - cameraOffsetY);
					}
					if (sprites[31] != null) {
						int startCell = gridBaseRow * gridColumns + 2;
						int endCell = 3 * gridColumns + 2;
						int startX = activeTiles + startCell % gridColumns * cellStepX[0] + startCell / gridColumns * cellStepX[1];
						int endX = activeTiles + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + startCell % gridColumns * cellStepY[0] + startCell / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						int x = delayTimer < 12000 ? startX + (endX - startX) * delayTimer / 12000 : endX;
						int y = delayTimer < 12000 ? startY + (endY - startY) * delayTimer / 12000 : endY;
						int frame = delayTimer < 12000 ? 12 + delayTimer % (4 * FrameTiming.durations[1]) / FrameTiming.durations[1]
								: 21 + delayTimer % (2 * FrameTiming.durations[1]) / FrameTiming.durations[1];
						sprites[31].setFrame(frame);
						sprites[31].draw(graphics, x / cellSize - cameraOffsetX, y / cellSize - cameraOffsetY);
					}
					if (sprites[38] != null) {
						int startCell = (gridBaseRow - 1) * gridColumns + 2;
						int endCell = (gridBaseRow - 1) * gridColumns + 5;
						int startX = activeTiles + startCell % gridColumns * cellStepX[0] + startCell / gridColumns * cellStepX[1];
						int endX = activeTiles + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + startCell % gridColumns * cellStepY[0] + startCell / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						int x = delayTimer < 20000 ? startX + (endX - startX) * delayTimer / 20000 : endX;
						int y = delayTimer < 20000 ? startY + (endY - startY) * delayTimer / 20000 : endY;
						int frame = delayTimer < 20000 ? 0 + delayTimer % (4 * FrameTiming.durations[4]) / FrameTiming.durations[4]
								: 21 + delayTimer % (2 * FrameTiming.durations[4]) / FrameTiming.durations[4];
						sprites[38].setFrame(frame);
						sprites[38].draw(graphics, x / cellSize - cameraOffsetX, y / cellSize - cameraOffsetY);
					}
					if (sprites[37] != null) {
						int startCell;
						// Start and end cell are equal, so for any non-negative delayTimer this
						// character stands at its cell and plays only the idle frames.
						int endCell = startCell = 1 * gridColumns + 4;
						int startX = activeTiles + startCell % gridColumns * cellStepX[0] + startCell / gridColumns * cellStepX[1];
						int endX = activeTiles + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + startCell % gridColumns * cellStepY[0] + startCell / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						int x = delayTimer < 0 ? startX + (endX - startX) * delayTimer / 0 : endX;
						int y = delayTimer < 0 ? startY + (endY - startY) * delayTimer / 0 : endY;
						int frame = delayTimer < 0 ? 12 + delayTimer % (4 * FrameTiming.durations[2]) / FrameTiming.durations[2]
								: 21 + delayTimer % (2 * FrameTiming.durations[2]) / FrameTiming.durations[2];
						sprites[37].setFrame(frame);
						sprites[37].draw(graphics, x / cellSize - cameraOffsetX, y / cellSize - cameraOffsetY);
					}
					if (sprites[34] != null) {
						int startCell;
						int endCell = startCell = 3 * gridColumns + 3;
						int startX = activeTiles + startCell % gridColumns * cellStepX[0] + startCell / gridColumns * cellStepX[1];
						int endX = activeTiles + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + startCell % gridColumns * cellStepY[0] + startCell / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						int x = delayTimer < 0 ? startX + (endX - startX) * delayTimer / 0 : endX;
						int y = delayTimer < 0 ? startY + (endY - startY) * delayTimer / 0 : endY;
						int frame = delayTimer < 0 ? 12 + delayTimer % (4 * FrameTiming.durations[5]) / FrameTiming.durations[5]
								: 21 + delayTimer % (2 * FrameTiming.durations[5]) / FrameTiming.durations[5];
						sprites[34].setFrame(frame);
						sprites[34].draw(graphics, x / cellSize - cameraOffsetX, y / cellSize - cameraOffsetY);
					}
					if (sprites[36] != null) {
						int startCell = gridBaseRow * gridColumns + gridColumns - 1;
						int endCell = 0 * gridColumns + gridColumns - 1;
						int startX = activeTiles + startCell % gridColumns * cellStepX[0] + startCell / gridColumns * cellStepX[1];
						int endX = activeTiles + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + startCell % gridColumns * cellStepY[0] + startCell / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						int x = delayTimer < 15000 ? startX + (endX - startX) * delayTimer / 15000 : endX;
						int y = delayTimer < 15000 ? startY + (endY - startY) * delayTimer / 15000 : endY;
						int frame = delayTimer < 15000 ? 12 + delayTimer % (4 * FrameTiming.durations[3]) / FrameTiming.durations[3]
								: 21 + delayTimer % (2 * FrameTiming.durations[3]) / FrameTiming.durations[3];
						sprites[36].setFrame(frame);
						sprites[36].draw(graphics, x / cellSize - cameraOffsetX, y / cellSize - cameraOffsetY);
					}
				}
				// These message states place a two-line box below the stacked header sprites.
				// State 10 does so only once units[11].needs[5] reaches 95000, and state 12 only
				// while state is 22.
				if (messageState != 2 && messageState != 3 && messageState != 5 && messageState != 6 && messageState != 7 && messageState != 8
						&& (messageState != 10 || units[11].needs[5] >= 95000) && messageState != 11
						&& (messageState != 12 || state == 22) && messageState != 13) {
					if (messageState != 14 && messageState != 15) {
						if (messageState == 16 && state == 12) {
							visibleLines = 3;
							boxTop = screenHeight - formation - lineHeight * 3;
						}
					} else {
						visibleLines = 2;
						boxTop = screenHeight - formation - lineHeight * 2;
						// The caption for state 15 is hidden for the first 3 s and for the last 5
						// s of every 15 s cycle.
						if (messageState == 15 && (delayTimer % 15000 > 10000 || delayTimer < 3000)) {
							visibleLines = 0;
						}
					}
				} else {
					boxTop = 2 * sprites[73].getHeight() + sprites[70].getHeight() + sprites[72].getHeight();
					visibleLines = 2;
				}

				// scrolling caption box
				int boxHeight = Math.min(visibleLines, messageLines.length) * lineHeight;
				// Clipping keeps the scrolling text inside the box. The full clip is restored
				// after the loop.
				graphics.setClip(0, boxTop, screenWidth, boxHeight);
				graphics.setColor(8973824);
				graphics.fillRect(0, boxTop, screenWidth, boxHeight);
				int textY = boxTop;
				int overflow = messageLines.length * lineHeight - boxHeight;
				if (delayTimer > 3000 && overflow > 0) {
					// After 3 s the caption scrolls up one line every 2000 ms and wraps after all
					// lines plus a lineHeight/3 gap. For example, lineHeight 12 and 5 lines give a
					// 64 px cycle.
					textY -= ((delayTimer - 3000) * lineHeight / 2000) % (messageLines.length * lineHeight + lineHeight / 3);
				}
				// Every line is drawn twice so the wrapped copy fills the box while the first copy
				// scrolls out.
				for (int line = 0; line < messageLines.length << 1; line++) {
					font.drawString(graphics, messageLines[line % messageLines.length], screenWidth / 2, textY, 17);
					// The gap after the last line of the first copy must match the lineHeight/3 in
					// the scroll modulo, or the text jumps when it wraps.
					textY += lineHeight + (line == messageLines.length - 1 ? lineHeight / 3 : 0);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);

				if (messageState == 0 && delayTimer >= 6000) {
					graphics.setColor(16777215);
					// From 6000 ms a white rectangle grows from the centre and covers the screen
					// at 8000 ms. The +1 covers odd sizes: width 176 gives a half-width of 89.
					int halfWidth = (1 + screenWidth / 2) * (delayTimer - 6000) / 2000;
					int halfHeight = (1 + screenHeight / 2) * (delayTimer - 6000) / 2000;
					graphics.fillRect(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, halfWidth * 2, halfHeight * 2);
				}
				if (messageState == 1) {
					// For the first 2 s the scene shows only inside a growing centre clip on
					// white. The return skips the black closing fade.
					if (delayTimer <= 2000) {
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						int halfWidth = (1 + screenWidth / 2) * delayTimer / 2000;
						int halfHeight = (1 + screenHeight / 2) * delayTimer / 2000;
						graphics.setClip(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, halfWidth * 2, halfHeight * 2);
						paintSprites(graphics);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						return;
					}
					// From 18000 ms a black rectangle grows to cover the screen by 20000 ms.
					if (delayTimer >= 18000) {
						graphics.setColor(0);
						int halfWidth = (1 + screenWidth / 2) * (delayTimer - 18000) / 2000;
						int halfHeight = (1 + screenHeight / 2) * (delayTimer - 18000) / 2000;
						graphics.fillRect(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, halfWidth * 2, halfHeight * 2);
					}
				}
			}
		}
	}
}
