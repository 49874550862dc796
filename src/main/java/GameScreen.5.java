import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All fields are static, so every instance shares one set of state.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    private static short[][] shortTables;
    private static boolean running = false;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static int lastKey = -1;
    private static Graphics graphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int currentTime;
    private static int frameCounter;
    private static int frameDelta;
    private static boolean repaintPending;
    private static int pointerX;
    private static int pointerY;
    private static byte[] resourceData;
    private static boolean pointerPressed;
    private static boolean layoutBusy;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[259];
    private static int[] valueTable = new int[20];
    private static boolean hasExtra;
    private static boolean extraLoaded;
    private static boolean menuOpen;
    private static int gameState;
    private static int nextGameState;
    private static int[] counters2 = new int[5];
    private static int cameraY2;
    private static int stage;
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    private static int cellCount;
    private static Actor[] actors;
    private static int[] drawOrder;
    private static boolean drawingSuspended;
    private static boolean clampEnabled;
    private static int pendingMark;
    private static boolean entriesDrawn;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollStartTime;
    private static int contentLeft;
    private static int contentTop;
    private static int viewWidth;
    private static int viewHeight;
    private static int margin;
    private static int scrollDuration;
    private static int scrollPos;
    private static int scrollBase;
    private static int scrollAnimDuration;
    private static int scrollAnimStart;
    private static int scrollAmount;
    private static int scrollVelocity;
    private static int scrollAccum;
    private static int modeFlags;
    private static int actionArg;
    private static String statusText;
    private static short[] entryX = new short[1980];
    private static short[] entryDelays = new short[330];
    private static short[] iconEntries = new short[80];
    private static int wordDataLength;
    private static int iconDataLength;
    private static int scrollLineCount;
    private static int lineCount;
    private static int textWidth;
    private static int textHeight;
    private static int textX;
    private static int savedTextX;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int bgColor;
    private static int panelWidth;
    private static int maxLineWidth;
    private static int topLine;
    private static boolean layoutReady;
    private static int cursorIndex;
    private static short[] shortBuffer;
    private static boolean choiceMade;
    private static int cursorOffset;
    private static int cursorX;
    private static int panelY;
    private static int cellWidth;
    private static int baseY2;

    private static void selectItem(int i, boolean selected)
    {
        // Unknown items are ignored.
        int irs = findEntryIndex(i);
        if(irs != -1)
        {
            actors[irs].enabled = selected;
            if(selected)
            {
                actors[irs].dragX = 0;
                actors[irs].dragY = 0;
            }
            if(actors[irs].kind != 1)
            {
                return;
            }
            boolean b = selected;
            int j = irs;
            Actor t = actors[j];
            if(b)
            {
                // The current value is stored in params[5] while enabled is cleared, then the
                // entry is enabled again.
                t.params[12] = 1;
                t.enabled = false;
                t.params[5] = computeEntryValue(j);
                t.enabled = true;
            }
            else
            {
                // A mark set while selected is applied on release, with flag true so actionArg is
                // set too.
                if(pendingMark != 0)
                {
                    setMarkIndex(pendingMark, true);
                    pendingMark = 0;
                }
                boolean usesGirlSpeed = false;
                // Snapping runs only when params[12] was already 0 on release; the flag is cleared
                // either way.
                if(t.params[12] != 0)
                {
                    usesGirlSpeed = true;
                }
                t.params[12] = 0;
                if(!usesGirlSpeed)
                {
                    int i1 = j;
                    t = actors[i1];
                    t.enabled = true;
                    // Values are fixed point with 10 fraction bits, 1024 per slot, and adding 512
                    // rounds to the nearest slot.
                    int start = t.params[5] + 512;
                    int current = (computeEntryValue(i1) + 512) >> 10;
                    int delta = computeEntryValue(i1) + 512 - start;
                    int direction = delta >= 0 ? 1 : -1;
                    // bias pushes rounding toward the direction moved since params[5], with
                    // params[13] as threshold. With params[13] 512 this is plain rounding; with 0,
                    // a value of 1100 moving forward goes to slot 2 ((1100+512+512)>>10), not 1.
                    int bias = direction * (512 - t.params[13]);
                    int rounded = computeEntryValue(i1) + 512;
                    int target = rounded - (0 >> 10) + bias >> 10;
                    int maxStep = t.params[11];
                    // limit how far the entry may move in one step
                    if(maxStep > 0 && Math.abs(current - target) > maxStep)
                    {
                        if(target - current < 0)
                        {
                            target = current - maxStep;
                        }
                        else
                        {
                            target = current + maxStep;
                        }
                    }
                    // The start value is refreshed and the entry disabled before setEntryPosition
                    // moves it to the target slot.
                    t.params[5] = computeEntryValue(i1);
                    t.enabled = false;
                    setEntryPosition(i1, target);
                }
            }
        }
    }

    private static void drawEntries()
    {
        // Draws only while entriesDrawn is false, and the flag is set even when drawing is
        // suspended.
        if(entriesDrawn)
        {
            return;
        }
        entriesDrawn = true;
        if(drawingSuspended)
        {
            return;
        }
        // The clip is saved and restored after the loop, because each entry sets its own.
        int a = clipX;
        int a1 = clipY;
        int a2 = clipWidth;
        int a3 = clipHeight;
        for(int order = 0; order < cellCount; order++)
        {
            int entry = drawOrder[order];
            if(!actors[entry].shown)
            {
                continue;
            }
            if(!actors[entry].fixedView)
            {
                setClipRect(contentLeft, contentTop, viewWidth, viewHeight);
            }
            else
            {
                // Fixed entries may draw anywhere on the 352x416 screen; others are clipped to the
                // scrolled view.
                setClipRect(0, 0, 352, 416);
            }
            switch(actors[entry].kind)
            {
            case 1:
                {
                    int baseIndex = entry;
                    int ownerIndex = entry;
                    // Clears bits 24 to 27 of the index, so an index below 2^24 is unchanged.
                    ownerIndex &= 0xf0ffffff;
                    int originX;
                    if(!actors[ownerIndex].fixedView)
                    {
                        originX = getEntryX(ownerIndex) + getLineStart();
                    }
                    else
                    {
                        originX = getEntryX(ownerIndex);
                    }
                    int spacing = actors[baseIndex].spacing;
                    // The low 10 bits are the fraction towards the next slot, and the rest is the
                    // slot.
                    int fraction = computeEntryValue(baseIndex) & 0x3ff;
                    int slot = computeEntryValue(baseIndex) >> 10;
                    slot = clampOrWrap(baseIndex, slot);
                    boolean wraps = actors[baseIndex].params[1] != 0;
                    if(!wraps && computeEntryValue(baseIndex) < 0)
                    {
                        slot = -1;
                    }
                    // draw the current cell and its two neighbours
                    for(int s = slot - 1; s <= slot + 1; s++)
                    {
                        // With spacing 200 and fraction 512 the three cells sit at -300, -100 and
                        // 100.
                        int offset = (s - slot) * spacing - ((fraction * spacing) >> 10);
                        int cellLeft = originX + ((352 - cellWidth) >> 1) + offset;
                        // Only cells whose centre lies between -176 and 528, half a screen width
                        // past either edge, are drawn; cursorOffset and cursorX keep the last one
                        // drawn.
                        if((cellLeft + (cellWidth >> 1)) > -176 && cellLeft + (cellWidth >> 1) < 176 * 3)
                        {
                            cursorOffset = offset;
                            cursorX = cellLeft;
                            setAnchor(cellLeft, bgColor);
                            drawTimer();
                            if(!hasExtra && !choiceMade)
                            {
                                drawDialog();
                            }
                        }
                    }

                    if(hasExtra)
                    {
                        continue;
                    }
                    if(counters2[cameraY2] == 9 && !hasBit(cursorIndex) && cursorOffset == 0)
                    {
                        drawSprite(45, 176, baseY2 + panelY + 26, 17, 0);
                    }
                    if(counters2[cameraY2] == 10 && !allBitsSet(cursorIndex - 1) && cursorOffset == 0)
                    {
                        drawSprite(45, 176, baseY2 + panelY + 26, 17, 0);
                    }
                    break;
                }
            default:
                break;
            }
        }

        setClipRect(a, a1, a2, a3);
    }

    private static int getLineStart()
    {
        return interpolate(scrollStartX, scrollX, currentTime - scrollStartTime, scrollDuration);
    }

    private static int getLineEnd()
    {
        return interpolate(scrollStartY, scrollY, currentTime - scrollStartTime, scrollDuration);
    }

    private static int clampX(int i)
    {
        // With clamping off, i is ignored and scrollX is kept.
        if(!clampEnabled)
        {
            return scrollX;
        }
        int j = boundsRight - boundsLeft + 2 * margin;
        boolean flag = boundsLeft - margin + i > contentLeft;
        boolean flag1 = boundsRight + margin + i < contentLeft + viewWidth;
        // Content narrower than the view is kept inside it one pixel off the edges. Wider content
        // is pulled so no gap shows at either side.
        if(j < viewWidth)
        {
            if(flag && !flag1)
            {
                i = (contentLeft + viewWidth) - margin - boundsRight - 1;
            }
            // This parses as (!flag && flag1) || !flag, which is just !flag. Both ifs test flags
            // taken before either change, so at most one applies.
            if(!flag && flag1 || !flag)
            {
                i = (contentLeft + margin) - boundsLeft + 1;
            }
        }
        else
        {
            if(flag && !flag1)
            {
                i = (contentLeft + margin) - boundsLeft;
            }
            if(!flag && flag1)
            {
                i = (contentLeft + viewWidth) - margin - boundsRight;
            }
        }
        return i;
    }

    /**
     * Same rule as clampX on the vertical axis, without the clampEnabled switch.
     */
    private static int clampY(int i)
    {
        int j = boundsBottom - boundsTop + 2 * margin;
        boolean flag = boundsTop - margin + i > contentTop;
        boolean flag1 = boundsBottom + margin + i < contentTop + viewHeight;
        if(j < viewHeight)
        {
            if(flag && !flag1)
            {
                i = (contentTop + viewHeight) - margin - boundsBottom - 1;
            }
            if(!flag && flag1 || !flag)
            {
                i = (contentTop + margin) - boundsTop + 1;
            }
        }
        else
        {
            if(flag && !flag1)
            {
                i = (contentTop + margin) - boundsTop;
            }
            if(!flag && flag1)
            {
                i = (contentTop + viewHeight) - margin - boundsBottom;
            }
        }
        return i;
    }

    private static boolean isScrollActive()
    {
        return scrollAnimStart + scrollAnimDuration > currentTime;
    }

    /**
     * Any fling is stopped, and a duration of 0 makes updateScroll jump straight to the target.
     */
    private static void startScroll(int scrollSpeed, int scrollDistance)
    {
        scrollBase = scrollPos;
        scrollAnimStart = currentTime;
        scrollAmount = scrollDistance;
        scrollAnimDuration = scrollSpeed;
        scrollVelocity = 0;
    }

    /**
     * Dropping the target amount makes the fling end where it stops.
     */
    private static void addScrollVelocity(int velocity)
    {
        scrollVelocity += velocity;
        scrollAmount = 0;
    }

    private static void clampScrollPosition()
    {
        if(scrollPos < 0)
        {
            scrollPos = 0;
            return;
        }
        // The upper limit is the top of the last line that may sit on top, in the same 10-bit
        // fixed point.
        if(scrollLineCount > 0 && scrollPos > entryDelays[scrollLineCount - 1] << 10)
        {
            scrollPos = entryDelays[scrollLineCount - 1] << 10;
        }
    }

    private static void updateScroll()
    {
        if(statusText == null)
        {
            return;
        }
        if(scrollAnimStart + scrollAnimDuration <= currentTime || scrollAnimDuration == 0)
        {
            if(scrollVelocity != 0)
            {
                // Fling runs in fixed steps of 10 time units, and leftover time carries to the
                // next frame.
                scrollAccum += frameDelta;
                while(scrollAccum > 10)
                {
                    scrollPos = scrollBase += scrollVelocity;
                    // Each step keeps 920/1024 of the speed, so 1000 becomes 898 then 806; below
                    // 10 the fling stops.
                    scrollVelocity = (scrollVelocity * 920) >> 10;
                    if(scrollVelocity > -10 && scrollVelocity < 10)
                    {
                        scrollVelocity = 0;
                    }
                    clampScrollPosition();
                    scrollAccum -= 10;
                }
            }
            else
            {
                scrollPos = scrollBase + scrollAmount;
            }
        }
        else
        {
            // eased movement towards the target over the animation time
            int i = currentTime - scrollAnimStart;
            // With duration 200, the position at 50 is 25/200 of scrollAmount and at 100 it is
            // half, with the curve mirrored after that.
            int j = i - (scrollAnimDuration >> 1);
            int dist = j < 0 ? -j : j;
            int k = 0;
            k = (scrollAnimDuration >> 1) - dist;
            k = (k * k) / (scrollAnimDuration >> 1);
            k = (scrollAnimDuration >> 1) - k;
            if(j < 0)
            {
                k = -k;
            }
            i = k + (scrollAnimDuration >> 1);
            scrollPos = scrollBase + (i * scrollAmount) / scrollAnimDuration;
            // While easing, neither clamping nor topLine is updated.
            return;
        }
        clampScrollPosition();
        // If no line matches, topLine keeps its value.
        for(int k1 = 0; k1 < scrollLineCount; k1++)
            if(entryDelays[k1] <= (scrollPos >> 10) && entryDelays[k1 + 1] > (scrollPos >> 10))
            {
                topLine = k1;
                return;
            }

    }

    /**
     * flag also copies the value into actionArg, while modeFlags is always set.
     */
    private static void setMarkIndex(int i, boolean flag)
    {
        if(flag)
        {
            actionArg = i;
        }
        modeFlags = i;
    }

    private static void layoutText(int x, int font, String text, int width, int height, boolean remember, boolean centered)
    {
        // Scrolling restarts at the top for every new text.
        topLine = 0;
        lineCount = 0;
        scrollPos = 0;
        startScroll(0, 0);
        int startTime = (int)System.currentTimeMillis();
        layoutReady = false;
        if(remember)
        {
            savedTextX = x;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        textX = x;
        statusText = null;
        statusText = text;
        textWidth = height;
        wordDataLength = 0;
        scrollLineCount = 0;
        maxLineWidth = 0;
        int wordPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = getTextWidth(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        // Capacity is 330 line tops, 330 word records of 6 shorts and 20 image records of 4
        // shorts. Longer text makes the array stores throw ArrayIndexOutOfBoundsException.
        entryDelays[0] = 0;
        int lineIndex = 1;
        int penX = 0;
        int rightEdge = width;
        int iconPos = 0;
        int wrapLeft = 0;
        int wrapRight = width;
        int floatBottom = -1;
        int vAlignIconStart = 0;
        int hAlignIconStart = 0;
        int wordWidth = 0;
        int vAlignWordStart = 0;
        boolean alignChanged = false;
        int hAlignWordStart = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        int length = text.length();
        while(pos < length)
        {
            // The condition equals !hasExtra || !extraLoaded; in that case a progress screen is
            // shown after every 250 ms of layout.
            if((!hasExtra || !extraLoaded && hasExtra) && (int)(System.currentTimeMillis() - startTime) > 250)
            {
                layoutBusy = true;
                showProgress();
                startTime = (int)System.currentTimeMillis();
            }

            char ch = text.charAt(pos);
            pos++;
            boolean lineBreak = false;
            switch(ch)
            {
            case 10: // '\n'
                // A newline under a hanging float moves down so the next line starts at
                // floatBottom.
                if(lineY < floatBottom - lineHeight)
                {
                    lineY = floatBottom - lineHeight;
                }
                floatBottom = -1;
                lineBreak = true;
                break;

            // embedded codes: marker, decimal number, ':'
            case 19:
            case 25:
            case 27:
            case 28:
                {
                    int tagStart = pos - 1;
                    int tagValue = 0;
                    for(; text.charAt(pos) != ':'; pos++)
                    {
                        // Digits are read as ch - '0' with no check. A tag with no ':' before the
                        // end of the text makes charAt throw StringIndexOutOfBoundsException.
                        tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if(ch != 25 && ch != 28)
                    {
                        if(ch == 27)
                        {
                            // Markers are one negative short, unlike 6-short word records, and
                            // readers tell them apart by sign. Code 27 adds a further 16383, so
                            // its tag 0 is stored as -16384, while code 19 tag 0 is -1.
                            entryX[wordPos++] = (short)-(tagValue + 1 + 16383);
                            break;
                        }
                        entryX[wordPos++] = (short)-(tagValue + 1);
                        // Code 19 also switches measuring to font 0. If the segment is still
                        // empty, the line height follows the new font.
                        font = 0;
                        spaceWidth = getTextWidth(0, " ");
                        fontHeight = getFontHeight(0);
                        if(penX == segmentStart)
                        {
                            lineHeight = fontHeight;
                        }
                        break;
                    }
                    // icon size: width in the high 16 bits, height in the low 16 bits
                    int iconSize = 0;
                    // Tag 1 is a square with side panelWidth minus twice the font-0 height. Tags
                    // outside 1 to 16 leave both sizes 0.
                    if(tagValue == 1)
                    {
                        int side = panelWidth - (getFontHeight(0) << 1);
                        iconSize = side << 16 | side;
                    }
                    else if(tagValue >= 2 && tagValue <= 12)
                    {
                        iconSize = 6291570;
                    }
                    else if(tagValue == 13)
                    {
                        iconSize = 4718664;
                    }
                    else if(tagValue >= 14 && tagValue <= 16)
                    {
                        iconSize = 1572887;
                    }
                    int iconWidth = iconSize >> 16 & 0xffff;
                    int iconHeight = iconSize & 0xffff;
                    if(ch == 25)
                    {
                        // inline icon
                        itemX = penX;
                        penX += iconWidth;
                        // An overflowing inline image is rewound to its tag and goes to the next
                        // line. One wider than the whole width is placed anyway, so this cannot
                        // loop forever.
                        if(penX > rightEdge && width >= iconWidth)
                        {
                            pos = tagStart;
                            lineBreak = true;
                            break;
                        }
                        // Image records are 4 shorts: tag, x, y, height.
                        iconEntries[iconPos++] = (short)tagValue;
                        iconEntries[iconPos++] = (short)itemX;
                        iconEntries[iconPos++] = (short)lineY;
                        iconEntries[iconPos++] = (short)iconHeight;
                        if(lineHeight < iconHeight)
                        {
                            lineHeight = iconHeight;
                        }
                        segmentEnd = penX;
                        if(pos == length)
                        {
                            lineBreak = true;
                        }
                        break;
                    }
                    // floating image, only placed at the start of a line
                    if(penX == 0)
                    {
                        switch(align)
                        {
                        case 0:
                            itemX = 0;
                            // Left float: following lines start at its right edge until lineY
                            // passes floatBottom.
                            wrapLeft = iconWidth;
                            penX = iconWidth;
                            break;

                        case 1:
                            {
                                int left = width - iconWidth;
                                itemX = left;
                                // Right float: lines end at its left edge.
                                wrapRight = left;
                                rightEdge = left;
                                break;
                            }

                        case 2:
                            itemX = (width - iconWidth) / 2;
                            lineHeight = iconHeight;
                            lineBreak = true;
                            // A centred float takes its own lines. Extra line tops every font
                            // height inside it let scrolling stop within the image.
                            for(int offsetY = fontHeight; offsetY < iconHeight; offsetY += fontHeight)
                            {
                                entryDelays[lineIndex] = (short)(lineY + offsetY);
                                lineIndex++;
                            }
                            break;

                        default:
                            break;
                        }
                        segmentStart = penX;
                        // Keeps two pixels below the image; lines stay narrowed until lineY passes
                        // this.
                        floatBottom = lineY + iconHeight + 2;
                        iconEntries[iconPos++] = (short)tagValue;
                        iconEntries[iconPos++] = (short)itemX;
                        iconEntries[iconPos++] = (short)lineY;
                        iconEntries[iconPos++] = (short)iconHeight;
                        vAlignIconStart = iconPos;
                        hAlignIconStart = iconPos;
                        break;
                    }
                    // Not at line start: end the line and parse the same tag again on the next
                    // one.
                    lineBreak = true;
                    pos = tagStart;
                    break;
                }

            // alignment markers: 20 left, 21 right, 22 centre
            case 20:
            case 21:
            case 22:
                alignChanged = true;
                // Codes 20, 21 and 22 give alignment 0, 1 and 2, applied when the current segment
                // is finished.
                nextAlign = ch - 20;
                // The line breaks when switching from right to left in centred text, or when
                // leaving centre alignment, as long as the segment holds something.
                if(centered && align == 1 && nextAlign == 0 && penX > segmentStart)
                {
                    lineBreak = true;
                }
                if(align == 2 && nextAlign != 2 && penX > segmentStart)
                {
                    lineBreak = true;
                }
                break;

            case 32: // ' '
                // A space at the start of a segment adds no width, and a run of spaces counts as
                // one.
                if(penX > segmentStart)
                {
                    penX += spaceWidth;
                }
                for(; pos < length && text.charAt(pos) == ' '; pos++) { }
                break;

            default:
                {
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    int available = rightEdge - penX;
                    boolean breakAfter = false;
                    int fullWidth = wrapRight - wrapLeft;
                    // A record keeps growing across single spaces. On a space the run so far is
                    // remembered in lastFit and scanning goes on, so one record may hold several
                    // words. It ends at another delimiter, at the end of the text, or when the
                    // measured width passes available.
                    for(; pos <= length; pos++)
                    {
                        int next = pos == length ? -1 : (int)text.charAt(pos);
                        if(next == 32 || next == 10 || next == 9 || next >= 19 && next <= 28 || next == -1)
                        {
                            int measured = getTextWidth(font, text.substring(wordStart, pos));
                            if(measured > available)
                            {
                                if(lastFit >= 0)
                                {
                                    pos = lastFit;
                                    // Falls back to the last run that fitted. If the part that
                                    // overflowed would fit on a fresh line, the line is broken
                                    // right after this record; otherwise that part stays to be
                                    // split on the current line.
                                    if(next == 32 && measured - wordWidth < fullWidth)
                                    {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // Nothing fits yet. If part of the line is already used and the
                                // word fits a full line, rewind and retry it on the next line.
                                if(available < fullWidth && measured < fullWidth)
                                {
                                    pos = wordStart;
                                    lineBreak = true;
                                    break;
                                }
                                // word is wider than a whole line: split it
                                pos = wordStart + 1;
                                int partial;
                                int fitted = partial = getTextWidth(font, text.substring(wordStart, pos));
                                // The prefix grows one character at a time until it reaches
                                // available; fitted keeps the widest prefix still below it.
                                for(; partial < available; partial = getTextWidth(font, text.substring(wordStart, pos)))
                                {
                                    pos++;
                                    fitted = partial;
                                }
                                wordWidth = fitted;
                                // If not even one character fits, break and retry when that
                                // character is narrower than a full line; otherwise take one
                                // character anyway so the loop always advances.
                                if(wordStart == --pos)
                                {
                                    if(partial < fullWidth)
                                    {
                                        lineBreak = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = getTextWidth(font, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = measured;
                            if(next != 32)
                            {
                                // Trailing spaces before a non-space delimiter are dropped so they
                                // add no width.
                                for(; text.charAt(pos - 1) == ' '; pos--) { }
                                wordWidth = pos > wordStart ? getTextWidth(font, text.substring(wordStart, pos)) : 0;
                                break;
                            }
                        }
                    }

                    if(!lineBreak)
                    {
                        itemX = penX;
                        segmentEnd = penX += wordWidth;
                        // Word record: start index, length, x, y, width, height.
                        entryX[wordPos++] = (short)wordStart;
                        entryX[wordPos++] = (short)(pos - wordStart);
                        entryX[wordPos++] = (short)itemX;
                        entryX[wordPos++] = (short)lineY;
                        entryX[wordPos++] = (short)wordWidth;
                        entryX[wordPos++] = (short)fontHeight;
                        if(breakAfter)
                        {
                            lineBreak = true;
                        }
                        if(lineHeight < fontHeight)
                        {
                            lineHeight = fontHeight;
                        }
                    }
                    break;
                }
            }
            if(pos == length)
            {
                lineBreak = true;
            }
            // finish the current segment: apply horizontal alignment
            if(alignChanged || lineBreak)
            {
                if(maxLineWidth < penX)
                {
                    maxLineWidth = penX;
                }
                if(align != 0)
                {
                    // With rightEdge 200 and segmentEnd 150, a right-aligned segment moves by 50
                    // and a centred one by 25; centring rounds up.
                    int shift = rightEdge - segmentEnd;
                    if(align == 2)
                    {
                        shift = (shift + 1) / 2;
                    }
                    // Word records step by 6 and markers by 1.
                    while(hAlignWordStart < wordPos)
                    {
                        if(entryX[hAlignWordStart] >= 0)
                        {
                            entryX[hAlignWordStart + 2] += shift;
                            hAlignWordStart += 6;
                            continue;
                        }
                        hAlignWordStart++;
                    }
                    for(; hAlignIconStart < iconPos; hAlignIconStart += 4)
                    {
                        iconEntries[hAlignIconStart + 1] += shift;
                    }
                    // After a right-aligned segment, the space still free on this line ends where
                    // that segment begins.
                    if(align == 1)
                    {
                        maxLineWidth = rightEdge;
                        penX = segmentStart;
                        rightEdge = segmentStart + shift;
                    }
                    else if(nextAlign == 1)
                    {
                        penX = segmentEnd;
                    }
                    else
                    {
                        penX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                }
                else
                {
                    // Left-aligned items need no shift, so they are just skipped.
                    hAlignWordStart = wordPos;
                    hAlignIconStart = iconPos;
                }
                segmentStart = penX;
                alignChanged = false;
                align = nextAlign;
            }
            // finish the current line: centre items vertically and start a new one
            if(lineBreak)
            {
                while(vAlignWordStart < wordPos)
                {
                    if(entryX[vAlignWordStart] >= 0)
                    {
                        // Each item's y grows by half the difference between line height and item
                        // height.
                        entryX[vAlignWordStart + 3] += (lineHeight - entryX[vAlignWordStart + 5]) / 2;
                        vAlignWordStart += 6;
                        continue;
                    }
                    vAlignWordStart++;
                }
                for(; vAlignIconStart < iconPos; vAlignIconStart += 4)
                {
                    iconEntries[vAlignIconStart + 2] += (lineHeight - iconEntries[vAlignIconStart + 3]) / 2;
                }
                lineY += lineHeight;
                lineHeight = fontHeight;
                // Past the float's bottom the full width is restored; otherwise the float's
                // narrowing carries on.
                if(lineY > floatBottom)
                {
                    penX = 0;
                    rightEdge = width;
                    wrapLeft = 0;
                    wrapRight = width;
                }
                else
                {
                    penX = wrapLeft;
                    rightEdge = wrapRight;
                }
                segmentStart = penX;
                segmentEnd = penX;
                // entryDelays holds the top y of each line, and entry 0 is always 0.
                entryDelays[lineIndex] = (short)lineY;
                lineIndex++;
            }
        }
        // Adds lines until the text reaches below a float still hanging at the end, so textHeight
        // covers the image.
        while(lineY <= floatBottom)
        {
            lineY += fontHeight;
            entryDelays[lineIndex] = (short)lineY;
            lineIndex++;
        }
        textHeight = lineY;
        wordDataLength = wordPos;
        iconDataLength = iconPos;
        lineCount = lineIndex;
        // number of lines the view may scroll through
        while(lineIndex > 1)
        {
            lineIndex--;
            // Walks back while the span from line lineIndex-1 to the last line still fits in
            // height. With line tops 0, 20, 40, 60, 80, 100 and height 50 the spans are 20, 40,
            // then 60, so scrollLineCount becomes 4 and scrolling stops with line 3 (y 60) on top.
            if(entryDelays[lineCount - 1] - entryDelays[lineIndex - 1] > height)
            {
                lineIndex++;
                break;
            }
        }
        scrollLineCount = lineIndex;
        layoutReady = true;
        layoutBusy = false;
    }
}
