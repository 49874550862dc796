import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static short[][] shortTables;
	private static boolean loaded = false;
	private static short[][] spriteFrames = new short[167][];
	private static Font smallBoldFont = Font.getFont(64, 1, 8);
	private static Font largeBoldFont = Font.getFont(64, 1, 16);
	private static Font smallPlainFont = Font.getFont(0, 0, 8);
	private static int stateIndex = -1;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int frameDelta;
	private static boolean visible;
	private static int keyState;
	private static int heldKeys;
	private static byte[] saveData;
	private static byte[] fontData;
	private static short[] configShorts;
	private static int frameCount;
	private static String[] strings = new String[259];
	private static boolean[] flags = new boolean[110];
	private static Graphics graphics;
	private static boolean hasExtra;
	private static boolean canContinue;
	private static boolean fadeIn;
	private static boolean fadeOut;
	private static boolean exitRequested;
	private static boolean redrawAll;
	private static boolean menuHidden;
	private static int[] menuStack = new int[5];
	private static int[] menuCursors = new int[5];
	private static int[] optionIds = new int[8];
	private static int menuDepth;
	private static int optionIndex;
	private static int optionCount;
	private static int menuMode;
	private static int menuTitle;
	private static int menuParam;
	private static int menuTarget;
	private static int menuResult;
	private static int menuTop;
	private static int transitionX;
	private static int transitionY;
	private static int transitionStep;
	private static int transitionTimer;
	private static int scrollPos;
	private static String layoutString;
	private static short[] layoutCommands = new short[1980];
	private static short[] lineOffsets = new short[330];
	private static short[] layoutItems = new short[80];
	private static int commandCount;
	private static int layoutItemCount;
	private static int pageCount;
	private static int lineCount;
	private static int viewHeight;
	private static int textHeight;
	private static int linesPerPage;
	private static int screenCount;
	private static int maxPage;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int anchorX;
	private static int anchorY;
	private static int textWidth;
	private static int scrollBar;
	private static int pageIndex;
	private static boolean layoutReady;
	private static Random random;
	private static boolean hasPlayer;
	private static int itemIndex;
	private static int itemCount;
	private static int itemOffset;
	private static byte[] rowItems;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static String pauseHint;
	private static int tickerWidth;
	private static int tickerOrigin;
	private static int tickerPos;
	private static int savedX;
	private static int savedY;
	private static int footerVisible;
	private static int animTimer;
	private static boolean blinkState;
	private static short[] levelTable;
	private static int hintLevel;
	private static int failCount;
	private static int titleIcon;
	private static int subtitleIcon;
	private static boolean lastHint;
	private static int bonusTimer;
	private static boolean choiceMade;
	private static int animFromX;
	private static int destX;
	private static int animFromY;
	private static int destY;
	private static int moveProgress;
	private static boolean isMovingTarget;
	private static boolean boardReady;
	private static int cursorOffset;
	private static byte aimDir;
	private static int accelMax;
	private static boolean dialogVisible;
	private static boolean confirmed;
	private static boolean hasMore;
	private static int panelMarginX;
	private static int panelTop;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int panelWidth;
	private static int panelHeight;
	private static boolean resumeBlink;
	private static boolean canScroll;
	private static int achievementBase;

	// Draws the laid-out text commands and inline items, clipped to the text box.
	private static void drawCommands(int fontIndex, final int x, final int y, final int scroll) {
		if (!layoutReady) {
			return;
		}
		final int initialColor = graphics.getColor();
		final int initialFont = fontIndex;
		int i = 0;
		final int savedClipX = clipX;
		final int savedClipY = clipY;
		final int savedClipW = clipWidth;
		final int savedClipH = clipHeight;
		final int clipRight = savedClipX + savedClipW;
		final int clipBottom = savedClipY + savedClipH;
		final int textTop = y - 1;
		final int textBottom = textTop + boxHeight - (anchorY - boxY << 1) + 2;
		final int left = savedClipX < 0 ? 0 : savedClipX;
		final int top = textTop > savedClipY ? textTop : savedClipY;
		// Clip to the text box, bounded by the 352-pixel screen width and by the caller's clip;
		// the caller's clip is put back at the end.
		setClipRect(left, top, (352 < clipRight ? 352 : clipRight) - left, (textBottom < clipBottom ? textBottom : clipBottom) - top);
		while (i < commandCount) {
			if (layoutCommands[i] >= 0) {
				// text run: start, length, x, y, ?, height
				final int textY = layoutCommands[i + 3] - scroll;
				if (textY > -layoutCommands[i + 5] && textY <= viewHeight) {
					final short start = layoutCommands[i];
					drawText(fontIndex, layoutString.substring(start, start + layoutCommands[i + 1]), x + layoutCommands[i + 2], textY + y, 20);
				} else if (textY >= 0) {
					break;
				}
				i += 6;
				continue;
			}
			// negative entries switch font or color
			int command = -layoutCommands[i] - 1;
			if (command < 16383) {
				fontIndex = command == 0 ? initialFont : 0;
			} else {
				command -= 16383;
				int color;
				if (command == 0) {
					color = initialColor;
				} else {
					switch (command) {
						case 2:
							color = 16185277;
							break;
						case 3:
							color = 3421493;
							break;
						case 4:
							color = 16768916;
							break;
						default:
							color = 15266809;
							break;
					}
				}
				graphics.setColor(color);
			}
			i++;
		}
		// Inline items take 4 shorts each: type, x, y and height. The same early stop as for the
		// runs applies.
		for (int j = 0; j < layoutItemCount; j += 4) {
			final int itemY = layoutItems[j + 2] - scroll;
			if (itemY >= -layoutItems[j + 3] && itemY < viewHeight) {
				final int itemX = x + layoutItems[j + 1];
				final int drawY = itemY + y;
				int drawX = itemX;
				int itemType = layoutItems[j];
				if (itemType == 1) {
					// The 3x3 grid fits within the panel height minus two text lines, capped at
					// panel width minus 36, and is centered on x 176. For example, gridSize 100
					// gives cellSize 33, so the grid is 99 pixels wide.
					int gridSize = panelHeight - (getFontHeight(0) << 1);
					if (gridSize > panelWidth - 36) {
						gridSize = panelWidth - 36;
					}
					final int gridLeft = 176 - (gridSize >> 1);
					final int cellSize = gridSize / 3;
					graphics.setColor(5265278);
					// Cells are numbered 1 to 9 row by row. Only the cell equal to aimDir is
					// filled.
					int index = 1;
					for (int row = 0; row < cellSize * 3; row += cellSize) {
						for (int col = 0; col < cellSize * 3; col += cellSize) {
							if (index == aimDir) {
								graphics.fillRect(gridLeft + col + cursorOffset, drawY + row, cellSize, cellSize);
							} else {
								graphics.drawRect(gridLeft + col + cursorOffset, drawY + row, cellSize - 1, cellSize - 1);
							}
							index++;
						}
					}
				} else if (itemType >= 2 && itemType <= 12) {
					drawSprite(1, 128 + cursorOffset, drawY, 20, 0);
					// Item types 2 to 12 map to achievement achievementBase + type - 2.
					final int state = !isAchievementUnlocked(achievementBase + itemType - 2) && !hasMore ? 2 : 3;
					drawSprite(state, 176 - (getSpriteWidth(state) >> 1) + cursorOffset, drawY + (114 - getSpriteHeight(state) >> 1), 20, 0);
				} else {
					if (itemType == 13) {
						itemType = 3;
						drawX = 140;
					} else if (itemType >= 14 && itemType <= 16) {
						// Types 14 to 16 map to sprites 27 to 29, centered on x 176.
						itemType = itemType + 27 - 14;
						drawX = 176 - (getSpriteWidth(itemType) >> 1);
					}
					drawSprite(itemType, drawX, drawY, 20, 0);
				}
			} else if (itemY >= 0) {
				break;
			}
		}
		setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
		graphics.setColor(initialColor);
	}

	private static void drawWrappedText(final int fontSize, final String text, final int x, final int y, final int width, final int height, final int marginX, final int marginY, final int align, final boolean findCommands) {
		final int innerHeight = height - (marginY << 1);
		final int innerWidth = width - (marginX << 1);
		layoutText(-1, 0, text, innerWidth - 2, innerHeight, findCommands, true);
		if ((linesPerPage = innerHeight / getFontHeight(0)) < 1) {
			linesPerPage = 1;
		}
		screenCount = 1;
		for (int i = 1; i < lineCount; i++) {
			// A new screen starts whenever a line lies a full view height or more below the
			// current screen's first line. pageIndex is used as scratch here and reset to 0 at the
			// end.
			if (lineOffsets[i] - lineOffsets[pageIndex] >= viewHeight) {
				pageIndex = i - 1;
				screenCount++;
			}
		}
		maxPage = pageCount - 1;
		boxX = x + marginX;
		boxY = y + marginY;
		boxWidth = width - (marginX << 1);
		boxHeight = height - (marginY << 1);
		anchorX = boxX;
		anchorY = boxY;
		final int contentHeight = textHeight;
		if (contentHeight < boxHeight) {
			// Text shorter than the box is centered vertically by default.
			anchorY += boxHeight - contentHeight >> 1;
		}
		if (align != 0) {
			// Vertical alignment applies only when the text fits on one screen. Bits 4 and 8
			// together center it, bit 4 alone moves it to the bottom, and bit 8 alone keeps it at
			// the top.
			if (screenCount == 1) {
				final int spareHeight = height - (marginY << 1) - contentHeight;
				if ((align & 4) != 0 && (align & 8) != 0) {
					boxY += spareHeight >> 1;
					boxHeight -= spareHeight;
				} else if ((align & 4) != 0) {
					boxY = anchorY = boxY + boxHeight - contentHeight;
					boxHeight = contentHeight;
				} else if ((align & 8) != 0) {
					anchorY = boxY;
					boxHeight = contentHeight;
				}
			}
			final int spareWidth = width - (marginX << 1) - textWidth;
			if ((align & 1) != 0 && (align & 2) != 0) {
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth;
			} else if ((align & 1) != 0) {
				boxX += spareWidth >> 1;
				boxWidth -= spareWidth >> 1;
			} else if ((align & 2) != 0) {
				boxWidth -= spareWidth >> 1;
			}
		}
		// Margins were removed for the layout. They are added back so the box includes them.
		boxX -= marginX;
		boxY -= marginY;
		boxWidth += marginX << 1;
		boxHeight += marginY << 1;
		scrollBar = 0;
		pageIndex = 0;
	}

	private static boolean navigatePage(final int key) {
		// scrollPos carries 10 fractional bits. If it sits partway into a line and no scroll is
		// running, "back" first snaps to the start of the current page instead of changing page.
		if (key == 4 && (scrollPos & 0x3ff) != 0 && !isScrollActive()) {
			// snap back to the start of the current page first
			startScroll(250, -(scrollPos - (lineOffsets[pageIndex] << 10)));
			return true;
		}
		// Returns false at either end, with pageIndex clamped, and no scroll is started.
		if (key == 2 && ++pageIndex > maxPage) {
			pageIndex = maxPage;
			return false;
		}
		if (key == 4 && --pageIndex < 0) {
			pageIndex = 0;
			return false;
		}
		// Target is the page's first line in the same fixed point. For example, offset 40 gives
		// 40960.
		startScroll(250, (lineOffsets[pageIndex] << 10) - scrollPos);
		return true;
	}

	/**
	 * Moves the box by the same delta as the anchor, so the gap between them stays the same.
	 */
	private static void setAnchor(final int x, final int y) {
		final int deltaX = x - anchorX;
		final int deltaY = y - anchorY;
		anchorX = x;
		anchorY = y;
		boxX += deltaX;
		boxY += deltaY;
	}

	private static int findCharIndex(final int fontIndex, final char c) {
		// fontData[fontIndex] and fontData[fontIndex + 1] bound this font's character list.
		for (int j = 0; j < fontData[3 + (fontIndex + 1 - 3)] - fontData[3 + (fontIndex - 3)]; j++) {
			if (fontData[4 + (fontData[3 + (fontIndex - 3)] + j)] == c) {
				return j;
			}
		}

		// Characters not in the list fall back to index 0, so the first glyph is drawn.
		return 0;
	}

	private static void drawGlyphs(final int fontIndex, final String text, int x, final int y) {
		for (int j = 0; j < text.length(); j++) {
			final int charIndex = findCharIndex(fontIndex, text.charAt(j));
			final byte sprite = fontData[9 + (fontData[8 + (fontIndex - 3)] + charIndex)];
			// A sprite byte of 0 or less draws nothing, but the pen still advances.
			if (sprite > 0) {
				drawSprite(sprite - 1, x + fontData[2 + (fontData[1 + (fontIndex - 3)] + charIndex)], y + fontData[3 + (fontData[2 + (fontIndex - 3)] + charIndex)], 20, 0);
			}
			x += fontData[1 + (fontData[0 + (fontIndex - 3)] + charIndex)];
		}
	}

	private static int abs(final int l) {
		if (l < 0) {
			return -l;
		}
		return l;
	}

	private static int nextRandom() {
		if (random == null) {
			random = new Random();
		}
		// Clearing the sign bit keeps the result non-negative.
		return random.nextInt() & 0x7fffffff;
	}

	private static int measureMenuWidth() {
		int widest;
		if (menuMode != 0) {
			widest = 0;
		} else {
			// The loop below overwrites optionIndex. It is saved here and restored afterwards.
			final int savedOption = optionIndex;
			int max = 0;
			for (int i = 0; i < optionCount; i++) {
				optionIndex = i;
				// Each option is 4 shorts at configShorts[122 + id * 4]: type, value id, an unused
				// field, and label string id.
				final int base = optionIds[optionIndex] << 2;
				final short valueId = configShorts[122 + (base + 1)];
				final StringBuffer buffer = new StringBuffer();
				buffer.append(strings[configShorts[122 + (base + 3)]]);
				int entryWidth;
				if (configShorts[base + 122] == 4) {
					buffer.append(" : ");
					buffer.append(saveData[valueId] != 0 ? strings[8] : strings[9]);
					entryWidth = getTextWidth(0, buffer.toString());
				} else if (configShorts[base + 122] == 5) {
					buffer.append(" : ");
					final int labelWidth = getTextWidth(0, buffer.toString()) + 39 + 2 + 5;
					int arrowSize;
					// Arrow size is half the font height, forced to be odd. A font height of 16
					// gives 8, which becomes 9.
					if (((arrowSize = getFontHeight(0) >> 1) & 1) == 0) {
						arrowSize++;
					}
					entryWidth = labelWidth + arrowSize * 2;
				} else {
					entryWidth = getTextWidth(0, buffer.toString());
				}
				if (entryWidth > max) {
					max = entryWidth;
				}
			}
			optionIndex = savedOption;
			widest = max;
		}
		// Adds 10 pixels of padding. In any mode other than 0, the result is just 10.
		return widest + 10;
	}

	private static void updateDialog() {
		if (isMovingTarget) {
			boolean moving;
			// moveProgress carries 8 fractional bits, so >> 8 gives the blend fraction out of 256.
			if (moveProgress >> 8 >= 256) {
				savedX = destX;
				savedY = destY;
				moving = false;
			} else {
				savedX = blendChannel(animFromX, destX, moveProgress >> 8);
				savedY = blendChannel(animFromY, destY, moveProgress >> 8);
				// accelerate during the first half, decelerate during the second
				if (moveProgress >> 8 <= 128) {
					accelMax += frameDelta * 30 >> 4;
				} else {
					accelMax -= frameDelta * 30 >> 4;
				}
				// If speed drops below zero, it is reset to one step so the move always finishes.
				if (accelMax < 0) {
					accelMax = frameDelta * 30 >> 4;
				}
				moveProgress += frameDelta * accelMax >> 4;
				moving = true;
			}
			isMovingTarget = moving;
		}
		if (menuMode != 1 && menuMode != 4 && !menuHidden) {
			if (menuMode == 0) {
				menuY = getMenuY();
				menuWidth = measureMenuWidth() + 11;
				menuX = 176 - (menuWidth >> 1);
				menuHeight = getMenuSpan();
				if (menuStack[menuDepth] == 12) {
					if (savedX > 528) {
						drawBoard(704, 0, itemIndex, true);
					} else {
						drawScrollBackground();
					}
				} else if (!canContinue && hasExtra) {
					drawGrid();
				} else {
					drawScrollBackground();
				}
				if (menuMode == 0) {
					// Submenus reserve one extra text line above the options for the title.
					if (menuStack[menuDepth] != 0) {
						menuY -= getFontHeight(0);
						menuHeight += getFontHeight(0);
					}
					menuWidth = getTextWidth(0, strings[menuTitle]) > menuWidth ? getTextWidth(0, strings[menuTitle]) : menuWidth;
					menuX = 176 - (menuWidth >> 1);
				}
				drawDialogBox();
				graphics.setColor(16185277);
				if (menuMode == 0 && menuStack[menuDepth] != 0) {
					drawText(0, strings[menuTitle], 176, menuY, 17);
				}
			} else if (menuMode == 2) {
				if ((menuStack[menuDepth] == 10 || menuStack[menuDepth] == 11 || menuStack[menuDepth] == 9) && boardReady) {
					if (savedX > 528) {
						if (menuStack[menuDepth] == 10) {
							drawBoard(704, -47, footerVisible, true);
							return;
						}
						if (menuStack[menuDepth] == 11) {
							drawBoard(704, 0, rowItems[itemOffset + itemIndex], true);
							return;
						}
						if (menuStack[menuDepth] == 9) {
							drawBoard(704, 0, itemIndex, true);
							return;
						}
						if (menuStack[menuDepth] == 12) {
							drawBoard(704, 0, itemIndex, true);
							return;
						}
					} else {
						drawScrollBackground();
					}
					return;
				}
				if (!canContinue && hasExtra) {
					drawGrid();
				} else if (menuStack[menuDepth] != 5 && menuStack[menuDepth] != 6) {
					if (menuStack[menuDepth] == 7 || menuStack[menuDepth] == 8) {
						drawScrollBackground();
					}
				} else {
					drawScrollBackground();
				}
			}
		} else {
			saveAnchor();
			if (!canContinue && hasExtra) {
				drawGrid();
			} else {
				drawScrollBackground();
			}
			drawDialogBox();
		}
		if (menuMode == 0 && !menuHidden) {
			final int width = measureMenuWidth();
			// The height expression reduces to font height - 7.
			drawFrame(176 - (width >> 1), menuTop + 11, width, menuTop + (getFontHeight(0) + 15) - menuTop - 22, 18, 3615298);
		}
	}

	private static void saveAnchor() {
		menuX = boxX;
		menuY = boxY;
		menuWidth = boxWidth;
		menuHeight = boxHeight;
	}

	// Fills a box and frames it with corner and edge sprites starting at baseIndex.
	private static void drawFrame(int x, int y, int w, int h, int baseIndex, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
		// With the MIDP anchors, the corner sprites sit outside the box: 40 is bottom-right, 36
		// bottom-left, 24 top-right and 20 top-left.
		drawSprite(baseIndex, x, y, 40, 0);
		drawSprite(baseIndex + 1, x + w, y, 36, 0);
		drawSprite(baseIndex + 2, x, y + h, 24, 0);
		drawSprite(baseIndex + 3, x + w, y + h, 20, 0);
		// Edge tiles are clipped to the box span so the last tile cannot overrun. Afterwards the
		// clip is reset to the full 352x416 screen, not to the caller's clip.
		setClipRect(0, y, 352, h);
		for (int i = 0; i < h; i += getSpriteHeight(baseIndex + 4)) {
			drawSprite(baseIndex + 4, x, y + i, 24, 0);
			drawSprite(baseIndex + 5, x + w, y + i, 20, 0);
		}
		setClipRect(x, 0, w, 416);
		for (int i = 0; i < w; i += getSpriteWidth(baseIndex + 6)) {
			drawSprite(baseIndex + 6, x + i, y, 36, 0);
		}
		for (int i = 0; i < w; i += getSpriteWidth(baseIndex + 7)) {
			drawSprite(baseIndex + 7, x + i, y + h, 20, 0);
		}
		setClipRect(0, 0, 352, 416);
	}

	// Tiles the background sprite, alternating the flip on every other column.
	private static void drawScrollBackground() {
		int width = 352;
		if (!canScroll || !hasPlayer) {
			// A negative width skips the main tiling loop, leaving only the side fills.
			width = -352;
		}
		final int offsetY = 208 - savedY < 416 ? 0 : 208 - savedY;
		final int ystart = offsetY > 0 ? 0 : offsetY;
		int x = 0;
		int column = 0;
		while (x < width) {
			for (int y = ystart; y < 416; y += 200) {
				drawSprite(30, 176 - savedX + x, y, 20, column % 2 == 0 ? 4 : 0);
			}
			x += 200;
			column++;
		}
		// If the view extends left of the tiled area, tiles are anchored at their right edge and
		// stepped leftward in 200-pixel steps.
		if (176 - savedX > 0) {
			for (int y = ystart; y < 416; y += 200) {
				int tileX = 176 - savedX;
				int n = 0;
				while (tileX > 0) {
					drawSprite(30, tileX, y, 24, n % 2 == 0 ? 4 : 0);
					tileX -= 200;
					n++;
				}
			}
		}
		if (savedX > width - 176) {
			for (int y = ystart; y < 416; y += 200) {
				int tileX = 176 - savedX + width;
				int n = 0;
				while (tileX < 352) {
					drawSprite(30, tileX, y, 20, n % 2 == 0 ? 4 : 0);
					tileX += 200;
					n++;
				}
			}
		}
	}

	private static void setupScreen(final int menuState) {
		final StringBuffer buffer = new StringBuffer();

		choiceMade = false;
		resetDialog();

		switch (menuState) {
			case 5: {
				animTimer = 0;
				blinkState = true;
				panelMarginX = 11;
				panelTop = 13 + (getFontHeight(0) << 1);
				panelWidth = 352 - (panelMarginX << 1);
				panelHeight = 369 - panelTop - getFontHeight(0);
				titleIcon = lookupTrigger(hintLevel, failCount, 3);
				subtitleIcon = lookupTrigger(hintLevel, failCount, 2);
				showDialogTimed(strings[titleIcon], "", true, 8, getFontHeight(0) >> 1);
				lastHint = lookupTrigger(hintLevel, failCount + 1, 2) == -1;
				setCameraTarget(5);
				return;
			}
			case 6: {
				// The unlock mask is read little-endian from two save bytes, and only its low 4
				// bits are listed.
				final int unlocked = saveData[172] | saveData[173] << 8;
				for (int i = 0; i < 4; i++) {
					if ((1 << i & unlocked) != 0) {
						buffer.append(replacePlaceholder(strings[97], strings[i + 80], 1));
					}
				}
				showDialog(buffer.toString(), strings[96]);
				break;
			}
			case 7: {
				itemIndex = 0;
				itemCount = 3;
				// A fourth entry is offered when canContinue is set or hasExtra is not.
				if (canContinue || !hasExtra) {
					itemCount++;
				}
				showDialog(strings[111 + itemIndex], strings[105]);
				spawnActor(menuState);
				return;
			}
			case 8: {
				itemIndex = 0;
				// Covers achievements achievementBase through 33 inclusive.
				itemCount = 33 - achievementBase + 1;
				showDialog(strings[achievementBase + itemIndex], strings[112]);
				spawnActor(menuState);
				return;
			}
			case 9: {
				itemIndex = saveData[6];
				itemCount = 4;
				confirmed = true;
				drawItem();
				spawnActor(menuState);
				return;
			}
			case 10: {
				if (saveData[10] != 0) {
					exitRequested = true;
					return;
				}
				itemIndex = saveData[5];
				itemCount = 4;
				choiceMade = false;
				drawSelectedItem();
				// When saveData[3] is 1, the flag is cleared and saved before the menus 0, 12 and
				// 5 are pushed in that order.
				if (saveData[3] == 1) {
					saveData[3] = 0;
					saveOptions();
					hintLevel = 0;
					failCount = 0;
					menuDepth = -1;
					pushMenu(0);
					pushMenu(12);
					pushMenu(5);
					return;
				}
				// The strings[50] prompt is shown only once, because saveData[4] is set and saved
				// right away.
				if (saveData[4] == 0) {
					showDialog(strings[50], "");
					choiceMade = true;
					confirmed = false;
					saveData[4] = 1;
					saveOptions();
					return;
				}
				setDestination(1004, 180, 150);
				spawnActor(menuState);
				return;
			}
			case 11: {
				resetFlags();
				saveData[5] = (byte) itemIndex;
				itemOffset = getRowOffset(saveData[5]);
				itemCount = getRowLength(saveData[5]);
				// A stored index of -1 means there is nothing to resume, so the first free slot is
				// used.
				itemIndex = saveData[8] != -1 ? (int) saveData[8] : findFreeBit(saveData[5]);
				confirmed = true;
				if (resumeBlink) {
					blinkState = true;
					animTimer = 0;
					bonusTimer = 0;
				}
				buildLevelInfo();
				spawnActor(11);
				return;
			}
			default:
				break;
		}
	}

	private static void drawScreen(final int menuState) {
		final StringBuffer buffer = new StringBuffer();

		// These states draw their own content, so the shared dialog is skipped for them.
		if (dialogVisible && !choiceMade && menuState != 7 && menuState != 8 && menuState != 10 && menuState != 11
				&& menuState != 9) {
			drawDialog();
		}

		// Soft keys are reset every frame. A state that sets none passes -1.
		leftSoftKey = -1;
		rightSoftKey = -1;

		if (choiceMade) {
			leftSoftKey = 3;
			rightSoftKey = 4;
			drawDialog();
		} else {
			switch (menuState) {
				case 5: {
					leftSoftKey = 20;
					if (hintLevel == 0) {
						rightSoftKey = 4;
					}
					drawFrame(boxX, panelTop - (getFontHeight(0) * 7 >> 2), boxWidth, boxHeight + (getFontHeight(0) << 1), 37, 16777215);
					drawDialog();
					tickAnimation();
					graphics.setColor(3421493);
					drawText(0, strings[subtitleIcon], 176, panelTop - (3 * getFontHeight(0) >> 1), 17);
					buffer.append(" . . . . . . . . . . ");
					// Dots are appended until the line is at least as wide as the box.
					while (getTextWidth(0, buffer.toString()) < boxWidth) {
						buffer.append(". ");
					}
					graphics.setColor(3421493);
					drawText(0, buffer.toString(), 176, panelTop - getFontHeight(0), 17);
					break;
				}
				case 6:
				case 7: {
					rightSoftKey = 4;
					break;
				}
				case 8: {
					rightSoftKey = 4;
					break;
				}
				case 9: {
					rightSoftKey = 4;
					if (hasBit(itemIndex)) {
						drawTimer();
						leftSoftKey = 3;
					}
					break;
				}
				case 10: {
					drawFrame(0, 369 - getFontHeight(0), 352, getFontHeight(0), 37, 16777215);
					graphics.setColor(3421493);
					// scrolling ticker, drawn twice so it wraps around seamlessly
					drawText(0, pauseHint, tickerPos >> 8, 369 - getFontHeight(0), 20);
					// tickerPos carries 8 fractional bits, and 90112 is 352 << 8. The second copy
					// is drawn only while it starts on screen.
					if (tickerPos + tickerWidth - tickerOrigin < 90112) {
						drawText(0, pauseHint, tickerWidth + tickerPos - tickerOrigin >> 8, 369 - getFontHeight(0), 20);
					}
					// Moves 15800 * frameDelta / 1024 units of 1/256 pixel. For example,
					// frameDelta 16 gives 246, just under one pixel.
					if ((tickerPos -= 15800 * frameDelta >> 10) < -tickerWidth) {
						tickerPos = tickerWidth + tickerPos - tickerOrigin;
					}
					rightSoftKey = 4;
					// Advancing is offered only on the first item or when every bit of the
					// previous item is set.
					if (itemIndex == 0 || allBitsSet(itemIndex - 1)) {
						leftSoftKey = 3;
					}
					fadeOut = false;
					break;
				}
				case 11: {
					leftSoftKey = 3;
					rightSoftKey = 4;
					drawTimer();
					break;
				}
				default:
					break;
			}
		}
		drawSoftKeys(leftSoftKey, rightSoftKey);
	}
}
