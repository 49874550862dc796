import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static short[][] resourceTables;
   private static boolean loaded = false;
   private static short[][] resourceCache = new short[167][];
   private static Font smallBoldFont = Font.getFont(64, 1, 8);
   private static Font mediumBoldFont = Font.getFont(64, 1, 0);
   private static Font largeBoldFont = Font.getFont(64, 1, 16);
   private static Font smallPlainFont = Font.getFont(0, 0, 8);
   private static int screenWidth;
   private static int pressedKey = -1;
   private static Graphics graphics = null;
   private static int screenHeight;
   private static int keyState;
   private static int keyRepeat;
   private static int tick;
   private static int lastTime;
   private static int currentTime;
   private static int frameStart;
   private static int frameDelta;
   private static int frameTime;
   private static boolean soundOn;
   private static int volume;
   private static int gameState;
   private static byte[] saveData;
   private static int[] resourceOffsets;
   private static boolean vibrationOn;
   private static boolean paused;
   private static boolean running;
   private static int loadStep;
   private static String[] texts = new String[259];
   private static boolean[] keysDown = new boolean[20];
   private static int menuIndex = 0;
   private static boolean menuOpen;
   private static boolean dialogOpen;
   private static int dialogTimer;
   private static boolean redrawAll;
   private static boolean redrawHud;
   private static int cameraX;
   private static int cameraY;
   private static int touchX;
   private static int touchY;
   private static int dragX;
   private static int dragY;
   private static boolean _movingFlag;
   private static int scrollX;
   private static int scrollY;
   private static int scrollSpeed;
   private static int targetX;
   private static int targetY;
   private static int boundsLeft;
   private static int boundsRight;
   private static int boundsTop;
   private static int boundsBottom;
   private static int actorCount;
   private static Actor[] actors;
   private static int[] keyIndex;
   private static short[] lineBuffer = new short[80];
   private static int selectedValue;
   private static int defaultListSize;
   private static int[] scores;
   private static int bonusScore;
   private static short[] levelLayout;
   private static int listScroll;
   private static int listCursor;
   private static int listSize;
   private static int panelKind;
   private static int[] targetSlots;
   private static short[] levelItems;
   private static int totalTargets;
   private static int targetsLeft;
   private static int hintCount;
   private static int selectedSlot;
   private static byte hintSector;
   private static int clock;
   private static int clockStep;
   private static int itemNameBase;
   private static int hudMode;
   private static int levelIndex;
   private static boolean overtime;
   private static int overtimeElapsed;
   private static int collectedMask;
   private static boolean levelReady;
   private static int mistakeCount;
   private static int listOpenCount;
   private static int hitCount;
   private static short[] itemTemplates;
   private static int bonusTimer;
   private static int bonusItem;
   private static int bonusBlink;
   private static boolean bonusVisible;
   private static int viewWidth;
   private static int viewHeight;
   private static int viewLeft;
   private static int viewTop;
   private static int mapWidth;
   private static int mapHeight;
   private static int textAreaHeight;
   private static int screenState;
   private static int previousScreenState;

   /**
    * Builds a list panel and adds it as the newest actor. Kinds 7 to 11 and 32 pick a panel kind;
    * any other kind keeps panel kind 0. Kind 32 sizes the list to the number of filled target
    * slots.
    */
   private static void spawnActor(int kind) {
      clearSelection();
      panelKind = 0;
      int panelHeight = textAreaHeight + 52 + 52;
      listSize = defaultListSize;
      if (kind == 7) {
         panelKind = 0;
      } else if (kind == 8) {
         panelKind = 1;
      }

      if (kind == 10) {
         panelKind = 2;
      } else if (kind == 11) {
         panelKind = 3;
      } else if (kind == 9) {
         panelKind = 4;
      } else if (kind == 32) {
         panelKind = 5;
         listSize = countTargets();
      }

      resetPanels();
      _movingFlag = true;
      boolean hidden = false;
      Actor panel = new Actor();
      panel.type = 1;
      panel.kind = panelKind;
      panel.x = 0;
      panel.y = 0;
      panel.width = 704;
      panel.height = panelHeight;
      panel.label = "";
      panel.layer = 1;
      panel.flags = 5;
      panel.solid = !hidden;
      panel.hidden = hidden;
      panel.values = new int[14];
      panel.values[0] = listSize;
      panel.values[1] = 1;
      panel.values[2] = 0;
      panel.values[5] = 0;
      panel.values[8] = 0;
      panel.values[3] = 500;
      panel.values[4] = 0;
      panel.values[6] = hidden ? 1 : 0;
      panel.values[7] = 1024;
      panel.values[10] = 1024;
      panel.values[9] = 512;
      panel.values[12] = 0;
      panel.values[11] = 1;
      panel.values[13] = 512;
      boolean compact = false;
      panel.anchorX = panel.x;
      panel.anchorY = panel.y;
      panel.mask = 20;

      // Shift the position from the anchor according to the alignment mask
      int mask = panel.mask;
      int flags = panel.flags;
      // With flags 5 and mask 20, both alignments stay 0 and the panel stays at its anchor (0, 0).
      // An alignment of 1 would move the 704-wide panel left by 352, and 2 by the full 704.
      int alignX = 0;
      int alignY = 0;
      if ((flags & 16) == 0) {
         if ((mask & 8) != 0) {
            alignX = 2;
         }

         if ((mask & 1) != 0) {
            alignX = 1;
         }

         if ((flags & 8) != 0) {
            alignX = -alignX;
         }
      } else {
         if ((mask & 4) != 0) {
            alignX = 1;
         }

         if ((mask & 8) != 0) {
            alignX = -1;
         }
      }

      if ((flags & 32) == 0) {
         if ((mask & 32) != 0) {
            alignY = 2;
         }

         if ((mask & 2) != 0) {
            alignY = 1;
         }

         if ((flags & 2) != 0) {
            alignY = -alignY;
         }
      } else {
         if ((mask & 16) != 0) {
            alignY = 1;
         }

         if ((mask & 32) != 0) {
            alignY = -1;
         }
      }

      panel.x = panel.anchorX - (alignX * panel.width >> 1);
      panel.y = panel.anchorY - (alignY * panel.height >> 1);
      actors[actorCount] = new Actor();
      actors[actorCount].history = new int[12];

      for (int n = 0; n < 12; ++n) {
         actors[actorCount].history[n] = Integer.MIN_VALUE;
      }

      Actor copy = actors[actorCount];
      copy.type = panel.type;
      copy.kind = panel.kind;
      copy.index = panel.index;
      copy.flags = panel.flags;
      copy.mask = panel.mask;
      copy.x = panel.x;
      copy.y = panel.y;
      copy.width = panel.width;
      copy.height = panel.height;
      copy.label = panel.label;
      copy.layer = panel.layer;
      copy.solid = panel.solid;
      copy.hidden = panel.hidden;
      if (panel.values == null) {
         copy.values = null;
      } else {
         copy.values = new int[panel.values.length];

         for (int n = 0; n < panel.values.length; ++n) {
            copy.values[n] = panel.values[n];
         }
      }

      actors[actorCount].index = actorCount;
      actors[actorCount].target = -1;
      actors[actorCount].active = true;
      actors[actorCount].alive = true;
      actors[actorCount].visible = true;
      actors[actorCount].state = 0;
      actors[actorCount].collidable = false;

      // The new actor goes to the front of the order
      for (int n = actorCount - 1; n >= 0; --n) {
         // keyIndex must hold at least actorCount + 1 entries.
         keyIndex[n + 1] = keyIndex[n];
      }

      keyIndex[0] = actorCount;
      actors[actorCount].compactLayout = compact;
      if (!compact) {
         int left = getEntryX(actorCount);
         int top = getEntryY(actorCount);
         int right = left + panel.width;
         int bottom = top + panel.height;
         // The bounds only grow here, so they enclose every non-compact actor added.
         if (left < boundsLeft) {
            boundsLeft = left;
         }

         if (top < boundsTop) {
            boundsTop = top;
         }

         if (right > boundsRight) {
            boundsRight = right;
         }

         if (bottom > boundsBottom) {
            boundsBottom = bottom;
         }
      }

      // actorCount is bumped before setActorAnimation so the new actor is counted; it is then
      // addressed as actorCount - 1.
      actorCount++;
      setActorAnimation(actorCount - 1, 6, false);
      setEntryPosition(0);
      // The copy owns its own values array, so the template's array is dropped.
      panel.values = null;
      openPanel(panelKind);
      int entry = findEntryIndex(panelKind);
      // Only the last lookup checks for -1. The first two rely on openPanel having made an entry
      // for panelKind.
      actors[entry].values[3] = 800;
      int value = selectedValue;
      int scrolled = findEntryIndex(panelKind);
      scrollEntryTo(scrolled, value);
      // values[4] is moved back by values[3], which is 800 here.
      actors[scrolled].values[4] -= actors[scrolled].values[3];
      setActorAnimation(scrolled, 11, false);
      int current = findEntryIndex(panelKind);
      if (current != -1) {
         actors[current].values[11] = 1;
      }
   }

   private static void resetSelection() {
      resetPanels();
      clearSelection();
   }

   private static void clearSelection() {
      listScroll = 0;
      listCursor = 0;
      listSize = 0;
   }

   private static void loadLevel() {
      levelReady = false;
      // levelIndex comes straight from save byte 6 and selects both the level resource and its
      // save bytes.
      levelIndex = saveData[6];
      loadResource(4);
      prepareResource(4);
      itemTemplates = readShorts(resourceOffsets[22], resourceOffsets[23], resourceOffsets[24], (short[]) null);
      loadResource(5 + levelIndex);
      itemNameBase = 181;
      // Each level resource has three offsets starting at 13 + (4 + levelIndex) * 3; level 0 uses
      // resourceOffsets[25], [26] and [27].
      levelItems = readShorts(resourceOffsets[13 + (4 + levelIndex) * 3], resourceOffsets[13 + ((4 + levelIndex) * 3 + 1)], resourceOffsets[13 + ((4 + levelIndex) * 3 + 2)], (short[]) null);
      // Record 0 holds the map size at +7 and +8. It is forced to type 1 so resetLevel never puts
      // it in play, and the template loop starts at record 1.
      levelItems[4] = 1;
      levelItems[5] = itemTemplates[5];

      // Each item is a record of 9 shorts; copy type and group from its template
      for (int item = 9; item <= levelItems.length - 9; item += 9) {
         int template;
         // A negative template index leaves the record's own type and group unchanged.
         if ((template = templateIndex(levelItems[item]) * 9) >= 0) {
            levelItems[item + 4] = itemTemplates[template + 4];
            levelItems[item + 5] = itemTemplates[template + 5];
         }
      }

      // The 21 ints form three target slots of 7 fields each. Field 0 is a text index, or -1 when
      // the slot is empty. Fields 3 and 4 hold type and group, and field 6 the record number.
      targetSlots = new int[21];
   }

   private static void setupViewport() {
      // Sizes come from record 0. A level narrower than 352 or shorter than 355 is centered; a
      // width of 300 gives viewLeft 26, and a height of 300 gives viewTop 58.
      mapWidth = levelItems[7];
      // Otherwise 10 is taken off the scrollable height.
      mapHeight = levelItems[8] - 10;
      viewLeft = 0;
      viewTop = 31;
      viewWidth = 352;
      viewHeight = 386 - viewTop;
      if (355 > levelItems[8]) {
         viewTop = 31 + (355 - levelItems[8] >> 1);
         viewHeight = levelItems[8];
         mapHeight = levelItems[8];
      }

      if (352 > levelItems[7]) {
         viewLeft = 352 - levelItems[7] >> 1;
         viewWidth = levelItems[7];
         mapWidth = levelItems[7];
      }

      resetLevel();
   }

   /**
    * Rebuilds the level's runtime state from levelItems. Each 9-short record holds its type at +4,
    * its group at +5 and state flags at +6 (1 removed, 2 active, 4 in play). Types 1, 2 and 8 get
    * no flags and stay out of play.
    */
   private static void resetLevel() {
      bonusTimer = 0;
      bonusItem = -1;
      bonusBlink = 0;
      bonusVisible = true;
      targetsLeft = 0;
      hintCount = 0;
      overtime = false;
      hudMode = 26;
      selectedSlot = -1;
      overtimeElapsed = 0;
      bonusScore = 0;
      mistakeCount = 0;
      listOpenCount = 0;
      hitCount = 0;
      // Collected flags are a 16-bit little-endian value, two save bytes per level; level 2 reads
      // bytes 44 and 45.
      collectedMask = saveData[40 + (levelIndex << 1)] & 0xFF | (saveData[41 + (levelIndex << 1)] & 0xFF) << 8;
      // Mode 1 counts up from zero. Any other mode counts down from 299999, and updateTimer clamps
      // the clock at zero.
      if (saveData[7] == 1) {
         clock = 0;
         clockStep = 1;
      } else {
         clock = 299999;
         clockStep = -1;
      }

      for (int slot = 0; slot < targetSlots.length; ++slot) {
         targetSlots[slot] = -1;
      }

      int nextCollectible = 0;

      for (int item = 0; item < levelItems.length; item += 9) {
         levelItems[item + 6] = 0;
         if (levelItems[item + 4] != 1 && levelItems[item + 4] != 2 && levelItems[item + 4] != 8) {
            levelItems[item + 6] |= 4;
            if (levelItems[item + 4] == 5) {
               // Types 5, 3 and 12 take collectible numbers in record order, so reordering records
               // changes which save bit each one maps to. markCollected stores only 16 bits.
               levelItems[item + 3] = (short) nextCollectible;
               if (!isCollected(nextCollectible)) {
                  activateItem(item);
               } else {
                  removeItem(item);
               }

               nextCollectible++;
            } else if (levelItems[item + 4] == 3) {
               levelItems[item + 3] = (short) nextCollectible;
               if (!isCollected(nextCollectible)) {
                  activateItem(item);
               } else {
                  removeItem(item);
               }

               nextCollectible++;
            } else if (levelItems[item + 4] == 12) {
               levelItems[item + 3] = (short) nextCollectible;
               if (!isCollected(nextCollectible)) {
                  activateItem(item);
               } else {
                  removeItem(item);
               }

               nextCollectible++;
            } else if (levelItems[item + 4] == 13 && bonusTimer == 0) {
               if (saveData[174] < saveData[5] + 1) {
                  if ((1 << saveData[6] & (saveData[172] | saveData[173] << 8)) == 0) {
                     bonusItem = item;
                     bonusTimer = 74999 + adjustDuration(nextRandom() % 150000);
                  } else {
                     removeItem(item);
                  }
               } else {
                  removeItem(item);
               }
            } else if (levelItems[item + 4] == 0 || levelItems[item + 4] == 9) {
               targetsLeft++;
            }
         }
      }

      totalTargets = targetsLeft;

      for (int n = 0; n < 3; ++n) {
         spawnTarget();
      }

      layoutSprites();
      setMode(0);
      levelReady = true;
   }

   private static boolean isCollected(int collectible) {
      if ((collectedMask & 1 << collectible) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static void markCollected(int collectible) {
      collectedMask |= 1 << collectible;
      saveData[40 + (levelIndex << 1)] = (byte) collectedMask;
      saveData[41 + (levelIndex << 1)] = (byte) (collectedMask >> 8);
      saveOptions();
   }

   /**
    * Setting the flags to exactly 1 also drops the active and in-play bits. For type 9, if other
    * targets can still be activated, the rest of the group loses its active flag so it can be
    * picked again.
    */
   private static void removeItem(int item) {
      if (levelItems[item + 4] == 9) {
         short group = levelItems[item + 5];
         if (!noActivatableTargets()) {
            for (int other = 0; other < levelItems.length; other += 9) {
               if (levelItems[other + 4] == 9 && group == levelItems[other + 5] && levelItems[other + 6] != 1) {
                  levelItems[other + 6] &= ~2;
               }
            }
         }
      }

      levelItems[item + 6] = 1;
   }

   /**
    * Activates only an item that is in play, not removed and not yet active. Returns false
    * otherwise, which makes spawnTarget pick again.
    */
   private static boolean activateItem(int item) {
      if (levelItems[item + 6] != 1 && (levelItems[item + 6] & 4) != 0 && (levelItems[item + 6] & 2) == 0 && (levelItems[item + 4] == 0
            || levelItems[item + 4] == 9 || levelItems[item + 4] == 5 || levelItems[item + 4] == 3 || levelItems[item + 4] == 12 || levelItems[item + 4] == 13)) {
         levelItems[item + 6] |= 2;
         // Items of type 9 are activated together with their whole group
         if (levelItems[item + 4] == 9) {
            short group = levelItems[item + 5];
            for (int other = 0; other < levelItems.length; other += 9) {
               if (levelItems[other + 4] == 9 && group == levelItems[other + 5] && levelItems[other + 6] != 1) {
                  levelItems[other + 6] |= 2;
               }
            }
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * True while the item's active flag (2) is set.
    */
   private static boolean isNotDone(int item) {
      if ((levelItems[item + 6] & 2) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isNotRemoved(int item) {
      if (levelItems[item + 6] != 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True when no type 0 or 9 item can be activated; spawnTarget then falls back to an unshown
    * group item.
    */
   private static boolean noActivatableTargets() {
      int count = 0;
      int itemCount = levelItems.length / 9;

      for (int n = 0; n < itemCount; ++n) {
         if (levelItems[n * 9 + 4] == 0 || levelItems[n * 9 + 4] == 9) {
            int item = n * 9;
            if ((levelItems[item + 6] & 1) == 0 && (levelItems[item + 6] & 4) != 0 && (levelItems[item + 6] & 2) == 0 && (levelItems[item + 4] == 0
                  || levelItems[item + 4] == 9 || levelItems[item + 4] == 5 || levelItems[item + 4] == 3 || levelItems[item + 4] == 12
                  || levelItems[item + 4] == 13)) {
               ++count;
            }
         }
      }

      if (count == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Takes one target off targetsLeft and shows it. addSprite receives the record number, while
    * activateItem takes its offset (number * 9).
    */
   private static void spawnTarget() {
      if (targetsLeft == 0) {
         return;
      }

      int itemCount = levelItems.length / 9;
      int item = nextRandom() % itemCount;
      if (noActivatableTargets()) {
         // Fallback: the first type-9 item that is not removed and not already in a slot is shown
         // without being activated.
         for (int n = 0; n < itemCount; ++n) {
            if (levelItems[n * 9 + 4] == 9 && isNotRemoved(n * 9)) {
               boolean shown = false;

               for (int slot = 0; slot <= targetSlots.length - 7; slot += 7) {
                  if (targetSlots[slot] != -1 && targetSlots[slot + 6] == n) {
                     shown = true;
                  }
               }

               if (!shown) {
                  --targetsLeft;
                  addSprite(n);
                  return;
               }
            }
         }
      }

      // Pick random items until one can be activated
      while (true) {
         int offset = item * 9;
         boolean candidate = levelItems[offset + 4] == 0;
         if (levelItems[offset + 4] == 9) {
            short group = levelItems[offset + 5];
            candidate = true;
            // While more than three targets remain, a group already in a slot is skipped, so two
            // of its members are not shown together.
            if (targetsLeft > 3) {
               for (int slot = 0; slot <= targetSlots.length - 7; slot += 7) {
                  if (targetSlots[slot] != -1 && targetSlots[slot + 3] == 9 && targetSlots[slot + 4] == group) {
                     candidate = false;
                     break;
                  }
               }
            }
         }

         if (candidate && activateItem(offset)) {
            --targetsLeft;
            addSprite(item);
            return;
         }

         item = nextRandom() % itemCount;
      }
   }

   private static void openTargetList() {
      if (!levelReady) {
         return;
      }

      // Feature 64 must be ready first; this call only prepares it, and the list opens on a later
      // attempt.
      if (!isFeatureReady(64)) {
         prepareFeature(64);
         return;
      }

      // No list is shown after more than 15 hints, or when save byte 39 is zero.
      if (hintCount <= 15 && saveData[39] != 0) {
         if (selectedSlot == -1) {
            selectedSlot = nextTargetSlot(selectedSlot);
         }

         showTargetHint();
         previousScreenState = screenState;
         screenState = 5;
         spawnActor(32);
         listOpenCount++;
      }
   }

   private static void showTargetHint() {
      if (selectedSlot == -1) {
         return;
      }

      layoutDialog(20, 0);
      showDialogTimed(formatText(texts[174], texts[targetSlots[selectedSlot]], 1), "", false, 0, 0);
      int item = findItem(targetSlots[selectedSlot] - itemNameBase);
      // A group item is located through findGroupItem for its group.
      if (levelItems[item + 4] == 9) {
         item = findGroupItem(levelItems[item + 5]);
      }

      int centerX = levelItems[item + 1] + (levelItems[item + 7] >> 1);
      int centerY = levelItems[item + 2] + (levelItems[item + 8] >> 1);
      // Sector of a 3x3 grid over the map, numbered from 1
      hintSector = 1;
      // On a 300 by 240 map, a center at (250, 100) gives column 2 and row 1, so the sector is 1 +
      // 2 + 3 = 6.
      hintSector = (byte) (1 + (byte) (centerX * 3 / mapWidth));
      hintSector = (byte) (hintSector + (byte) (3 * (centerY * 3 / mapHeight)));
   }

   /**
    * Slots sit 7 apart. The scan wraps from 14 to 0, checks each of the three slots once, and
    * returns -1 when all are empty. Starting from -1 the order is 7, 14, 0.
    */
   private static int nextTargetSlot(int slot) {
      if (slot == -1) {
         slot = 0;
      }

      int steps = 0;

      do {
         slot += 7;
         steps += 7;
         slot = slot > targetSlots.length - 7 ? 0 : slot;
         if (targetSlots[slot] != -1) {
            return slot;
         }
      } while (steps < targetSlots.length);

      return -1;
   }

   private static int countTargets() {
      int count = 0;

      for (int slot = 0; slot <= targetSlots.length - 7; slot += 7) {
         if (targetSlots[slot] != -1) {
            count++;
         }
      }

      return count;
   }

   /**
    * Mirror of nextTargetSlot: from 0 it wraps to 14, and from -1 the order is 14, 7, 0.
    */
   private static int previousTargetSlot(int slot) {
      if (slot == -1) {
         slot = 0;
      }

      int steps = 0;

      do {
         slot -= 7;
         steps += 7;
         slot = slot < 0 ? targetSlots.length - 7 : slot;
         if (targetSlots[slot] != -1) {
            return slot;
         }
      } while (steps < targetSlots.length);

      return -1;
   }

   private static void updateTimer(int elapsed) {
      // Mode 10 freezes the clock.
      if (saveData[7] != 10) {
         clock += elapsed * clockStep;
      }

      // In countdown mode the clock is clamped at zero, and overtimeElapsed grows every tick after
      // that. The overtime flag is set only once hintCount reaches 10.
      if (clock < 0) {
         clock = 0;
         overtimeElapsed += elapsed;
         if (hintCount >= 10) {
            overtime = true;
         }
      } else if (overtime) {
         overtimeElapsed += elapsed;
      }

      // After more than 1000 units of overtime the level ends, with result 3 if the overtime flag
      // is set and 4 otherwise.
      if (overtimeElapsed > 1000) {
         if (overtime) {
            finishLevel(3);
         } else {
            finishLevel(4);
         }
      }

      if (bonusItem != -1) {
         // The bonus countdown uses frameDelta rather than elapsed, and runs only while playing.
         if (isPlaying()) {
            bonusTimer -= frameDelta;
         }

         if (isNotRemoved(bonusItem) && bonusTimer < 0 && isPlaying()) {
            if (!isNotDone(bonusItem)) {
               activateItem(bonusItem);
            }

            // Once its timer runs out, the bonus is active and blinks in 18000 cycles: shown for
            // the first 15000, hidden for the last 3000.
            bonusBlink += frameDelta;
            if (bonusBlink > 15000) {
               if (bonusVisible) {
                  bonusVisible = false;
               }

               if (bonusBlink > 18000) {
                  bonusBlink = 0;
                  bonusVisible = true;
               }
            }
         }
      }
   }
}
