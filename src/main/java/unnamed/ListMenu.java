package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list with an optional header row, a cursor and a visible window
 * firstVisible..lastVisible. pageSize is the window span minus one and stays -1 until the first
 * paint sets it.
 */
public class ListMenu
{

    protected int firstVisible;
    protected int lastVisible;
    public int cursor;
    protected int pageSize;
    private int posX;
    private int posY;
    private int width;
    private int frames;
    private int maxTextWidth;
    private Vector items;
    boolean showPrice;
    public boolean forceHighlight;
    boolean circular;
    boolean hasHeader;
    String title;
    boolean animated;
    private int scrollPos;
    private int screenWidth;
    private int screenHeight;
    private int[] margins = new int[3];
    private boolean scrolling;
    private int upHold;
    private int downHold;

    public ListMenu()
    {
        title = "";
        firstVisible = 0;
        lastVisible = 0;
        cursor = 0;
        pageSize = -1;
        posX = 0;
        posY = 0;
        maxTextWidth = 0;
        downHold = upHold = 0;
        frames = 0;
        forceHighlight = false;
        showPrice = true;
        circular = false;
        hasHeader = false;
        scrolling = false;
        scrollPos = 0;
        reset();
    }

    public final void reset()
    {
        firstVisible = 0;
        lastVisible = 0;
        cursor = 0;
        pageSize = -1;
        posX = 0;
        posY = 0;
        downHold = upHold = 0;
        maxTextWidth = 0;
        frames = 0;
        forceHighlight = false;
        showPrice = true;
        circular = false;
        hasHeader = false;
        scrollPos = 0;
        screenWidth = 320;
        screenHeight = 240;
    }

    /**
     * Resets all state and measures the widest entry. Entries must be String, ItemData or Fighter;
     * any other type fails the Fighter cast.
     */
    public final void setItems(Vector v)
    {
        reset();
        if(items != null)
            items = null;
        items = v;
        lastVisible = items.size();
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < items.size(); i++)
        {
            Object obj = items.elementAt(i);
            sb.delete(0, sb.length());
            int tmp;
            if(obj instanceof String)
            {
                sb.append((String)obj);
                tmp = GameUtil.textWidth(sb.toString());
            } else
            {
                sb.append((obj instanceof ItemData) ? ((ItemData)obj).name : ((Fighter)obj).name);
                // Non-String entries reserve 15 extra pixels on top of the name width.
                tmp = GameUtil.textWidth(sb.toString()) + 14 + 1;
            }
            if(maxTextWidth < tmp)
                maxTextWidth = tmp;
        }

        // 12 px padding, capped so the list fits the 320 px screen. Widest 300 gives 312; widest
        // 310 gives 322, capped to 316.
        maxTextWidth += 12;
        if(maxTextWidth > 320)
            maxTextWidth = 316;
        if(items != null && lastVisible > 0)
            items.elementAt(0);
        clampCursor();
    }

    /**
     * Moves the window just far enough that cursor lies inside it, keeping its span at pageSize.
     */
    public final void clampCursor()
    {
        if(cursor < firstVisible)
        {
            firstVisible = cursor;
            lastVisible = firstVisible + pageSize;
        }
        if(cursor > lastVisible)
        {
            lastVisible = cursor;
            firstVisible = lastVisible - pageSize;
        }
        items.size();
    }

    /**
     * Returns 0 for no action, 1 for a cursor move, 2 for confirm (only with at least one item), 3
     * for cancel. Input is ignored while the box is still growing.
     */
    public int pollKeys()
    {

        if(scrolling) return 0;

        if((InputState.pressed(4, false) || InputState.pressed(5, false)) && items.size() > 0)
        {
            InputState.consume();
            return 2;
        }
        if(InputState.pressed(6, false))
        {
            InputState.consume();
            return 3;
        }
        if(InputState.pressed(0, true))
        {
            // a press moves once; held, it repeats after 10 frames, then every 5
            if(++upHold == 1 || upHold > 10 && upHold % 5 == 1)
            {
                moveCursor(-1);
                return 1;
            }
        } else
        {
            upHold = 0;
        }
        // Up is checked first, so a frame that moves up never also moves down.
        if(InputState.pressed(2, true))
        {
            if(++downHold == 1 || downHold > 10 && downHold % 5 == 1)
            {
                moveCursor(1);
                return 1;
            }
        } else
        {
            downHold = 0;
        }
        return 0;
    }

    /**
     * Moves the cursor and wraps at both ends. Adding count keeps the sum non-negative for steps
     * down to -count: cursor 0, step -1, 5 items gives 4.
     */
    public final void moveCursor(int i)
    {
        if(items == null)
            return;
        int count = items.size();
        if(count == 0)
            return;
        cursor = (cursor + i + count) % count;
        items.elementAt(cursor);
        clampCursor();
    }

    private void drawLabel(Graphics g, Object obj, String label, int xpos, int ypos, int clipWid)
    {

        g.setClip(0, 0, 320, 240);
        // Margins default to zero, so only priced ItemData entries are shifted.
        margins[0] = margins[1] = margins[2] = 0;
        if(clipWid == -1)
            clipWid = width;
        if(showPrice && (obj instanceof ItemData))
        {
            margins = GameUtil.itemMargins(g, xpos, ypos, (ItemData)obj);
        }
        g.setColor(GameUtil.textColor);

        // Centres the label in the space after the left margin and the arrow column. Width 150,
        // margin 0, arrow 10, text 40 gives an offset of 50.
        int wd = margins[2] + (clipWid - margins[2] - getArrowWidth() - GameUtil.textWidth(label)) / 2;

        GameUtil.drawText(g, label, xpos + wd, ypos);
    }

    /**
     * The arrow column is 10 px wide and is only reserved when the items exceed one page of
     * pageSize + 1 rows.
     */
    public final int getArrowWidth(){
        if(items.size() <= pageSize + 1) {
            return 0;
        } else {
            return 5 + 5;
        }
    }

    /**
     * nElement <= 0 means show every item, plus one row for the header. boxHeight -1 sizes the box
     * to nElement rows; otherwise the box has a fixed height.
     */
    public final void paint(Listener listen, Graphics g, int nElement,
                            int left, int top, int minWidth, int boxHeight)
    {
        int p = 0;
        frames++;
        width = minWidth;
        if(minWidth < maxTextWidth)
            width = maxTextWidth;
        g.setClip(0, 0, 320, 240);
        if(circular) {
            if(nElement >= items.size())
                nElement = 0;
            if(width < 150) {
                width = 150;
            }
        }
        if(nElement <= 0)
        {
            nElement = items.size();
            if(hasHeader)
                nElement++;
        }
        if(boxHeight != -1)
        {
            scrollPos = boxHeight;
            p = boxHeight;
            scrolling = false;
            // If the rows do not fit the fixed height, the row count is taken from the height
            // instead.
            if(nElement != -1 && p < nElement * DamageTable.rowHeight)
                nElement = -1;

            if(nElement == -1)
                nElement = p / DamageTable.rowHeight;
        } else
        {
            p = nElement * DamageTable.rowHeight;
            // When animated, the box grows toward its full height instead of appearing at once.
            if(animated)
                scrolling = true;
            else
                scrollPos = p;
        }
        if(scrolling && animated){
            if(scrollPos < nElement * DamageTable.rowHeight) {
                // Grows 10 px per frame and stops exactly at the target. Input stays blocked until
                // it gets there.
                scrollPos += 10;
                if(scrollPos > nElement * DamageTable.rowHeight){
                    scrollPos = nElement * DamageTable.rowHeight;
                }
            } else {
                scrollPos = nElement * DamageTable.rowHeight;
                scrolling = false;
            }
        }

        // The window is only reset to the top when the row count changes. Six rows with a header
        // give pageSize 4, so five item rows show.
        if(pageSize != nElement - (hasHeader ? 2 : 1))
        {
            pageSize = nElement - 1;
            if(hasHeader)
                pageSize--;
            firstVisible = 0;
            lastVisible = pageSize;
            clampCursor();
        }
        posX = left;
        if(left == -1)
            posX = (screenWidth - width) / 2;
        posY = top;
        if(top == -1)
            posY = (screenHeight - 8 - p) / 2;

        if(!listen.skipBackground(g)){
            // draw frame
            GameUtil.drawBorderWithColors(g, posX - 4, posY - 4,
                    width + 8, scrollPos + 8, GameUtil.panelColors);

            // The bar and the rows are skipped while the box is still growing.
            if(!scrolling){
                // draw scroll bar ----------------------
                {

                    int wid = posX;
                    int ypp = posY;
                    int wd = width;
                    int row = scrollPos;
                    int ld = getArrowWidth();

                    if( row ==-1)
                        row = (pageSize + 1) * DamageTable.rowHeight;
                    // With a header, the bar starts one row lower and is one row shorter.
                    if(hasHeader)
                    {
                        row -= DamageTable.rowHeight;
                        ypp += DamageTable.rowHeight;
                    }

                    if( wd == -1)
                        wd = width;
                    // only when the items do not fit on one page
                    if(items.size() > pageSize + 1)
                    {
                        g.setColor(GameUtil.highlightColor);
                        // upper indicator
                        EffectDrawer.drawArrow(g, wid + wd - 4, ypp + 2, 8, 8, 1);
                        // lower indicator
                        EffectDrawer.drawArrow(g, wid + wd - 4, ypp + row - 1, 8, 8, 2);
                        // bar track and thumb
                        int height = row - 16;
                        int x = wid + wd - 8;
                        int y = ypp + 8 + 1;
                        int j2 = ld - 1;
                        // Guards the divisions below against an empty list.
                        int k2 = items.size() <= 0 ? 1 : items.size();
                        g.setColor(GameUtil.barBgColor);
                        g.fillRect(x, y, j2, height);
                        g.setColor(GameUtil.barFgColor);
                        // The thumb steps by height / k2 per item and carries the remainder, so
                        // the last position ends flush with the track. Height 100 and 7 items give
                        // a step of 14 and a thumb of 16; cursor 6 covers 84..100.
                        g.fillRect(x, y + height / k2 * cursor, j2, height / k2 + height % k2);
                    }

                }
                int x = posX;
                int y = posY;
                int wd = width;

                g.setClip(0, 0, 320, 240);
                if(wd == -1)
                    wd = width;
                if(items.size() == 0)
                {
                    g.setColor(GameUtil.textColor);
                    GameUtil.drawText(g, GameUtil.strings[18], x + (wd - GameUtil.textWidth(GameUtil.strings[18])) / 2,
                            y + (scrollPos - DamageTable.rowHeight) / 2);
                } else
                {
                    int wid = (DamageTable.rowHeight - DamageTable.fontHeight) / 2;
                    drawLabel(g, null, title, x, y + wid, wd);
                    int rows = 0;
                    for(int j = firstVisible; j < items.size() && j <= lastVisible; j++)
                    {
                        // With a header, row 0 is left to the title and items start one row down.
                        int pos = hasHeader ? (++rows) * DamageTable.rowHeight : rows++ * DamageTable.rowHeight;
                        if(cursor == j || forceHighlight)
                        {
                            g.setColor(GameUtil.selectionColor);
                            g.fillRect(x, y + pos, wd - getArrowWidth(), DamageTable.rowHeight);
                        }
                        g.setColor(GameUtil.textColor);
                        Object obj = items.elementAt(j);
                        String str = null;
                        String name = null;
                        if(obj instanceof String) {
                            name = (String)obj;
                        } else {
                            name = obj instanceof ItemData ? ((ItemData)obj).name : ((Fighter)obj).name;
                            str = obj instanceof ItemData ? ((ItemData)obj).description : null;
                        }

                        g.setClip(0, 0, 320, 240);
                        // The listener may draw the entry itself; returning false falls back to
                        // the centred label.
                        if(!listen.paintItem(g, obj, x, y + pos + wid))
                            drawLabel(g, obj, name, x, y + pos + wid, wd);
                        if(cursor == j && str != null && str.length() > 0){
                            g.setClip(0, 0, 320, 240);
                            GameUtil.drawDialog(g, str);
                        }
                    }
                }

            }
        }
        // forceHighlight lasts one frame only, so callers must set it before every paint.
        forceHighlight = false;
    }

}
