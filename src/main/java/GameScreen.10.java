import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static short[][] frameTables;
	private static boolean started = false;
	private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int selectedIndex = -1;
	private static Graphics canvasGraphics = null;

	private static int clipHeight;
	private static int tickCount;
	private static int frameCounter;
	private static int lastKey;
	
	private static byte[] saveData;

	private static int[] configInts;
	private static String[] strings = new String[259];
	private static int menuCursor = 0;

	private static Graphics graphics;
	private static int stateTimer;
	private static int[] keyStates = new int[5];
	private static int[] layerOffsets = new int[8];
	private static int posX;
	private static int posY;
	private static int moveStep;
	// State entered by saveStart()
	private static int nextState;
	private static int scoreValue;
	private static int bonusValue;
	private static int lifeCount;
	private static boolean soundOn;
	private static int menuIndex;
	private static int menuCount;
	private static int menuTop;
	private static boolean vibrationOn;
	private static boolean musicLoaded;
	private static int spawnTimer;
	private static int spawnInterval;
	private static int levelTime;
	private static int levelLimit;
	private static int areaWidth;
	private static int areaHeight;
	private static int animFrame;
	private static short[] pathPoints = new short[80];
	private static int lineCount;
	private static int boardHeight;
	private static int softKeyRight;
	private static int softKeyCenter;
	private static int softKeyLeft;
	private static int pageIndex;
	private static int displayLevel;
	private static int[] markFlags;
	private static int endingStage;
	private static int defaultDialogWidth;
	private static String statusText;
	private static short[] targetDefs;
	private static short[] triggerTable;
	private static int hintLevel;
	private static int failCount;
	private static short defaultDir;
	private static int dialogShift;
	private static int[] targetSlots;
	private static short[] levelData;
	private static int displayValue;
	private static int spawnDelay;
	private static int lastTarget;
	private static int elapsedMs;
	private static int baseIndex;
	private static int difficulty;
	private static int challengeIndex;
	private static boolean isStageDone;
	private static int killCount;
	private static int shotCount;
	private static int hitCount;
	private static int selectedTarget;
	private static int combo;
	private static int animFrame2;
	private static int dragX;
	private static int dashX;
	private static int dashY;
	private static int camPxX;
	private static int camPxY;
	private static int offX;
	private static int offY;
	private static int animFrame3;
	private static int gestureFlags;
	private static int gestureTime;
	private static int idleFlag;
	private static int rapidTapCount;
	private static int idleTick;
	private static boolean idle;
	private static boolean dialogVisible;
	private static boolean hasTitle;
	private static boolean showFrame;
	private static boolean hideBox;
	private static boolean notifyOpen;
	private static int pendingFlags;
	private static String dialogTitle;
	private static int textX;
	private static int textY;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int textWidth;
	private static int textHeight;
	private static int currentState;
	private static int previousState;
	private static int pendingState;
	private static boolean firstClear;
	private static int achievementBase;

	private static void enterState(int state) {
		resetFlags();
		resetDialog();
		previousState = currentState;
		currentState = state;
		switch (state) {
		case 0:
			// Returning from state 5 keeps the current viewport and camera.
			if (previousState != 5) {
				setupViewport();
				resetCamera();
			}
			addFlag(8);
			break;
		
		case 1:
			if (previousState != 5) {
				setupViewport();
				resetCamera();
			}
			addFlag(16);
			break;
		
		case 7:
			displayLevel = saveData[5];
			if (saveData[7] == 1) {
				nextState = 9;
			} else {
				nextState = 11;
			}
			
			saveStart();
			break;
			
		case 3:
			if (saveData[7] == 0 || saveData[7] == 10) {
				if (hitCount == 0) {
					unlockAchievement(25);
				}
				
				defaultDir = 0;
				String str = "";
				String str2 = "";
				// The rating comes from the number of finds: 15 gives 3, 13-14 gives 2, and fewer
				// gives 1. setPackedLevel keeps only the highest rating reached.
				if (spawnDelay >= 15) {
					str = strings[179];
					str2 = "\u001916:";
					setPackedLevel(saveData[5], saveData[8], 3);
				} else if (spawnDelay >= 13) {
					str = strings[178];
					str2 = "\u001915:";
					setPackedLevel(saveData[5], saveData[8], 2);
				} else {
					str = strings[177];
					str2 = "\u001914:";
					setPackedLevel(saveData[5], saveData[8], 1);
				}
				
				showDialog(replacePlaceholder(replacePlaceholder(strings[171], str, 1), str2, 2), "");
				if (spawnDelay >= 15) {
					saveData[38]++;
					if (saveData[38] == 50) {
						unlockAchievement(31);
					}
					
					if (elapsedMs < 10000) {
						unlockAchievement(24);
					}
				}
				
				// Records the cleared bit saveData[8] for level saveData[5]. firstClear is true
				// only on the first clear.
				if (!testBit(saveData[5], saveData[8])) {
					saveData[saveData[5] + 12] = (byte) (saveData[saveData[5] + 12] | 1 << saveData[8]);
					saveOptions();
					firstClear = true;
				} else {
					firstClear = false;
				}
				
				if (allBitsSet(saveData[5])) {
					if (!hasBit(saveData[5])) {
						writeInt(28, readInt(28) | 1 << saveData[5]);
						saveOptions();
						addFlag(4);
						if ((saveData[152 + saveData[5]] + shotCount) == 0) {
							unlockAchievement(33);
						}
					}
					
					// After a full level clear: if saveData[11] is set (by state 6), go to 7. If
					// the next level is 4, go to the ending. If the next level is new, record it
					// in saveData[37] and advance.
					if (saveData[11] > 0) {
						pendingState = 7;
					} else if ((saveData[5] + 1) == 4) {
						unlockAchievement(29);
						pendingState = 6;
					} else if (saveData[37] < (saveData[5] + 1)) {
						saveData[37] = (byte) (saveData[5] + 1);
						saveOptions();
						pendingState = 11;
					} else {
						pendingState = 7;
					}
				} else {
					// Until the level is fully cleared, shotCount accumulates per level.
					// Achievement 33 requires this total to be zero.
					saveData[152 + saveData[5]] = (byte) (saveData[152 + saveData[5]] + shotCount);
					saveOptions();
					pendingState = 7;
				}
			} else if (saveData[7] == 1) {
				// Best time in seconds, stored as two bytes
				int time = (short) ((saveData[104 + (challengeIndex << 1) + 1] & 255) << 8
									| saveData[104 + (challengeIndex << 1)] & 255);
				short time2 = (short) (elapsedMs / 1000);
				String str = "";
				// Minutes and seconds are padded to two digits. For example, 75 s gives "01" and
				// "15".
				if ((time2 / 60) < 10) {
					str = replacePlaceholder(strings[173], "0" + (time2 / 60), 1);
				} else {
					str = replacePlaceholder(strings[173], "" + (time2 / 60), 1);
				}
				
				if ((time2 % 60) < 10) {
					str = replacePlaceholder(str, "0" + (time2 % 60), 2);
				} else {
					str = replacePlaceholder(str, "" + (time2 % 60), 2);
				}
				
				showDialog(str, "");
				// A stored time of zero or less means no record yet, so any time replaces it.
				if (time2 < time || time <= 0) {
					saveData[104 + (challengeIndex << 1)] = (byte) time2;
					saveData[104 + (challengeIndex << 1) + 1] = (byte) (time2 >> 8);
					saveOptions();
				}
				
				saveData[136 + challengeIndex] = (byte) (saveData[136 + challengeIndex] + 1);
				saveOptions();
				// Counts completions per challenge; the achievement unlocks on the fifth.
				if (saveData[136 + challengeIndex] > 4) {
					unlockAchievement(27);
				}
				
				if (time2 < 300) {
					unlockAchievement(32);
				}
				
				if (hitCount == 0) {
					unlockAchievement(25);
				}
				
				unlockAchievement(26);
				boolean isMarked = true;
				// Achievement 28 requires all four challenge slots to have a positive best time.
				for (int i = 0; i < 4 && isMarked == true; i++) {
					short best = (short) ((saveData[104 + (i << 1) + 1] & 255) << 8 | saveData[104 + (i << 1)] & 255);
					if (best <= 0) {
						isMarked = false;
					}
				}
				
				if (isMarked) {
					unlockAchievement(28);
				}
				
				pendingState = 7;
			}
			
			break;
			
		case 11:
			saveData[5] = (byte) (saveData[5] + 1);
			saveData[10] = 0;
			saveOptions();
			failCount = 0;
			displayLevel = saveData[5];
			hintLevel = saveData[5];
			pendingState = 7;
			nextState = 5;
			saveStart();
			break;
		
		case 4:
			displayLevel = saveData[5];
			showDialog(strings[172], "");
			break;
			
		case 6:
			endingStage = 3;
			showDialog(strings[175], "");
			saveData[11] = 1;
			saveOptions();
			break;
		
		// The notification overlays the current screen, so currentState is restored to the state
		// it interrupted.
		case 9:
			notifyOpen = true;
			currentState = previousState;
			String str = "";
			// Flag 0x4000000 (bit 26) uses a message built from strings[79] with strings[80 +
			// saveData[6]] filled in.
			if (getLowestFlag() == 67108864) {
				str = replacePlaceholder(strings[79], strings[80 + saveData[6]], 1);
			} else {
				str = strings[flagToIndex(getLowestFlag())];
			}
			
			showDialog(str, "");
			break;
		}
	}

	// Stores a 2-bit value per slot, keeping only the highest one reached
	private static void setPackedLevel(int index, int shift, int value) {
		// Reads a 16-bit little-endian word from saveData[index + 72] and saveData[index + 73] and
		// extracts the 2-bit field at bit shift * 2. For example, shift 2 gives bits 4-5.
		// defaultDir keeps the stored value even when the method returns early.
		defaultDir = (short) (((short) ((short) (saveData[index + 72] & 255 | saveData[index + 72 + 1] << 8))
							    >> (shift << 1))
							  & 3);
		
		if (defaultDir >= value) {
			return;
		}
		
		// Clears the 2-bit field with the mask 65535 ^ (3 << shift * 2). For example, shift 1
		// gives the mask 0xFFF3; the other fields in the word are kept.
		short currX, currY;
		currX = (short) ((currY = (short) ((short) (saveData[index + 72] & 255 | saveData[index + 72 + 1]
								 << 8)))
						& (65535 ^ 3 << (shift << 1)));

		currY = (short) (currX | value << (shift << 1));
		saveData[index + 72] = (byte) currY;
		saveData[index + 72 + 1] = (byte) (currY >> 8);
	}
	
	private static boolean hasFlag(int signature) {
		return (readInt(168) & signature) != 0 ? true : false;
	}
	
	private static void addFlag(int signature) {
		int foundFlags;
		
		// Flags are stored permanently in the int at 168 and queued in pendingFlags for
		// notification. Most flags are queued only the first time. The three listed flags are
		// queued again every time they are added.
		if (((foundFlags = readInt(168)) & signature) != 0 && !(signature == 0x4000000 || signature == 0x8000000 || signature == 0x10000000)) {
			return;
		}

		writeInt(168, foundFlags | signature);
		saveOptions();
		pendingFlags |= signature;
	}
	
	private static boolean isDialogClosed() {
		if (!dialogVisible) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Notifications are shown lowest bit first, and only bits 0-29 are scanned.
	 */
	private static int getLowestFlag() {
		for (int i = 0; i < 30; i++) {
			if ((pendingFlags & 1 << i) != 0) {
				return 1 << i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Bit i maps to strings[50 + i]. A value that is not a power of two within bits 0-29 gives 0.
	 */
	private static int flagToIndex(int val) {
		for (int i = 0; i < 30; i++) {
			if ((1 << i) == val) {
				return i + 50;
			}
		}
		
		return 0;
	}
	
	private static void handleKey(int keyCode) {
		int key = keyCode;
		if (notifyOpen) {
			if (isActionPressed(keyCode, 43)) {
				resumeGame();
			} else if (isActionPressed(keyCode, 262152)) {
				resetDialog();
				if ((pendingFlags & 64) != 0) {
					updateAction();
				}
				
				// Confirming a notification removes only the lowest pending flag. The next one
				// reopens the notification, and the result screen moves on once none are left.
				keyCode = getLowestFlag();
				pendingFlags &= ~keyCode;
				if (getLowestFlag() != 0) {
					enterState(9);
				} else {
					notifyOpen = false;
				}
				
				if (currentState == 3 && getLowestFlag() == 0) {
					enterState(pendingState);
				}
			}
			
			return;
		}
		
		switch (currentState) {
		case 0:
		case 1:
		case 10:
			if (isActionPressed(key, 131084)) {
				switch (currentState) {
				case 0:
				case 1:
				case 10:
					// Taps less than 2000 ticks apart count as rapid, and a target hit resets the
					// count. The fifth rapid tap sets idle, and taps are ignored while idle is
					// set.
					if (frameCounter - idleFlag < 2000) {
						rapidTapCount++;
						if (rapidTapCount > 4) {
							idle = true;
							idleTick = frameCounter;
							animFrame3 = 53;
						}
					}

					if (!idle) {
						int targetX;
						// camPxX and camPxY are shifted right by 8, dropping the low byte, before
						// the offset is subtracted. levelData holds 9-short records: [1] and [2]
						// are position, [7] and [8] are size, [3] is the mark bit, [4] is the
						// type, and [5] is the id. The scan runs backwards, so a later record wins
						// where records overlap, and points on an edge miss.
						int xMarker = (camPxX >> 8) - offX;
						int yMarker = (camPxY >> 8) - offY;
						keyCode = (-1);
						targetX = xMarker;
						
						for (int i = levelData.length - 9; i >= 0; i -= 9) {
							if (isMarked(i) && targetX > levelData[i + 1]
					               && targetX < levelData[i + 1] + levelData[i + 7]
					               && yMarker > levelData[i + 2]
                                   && yMarker < levelData[i + 2] + levelData[i + 8]) {
								keyCode = i;
								break;
							}
						}
						
						targetHit:
						if (keyCode != (-1)) {
							rapidTapCount = 0;
							if (levelData[keyCode + 4] == 12 && !hasFlag(128)) {
								addFlag(128);
							} else if (levelData[keyCode + 4] == 3 && !hasFlag(256)) {
								addFlag(256);
							} else if (levelData[keyCode + 4] == 13) {
								// Type 13 completes selectedTarget rather than the tapped record.
								// It also adds bit saveData[6] to the 16-bit mask in
								// saveData[172..173] and skips the normal find handling.
								markDone(selectedTarget);
								addFlag(67108864);
								
								int foundVal;
								foundVal = 1 << saveData[6];
								saveData[172] |= (byte) foundVal;
								saveData[173] |= (byte) (foundVal >> 8);
								saveData[174] = (byte) (saveData[5] + 1);
								saveOptions();
								combo = 0;
								selectedTarget = (-1);
								break targetHit;
							}
							
							markDone(keyCode);
							if (levelData[keyCode + 4] == 5) {
								saveData[39]++;
								markBit(levelData[keyCode + 3]);
							} else if (levelData[keyCode + 4] == 3) {
								markBit(levelData[keyCode + 3]);
								triggerReward(2);
							} else if (levelData[keyCode + 4] == 12) {
								markBit(levelData[keyCode + 3]);
								triggerReward(1);
								layoutSprites();
							} else {
								for (int j = 0; j <= targetSlots.length - 7; j += 7) {
					                 if (targetSlots[j] != (-1)) {
					                	 if (targetSlots[j + 3] == 0 && targetSlots[j] == (baseIndex + findSpriteType(keyCode / 9))
										|| targetSlots[j + 3] == 9 && targetSlots[j + 4] == levelData[keyCode + 5]
										&& levelData[keyCode + 4] == 9) {
											// Remove the target and shift the positions of the items after it back.
											targetSlots[j] = (-1);
											targetSlots[j + 5] = (-1);
											targetSlots[j + 6] = (-1);
											for (int i = 0; i <= targetSlots.length - 7; i += 7) {
												if (i == j ) {
													continue;
											    }
												
												if (targetSlots[i + 2] > targetSlots[j + 2]) {
													targetSlots[i + 2] -= 4096 * 3 + targetSlots[j + 1];
												}
											}

											break;
										}
					                 }
								}

								// keyCode is reused here as a flag: it is 1 only when no slot has
								// [5] set.
								keyCode = 1;
								for (int i = 0; i < targetSlots.length; 
										 i += 7) {
									if (targetSlots[i + 5] != (-1)) {
										keyCode = 0;
									}
								}
							
								if (keyCode != 0) {
									triggerReward(0);
								}

								if (saveData[7] == 0 || saveData[7] == 10) {
									// Achievement 23 needs the first find to come after 294999 ms.
									if (elapsedMs > 294999 && spawnDelay == 0) {
										unlockAchievement(23);
									}
									
									spawnDelay++;
									if (spawnDelay == 15) {
										isStageDone = true;
									}
									
									if (spawnDelay >= 15) {
										difficulty = 29;
									} else if (spawnDelay >= 13) {
										difficulty = 28;
										if (!hasFlag(1024)) {
											addFlag(1024);
										}
									} else if (spawnDelay >= 10) {
										difficulty = 27;
										if (!hasFlag(512)) {
											addFlag(512);
										}
									}
									
									// A target is assigned only while three are still needed. At
									// 12 finds one more is assigned; from 13 finds on, none are.
									if ((spawnDelay + 3) <= 15) {
										assignTarget();
									}
									
									layoutSprites();
								} else if (saveData[7] == 1) {
									spawnDelay++;
									if (spawnDelay == displayValue) {
										isStageDone = true;
									} else if ((spawnDelay + 3) <= displayValue) {
										assignTarget();
									}
									layoutSprites();
								}

								killCount++;
								if (killCount == 3) {
									// Achievement 30 needs the third find to come with less than
									// 10 s left of 300 s.
									if ((299999 - elapsedMs) < 10000) {
										unlockAchievement(30);
									}
								}

								if (lastTarget != (-1)) {
									saveData[39]--;
									saveOptions();
								}

								lastTarget = (-1);
							}
						} else if (!isStageDone) {
							hitCount++;
						}

						idleFlag = frameCounter;
					}
					break;
				}
				
				resetFlags();
			}
			
			if (isActionPressed(key, 131076)) {
				animFrame2 = 0;
				dashX = 0;
				// Each axis holds one direction: 1 and 2 are horizontal, 4 and 8 are vertical.
				// Setting one direction clears both bits of its axis and leaves the other axis.
				if ((gestureFlags & 1) != 0) {
					gestureFlags &= 254;
				}
				if ((gestureFlags & 2) != 0) {
					gestureFlags &= 253;
				}
				gestureFlags |= 1;
				gestureTime = frameCounter;
				applyMotion(gestureFlags);
			} else if (isActionPressed(key, 131078)) {
				animFrame2 = 0;
				dashX = 0;
				if ((gestureFlags & 1) != 0) {
					gestureFlags &= 254;
				}
				if ((gestureFlags & 2) != 0) {
					gestureFlags &= 253;
				}
				gestureFlags |= 2;
				gestureTime = frameCounter;
				applyMotion(gestureFlags);
			}
			
			if (isActionPressed(key, 131072)) {
				dragX = 0;
				dashY = 0;
				if ((gestureFlags & 4) != 0) {
					gestureFlags &= 251;
				}
				if ((gestureFlags & 8) != 0) {
					gestureFlags &= 247;
				}
				gestureFlags |= 4;
				gestureTime = frameCounter;
				applyMotion(gestureFlags);
			} else if (isActionPressed(key, 131074)) {
				dragX = 0;
				dashY = 0;
				if ((gestureFlags & 4) != 0) {
					gestureFlags &= 251;
				}
				if ((gestureFlags & 8) != 0) {
					gestureFlags &= 247;
				}
				gestureFlags |= 8;
				gestureTime = frameCounter;
				applyMotion(gestureFlags);
			}
			
			// Clears the gesture when no direction key was handled in this call.
			if (gestureFlags > 0 && gestureTime != frameCounter) {
				gestureFlags = 0;
			}
			
			if (isActionPressed(key, 44)) {
				updateAction();
			}
			break;
		
		case 3:
			if (isActionPressed(key, 262152) && getLowestFlag() == 0) {
				enterState(pendingState);
			}
			break;
		
		case 4:
			if (isActionPressed(key, 262152)) {
				resetCamera();
				resetBoard();
				enterState(saveData[7]);
			}
			
			// Returns so the shared resume check below does not also fire.
			if (isActionPressed(key, 43)) {
				reset();
				clearCounters();
				nextState = 11;
				saveStart();
				return;
			}
			break;
		
		case 5:
			if (isActionPressed(key, 262152)) {
				reset();
				clearCounters();
				enterState(previousState);
			}
			break;
		
		case 6:
			if (isActionPressed(key, 262152)) {
				saveStart();
			}
			break;
		}
		
		if (isActionPressed(key, 43)) {
			resumeGame();
		} else if (dialogVisible && isActionPressed(key, 262152)) {
			resetDialog();
		}
	}

	private static void layoutDialog(int width, int height) {
		// The height is capped to the space between the menu and 47 px above 369. A height of 0
		// also takes the cap. The box is centred in a width of 352.
		int maxHeight = 369 - getMenuY() - 47;
		boxWidth = defaultDialogWidth;
		boxX = (352 - boxWidth) >> 1;
		boxHeight = height <= maxHeight && height != 0 ? height : maxHeight;
		boxY = getMenuY();
		textX = boxX;
		textY = boxY;
		textWidth = boxWidth;
		textHeight = boxHeight;
	}
	
	private static void showDialogTimed(String message, String text, boolean conf, int width, int hOff) {
		dialogTitle = text;
		dialogVisible = true;
		hasTitle = false;
		hideBox = conf;
		if (getTextWidth(0, dialogTitle) != 0) {
			hasTitle = true;
			textHeight -= getFontHeight(0);
			textY += getFontHeight(0);
		}
		
		drawWrappedText(0, message, textX, textY, textWidth, textHeight, hOff, hOff, width, true);
		setMarkIndex(-1, true);
	}
	
	private static void showDialog(String msg, String title) {
		textWidth = defaultDialogWidth;
		textX = (352 - textWidth) >> 1;
		textY = getMenuY();
		textHeight = 369 - getMenuY() - 47;
		dialogTitle = title;
		dialogVisible = true;
		hasTitle = false;
		hideBox = false;
		// The title takes one font line from the text area. The box widens to the title when the
		// title is wider than the text.
		if (getTextWidth(0, dialogTitle) != 0) {
			textHeight -= getFontHeight(0);
			hasTitle = true;
			textY += getFontHeight(0);
			if (getTextWidth(0, dialogTitle) > textWidth) {
				textWidth = getTextWidth(0, dialogTitle);
				textX = (352 - textWidth) >> 1;
			}
		}
		
		drawWrappedText(0, msg, textX, textY, textWidth, textHeight, 0, 0, 8, true);
		int height;
		// The box height is boardHeight after wrapping, plus one font line when there is a title.
		textHeight = height = boardHeight;
		if (getTextWidth(0, dialogTitle) != 0) {
			height += getFontHeight(0);
		}
		
		boxY = getMenuY();
		boxWidth = textWidth;
		boxX = textX;
		boxHeight = height;
		setMarkIndex(-1, true);
	}
	
	private static void resetDialog() {
		dialogVisible = false;
		hasTitle = false;
		showFrame = false;
		hideBox = false;
		setMarkIndex(0, true);
		resetFlags();
	}
	
	private static void drawDialogBox() {
		graphics.setColor(0x6994a9);
		// The frame extends 22 px sideways and 26 px vertically beyond the box.
		graphics.fillRect(boxX - 22, boxY - 26, boxWidth + 44, boxHeight + 52);
		graphics.setColor(0x483467);
		graphics.drawRect(boxX - 22, boxY - 26, boxWidth + 44, boxHeight + 52);
	}
	
	private static void drawDialog() {
		if (!hideBox) {
			drawDialogBox();
			graphics.setColor(0xf6f7bd);
			graphics.setColor(0xf6f7bd);
			if (hasTitle) {
				drawText(0, dialogTitle, ((textWidth >> 1) + textX) + dialogShift, textY - getFontHeight(0) - (getFontHeight(0) >> 2), 1 << 4 | 1);
			}
			
			graphics.setColor(0xe8f3f9);
			if (showFrame) {
				drawFrame(textX + (getFontHeight(0) >> 3) + dialogShift,
						textY + (getFontHeight(0) >> 2)
								- ((getFontHeight(0) >> 2) >= 10 ? 10 : 0),
						textWidth - (getFontHeight(0) >> 2), textHeight
								- (getFontHeight(0) >> 1)
								+ (((getFontHeight(0) >> 2) >= 10 ? 10 : 0) << 1), 18, 0x372a42);
			}
		}
		
		graphics.setColor(0xe8f3f9);
		drawCommands(softKeyLeft, softKeyRight, softKeyCenter, animFrame >> 10);
		drawArrows(pageIndex > 0 || animFrame > 0, pageIndex < lineCount - 1);
	}
	
	private static void drawGrid() {
		for (int i = 0; i < 416; i += 200) {
			for (int x = 0, j = 0; x < 352; x += 200, j++) {
				drawSprite(30, x, i, 20, j % 2 == 0 ? 0 : 4);
			}
		}
	}
	
	// Approximate length of (dx, dy) without a square root
	private static int approxDistance(int dx, int dy) {
		// Each side becomes |d| * 64 after the shift pair, and the final >> 16 divides by 1024. So
		// the result is about 0.43 * min + 0.98 * max. For example, (3, 4): min 192, max 256,
		// 84672 + 257792 - 10240 = 332224, >> 16 = 5. A |d| of 32768 or more overflows the first
		// shift.
		dx <<= 16;
		dy <<= 16;
		dx = dx < 0 ? -dx : dx;
		dy = dy < 0 ? -dy : dy;
		dx = dx >> 10;
		dy = dy >> 10;
		int min = dx < dy ? dx : dy;
		int max = dx < dy ? dy : dx;
		
		dx = (441 * min) + (1007 * max);
		// The correction applies only when the sides are within a factor of 16 of each other,
		// where the linear estimate runs high.
		if (max < (min << 4)) {
			dx -= max * 40;
		}
		
		return dx >> 16;
	}

	private static void unlockAchievement(int id) {
		if (isAchievementUnlocked(id)) {
			return;
		}
		
		int foundId = id - achievementBase;
		// The achievement bit is id - achievementBase in the int at 32, which is cut to 24 bits.
		// The matching notification is flag bit 11 + that offset.
		writeInt(32, (readInt(32) | 1 << foundId) & 16777215);
		addFlag(2048 << foundId);
	}

	private static boolean isAchievementUnlocked(int id) {
		if ((readInt(32) & 1 << (id - achievementBase)) != 0) {
			return true;
		}
		
		return false;
	}
	
	private static int lookupTrigger(int markX, int markY, int index) {
		// triggerTable holds rows of 4 shorts keyed by the first two. index selects the column
		// returned, and -1 means no row matched.
		for (int i = 0; i < triggerTable.length; i += 4) {
			if (triggerTable[i] == markX && triggerTable[i + 1] == markY) {
				return triggerTable[i + index];
			}
		}
		
		return -1;
	}
}
