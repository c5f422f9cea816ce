/*
 * Runs the in-game pause menu on a 320×240 canvas: a nine-row main menu opens skill, item,
 * equipment, skill-upgrade, save, load and volume screens, a quit prompt, and a list built from
 * application properties. Key handling branches on the state field, while paint and update branch
 * on animPlayer.getState(), called the layout below; most state changes also call
 * animPlayer.setSequence to pick that layout. Every position comes from anchor points and
 * rectangles of the layout frame, offset by the screen center. The cursor, scroll, list and
 * selection fields are written by key handling and read by painting, and loadResources must run
 * before either.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends BaseScreen, which supplies app; party, money, commands and audio are all reached through
 * app.controller and app.session.
 */
public final class MenuScreen extends BaseScreen {
    
    /**
     * Rows of the property-driven list drawn in layout 8, each a String[4] cut from one SMS-Intro
     * property. Element 0 is parsed as an icon cell number, elements 2 and 3 are drawn left and
     * right. The Vector is filled on entry from main-menu row 0 and emptied only when state 10 is
     * left with action -7.
     */
    public Vector entries = new Vector();
    /**
     * Number of property rows appended to entries; it grows with every load and is zeroed only
     * together with entries on leaving state 10.
     */
    public byte introCount = 0;
    /**
     * Key-handling mode: 0 main menu, 2 skill view, 3 items, 4 equipment, 5 skill upgrade, 6 save
     * slots, 7 load slots, 8 volume, 9 quit prompt, 10 property list. Value 1 falls to the default
     * branch, where keys do nothing. Value 9 also makes paint draw the quit overlay last.
     */
    public byte state = 0;
    /**
     * Center of the 320×240 canvas; each anchor offset read from the layout frame is added to it,
     * so layouts are laid out relative to the middle of the screen.
     */
    private int centerX = 160;
    private int centerY = 120;
    /**
     * Highlighted main-menu row, wrapping within 0..8; layout 0 also uses it as the anchor index
     * where idleAnim is drawn.
     */
    private int menuIndex = 0;
    /**
     * Index into app.controller.party of the member whose sheet layouts 1, 3 and 4 show; left and
     * right in states 2, 4 and 5 wrap it over the party size, and only loadResources sets it back
     * to 0.
     */
    private int equipIndex = 0;
    /**
     * Meaning depends on the state: in state 3 it is the item tab 0..2 and picks a filter row; in
     * state 4 it is -1 while the cursor moves over equipment slots and holds the chosen slot while
     * a replacement is picked. Layout 2 draws idleAnim at this anchor index, and layout 3 tests it
     * against -1.
     */
    private int slotIndex = 0;
    /**
     * Party index of the single target for an item of type 0 or 2; set to 0 when an item is picked
     * and wrapped over the party size. Layout 0 highlights anchor 9 plus this value.
     */
    private int selectedSlot = 0;
    /**
     * First list row drawn; the window shows rows scrollOffset up to scrollOffset + rows - 1, and
     * the element acted on is at scrollOffset + cursorIndex.
     */
    public int scrollOffset = 0;
    /**
     * Row of the cursor inside the visible window, not an absolute index; in the save and load
     * screens it is the slot 0..2, and in equipment slot mode it is the slot number. The cursor is
     * drawn 20 pixels per row below the list rectangle's top.
     */
    public int cursorIndex = 0;
    
    /**
     * Item or skill being acted on. In state 3 non-null means a target is being chosen; in state 5
     * it means the upgrade page is open; in state 4 it only keeps the last item equipped or
     * removed. Layout 0 reads it to decide whether to highlight the menu row or party targets, so
     * every exit to the main menu must leave it null.
     */
    private ItemData selectedItem = null;
    /**
     * Layout animation: setSequence picks a screen layout, and for the current frame getX/getY
     * return numbered anchor points while getSlotX/Y/Width/Height return numbered rectangles used
     * as list and text boxes.
     */
    public Animation animPlayer = null;
    /**
     * Highlight drawn on menu rows, target members or item tabs; update ticks it in layouts 0 and
     * 2.
     */
    private Animation idleAnim = null;
    /**
     * List cursor drawn at the selected row; update ticks it in layouts 2 to 6 and 8.
     */
    private Animation cursorAnim = null;
    /**
     * One portrait per party member built from its spriteName; the fixed length of three limits
     * the party size that loadResources, paint and releaseResources can handle.
     */
    private Animation[] itemAnims = new Animation[3];
    /**
     * Full HP bar image; paint narrows the clip to the current percentage so only part of it
     * shows.
     */
    private Image hpBarImage = null;
    private Image mpBarImage = null;
    /**
     * Backing frame drawn under both the HP and MP bars before their clipped fills.
     */
    private Image frameImage = null;
    /**
     * Horizontal strip of 15 equal icon cells; layout 8 clips one cell out by index.
     */
    private Image iconImage = null;
    /**
     * Digit strip split into 11 equal cells, used for levels, stats and current/max pairs.
     */
    private Image slotImage = null;
    /**
     * Digit strip split into 10 equal cells, used only for the money figure in layout 0.
     */
    private Image panelImage = null;
    /**
     * Experience fill image, clipped to the experience percentage like the HP and MP bars.
     */
    private Image gaugeImage = null;
    /**
     * Frame drawn under the experience bar.
     */
    private Image borderImage = null;
    /**
     * Strip of square frames, each as wide as the image is high; callers clip an h×h box and shift
     * the image left by whole frames to expose one arrow.
     */
    private Image arrowImage = null;
    /**
     * Rows of the current list, refilled in place by the FontLoader fill methods. In state 4 index
     * 0 is a String[] label for unequipping and the rest are ItemData, so code must not cast row 0
     * to ItemData there.
     */
    private Vector itemList = null;
    /**
     * Pixel offset subtracted from description text; key handlers set it to -20 on cursor moves so
     * text starts 20 pixels low, and paint then raises it one pixel per frame for texts taller
     * than their box.
     */
    private int textScroll = 0;
    
    /**
     * Resets the menu to its first state and loads the layout, highlight and cursor animations and
     * the images, then one portrait per party member. Any exception stops loading at that point
     * and is dropped, so fields after the failing load stay null. The party must hold at most
     * three members, the length of itemAnims.
     */
    @Override // Base screen method
    public final void loadResources() {
        try {
            this.state = 0;
            this.equipIndex = 0;
            this.menuIndex = 0;
            this.animPlayer = new Animation("/system/ani/4.sp2", "/system/ani/4", true);
            this.idleAnim = new Animation("/system/ani/1.sp2", "/system/ani/1", true);
            this.cursorAnim = new Animation("/system/ani/2.sp2", "/system/ani/2", true);
            // Sequence 0 is the main-menu layout, matching state 0 set above.
            this.animPlayer.setSequence(0);
            this.hpBarImage = Image.createImage("/system/100.png");
            this.mpBarImage = Image.createImage("/system/101.png");
            this.slotImage = Image.createImage("/system/102.png");
            this.panelImage = Image.createImage("/system/105.png");
            this.iconImage = Image.createImage("/system/10.png");
            this.frameImage = Image.createImage("/system/99.png");
            Image.createImage("/system/106.png");
            this.gaugeImage = Image.createImage("/system/108.png");
            this.borderImage = Image.createImage("/system/107.png");
            this.arrowImage = Image.createImage("/system/13.png");
            // Portrait paths are /system/ani/3_ plus the member's spriteName, with .sp2 for the
            // first argument; each portrait is set to its sequence 2.
            for (int idx = 0; idx < this.app.controller.party.size(); idx++) {
                String spriteName = ((Fighter)this.app.controller.party.elementAt(idx)).spriteName;
                this.itemAnims[idx] = new Animation(new StringBuffer().append("/system/ani/3_").append(spriteName).append(".sp2").toString(), new StringBuffer().append("/system/ani/3_").append(spriteName).toString(), true);
                this.itemAnims[idx].setSequence(2);
            }
            // Created empty here; each screen's entry refills it before its layout is drawn.
            this.itemList = new Vector();
        } catch (Exception ex) {}
    }
    
    /**
     * Releases each animation and drops image references. The portrait loop runs over the current
     * party size, so the party must be the same size it was when loadResources built the
     * portraits.
     */
    @Override // Base screen method
    public final void releaseResources() {
        this.animPlayer.release();
        this.animPlayer = null;
        this.idleAnim.release();
        this.idleAnim = null;
        this.cursorAnim.release();
        this.cursorAnim = null;
        this.arrowImage = null;
        this.hpBarImage = null;
        this.mpBarImage = null;
        this.slotImage = null;
        this.panelImage = null;
        this.iconImage = null;
        this.frameImage = null;
        this.gaugeImage = null;
        this.borderImage = null;
        this.itemList = null;
        for (int idx = 0; idx < this.app.controller.party.size(); idx++) {
            this.itemAnims[idx].release();
            this.itemAnims[idx] = null;
        }
    }
    
    /**
     * Clears the screen, draws the layout frame, then the content of the current layout; MIDP
     * anchor 20 is TOP|LEFT, 24 is TOP|RIGHT, and 16777215 is white. Many steps narrow the clip
     * before drawImage to show only part of an image, so text steps reset the clip to the full
     * 320×240 before drawing. The quit overlay is painted last so it covers any layout.
     */
    @Override // Base screen method
    public final void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        // The frame goes first; every later element is drawn over it at its anchor points.
        this.animPlayer.draw(g, this.centerX, this.centerY);
        // Filled only in layout 3, with the description of the item in the slot under the cursor.
        String labelText = null;
        switch (this.animPlayer.getState()) {
            case 0: {
                // Money at anchor 12 using the 10-cell panel strip.
                GameUtil.drawDigits(g, this.panelImage, this.app.controller.money, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 12), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 12), this.panelImage.getWidth() / 10, this.panelImage.getHeight(), 20);
                // One status block per member; member idx uses anchors idx*8+13 to idx*8+20, so
                // member 0 uses 13..20, member 1 21..28 and member 2 29..36.
                for (int idx = 0; idx < this.app.controller.party.size(); idx++) {
                    Fighter fighter = (Fighter)this.app.controller.party.elementAt(idx);
                    int baseOffset = idx << 3;
                    // Maximum values are read with second argument 3 and current values with 0;
                    // the same pairing recurs for MP and, in layouts 1 and 3, for stats 6 to 9.
                    int maxHp = fighter.getStat(2, 3);
                    int curHp = fighter.getStat(3, 0);
                    int maxMp = fighter.getStat(4, 3);
                    int curMp = fighter.getStat(5, 0);
                    // Experience needed is looked up in DamageTable.expTable by the member's level
                    // getStat(0, 0), so the level must lie inside the table.
                    int expNeeded = DamageTable.expTable[fighter.getStat(0, 0)];
                    int curExp = fighter.getStat(1, 0);
                    // The percentage is taken first in integer steps, then scaled to the image
                    // width. Example: 45 of 120 HP gives 4500/120 = 37, and with an 80-pixel bar
                    // 37*80/100 = 29 pixels. maxHp, maxMp and expNeeded must be nonzero for these
                    // divisions.
                    int hpBarWidth = curHp * 100 / maxHp * this.hpBarImage.getWidth() / 100;
                    int mpBarWidth = curMp * 100 / maxMp * this.mpBarImage.getWidth() / 100;
                    int expBarWidth = curExp * 100 / expNeeded * this.gaugeImage.getWidth() / 100;
                    // Portrait at the block's first anchor, level digits next, then the bar
                    // frames.
                    this.itemAnims[idx].draw(g, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 13), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 13));
                    GameUtil.drawDigits(g, this.slotImage, fighter.getStat(0, 0), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 14), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 14), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                    g.drawImage(this.frameImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 15), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 15), 20);
                    g.drawImage(this.frameImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 16), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 16), 20);
                    g.drawImage(this.borderImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 19), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 19), 20);
                    // Clip to the filled width and draw the whole bar, so only its left hpBarWidth
                    // pixels appear; the next setClip replaces this clip before the MP bar.
                    g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 15), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 15), hpBarWidth, this.hpBarImage.getHeight());
                    g.drawImage(this.hpBarImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 15), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 15), 20);
                    g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 16), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 16), mpBarWidth, this.mpBarImage.getHeight());
                    g.drawImage(this.mpBarImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 16), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 16), 20);
                    g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 19), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 19), expBarWidth, this.gaugeImage.getHeight());
                    g.drawImage(this.gaugeImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 19), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 19), 20);
                    // Current/max pairs for HP, MP and experience at the block's anchors +17, +18
                    // and +20.
                    GameUtil.drawScore(g, this.slotImage, curHp, maxHp, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 17), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 17), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                    GameUtil.drawScore(g, this.slotImage, curMp, maxMp, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 18), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 18), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                    GameUtil.drawScore(g, this.slotImage, curExp, expNeeded, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), baseOffset + 20), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), baseOffset + 20), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                }
                // With no item chosen the highlight marks the main-menu row; with an item chosen,
                // which state 3 does after switching to sequence 0, it marks targets starting at
                // anchor 9.
                if (this.selectedItem == null) {
                    this.idleAnim.draw(g, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), this.menuIndex), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), this.menuIndex));
                    break;
                } else {
                    int spriteCount = this.app.controller.party.size();
                    switch (this.selectedItem.type) {
                        // Types 0 and 2 act on one member, so only selectedSlot is highlighted.
                        case 0:
                        case 2: {
                            this.idleAnim.draw(g, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 9 + this.selectedSlot), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 9 + this.selectedSlot));
                            break;
                        }
                        // Types 1, 3 and 6 act on the whole party, so every member's anchor from 9
                        // on is highlighted; other types get no highlight.
                        case 1:
                        case 3:
                        case 6: {
                            for (int idx = 0; idx < spriteCount; idx++) {
                                this.idleAnim.draw(g, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 9 + idx), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 9 + idx));
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            // Layout 1, the skill view state 2 selects with sequence 1: one member's sheet at
            // anchors 0..11, two arrows at 12 and 13, and up to five list rows.
            case 1: {
                Fighter fighter = (Fighter)this.app.controller.party.elementAt(this.equipIndex);
                int maxHp = fighter.getStat(2, 3);
                int curHp = fighter.getStat(3, 0);
                int maxMp = fighter.getStat(4, 3);
                int curMp = fighter.getStat(5, 0);
                int expNeeded = DamageTable.expTable[fighter.getStat(0, 0)];
                int curExp = fighter.getStat(1, 0);
                int hpBarWidth = curHp * 100 / maxHp * this.hpBarImage.getWidth() / 100;
                int mpBarWidth = curMp * 100 / maxMp * this.mpBarImage.getWidth() / 100;
                int expBarWidth = curExp * 100 / expNeeded * this.gaugeImage.getWidth() / 100;
                // Same sheet as the per-member block of layout 0, but at fixed anchors 0 to 7 for
                // the member at equipIndex.
                this.itemAnims[this.equipIndex].draw(g, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 0), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 0));
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(0, 0), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 1), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 1), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                g.drawImage(this.frameImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 2), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 2), 20);
                g.drawImage(this.frameImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 3), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 3), 20);
                g.drawImage(this.borderImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 6), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 6), 20);
                g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 2), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 2), hpBarWidth, this.hpBarImage.getHeight());
                g.drawImage(this.hpBarImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 2), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 2), 20);
                g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 3), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 3), mpBarWidth, this.mpBarImage.getHeight());
                g.drawImage(this.mpBarImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 3), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 3), 20);
                g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 6), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 6), expBarWidth, this.gaugeImage.getHeight());
                g.drawImage(this.gaugeImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 6), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 6), 20);
                GameUtil.drawScore(g, this.slotImage, curHp, maxHp, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 4), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 4), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                GameUtil.drawScore(g, this.slotImage, curMp, maxMp, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 5), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 5), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                GameUtil.drawScore(g, this.slotImage, curExp, expNeeded, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 7), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 7), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                // Each of stats 6 to 9 is shown as one figure, its value with argument 0 plus its
                // value with argument 3; layout 3 shows the two parts separately.
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(6, 0) + fighter.getStat(6, 3), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 8), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 8), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(7, 0) + fighter.getStat(7, 3), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 9), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 9), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(8, 0) + fighter.getStat(8, 3), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 10), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 10), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(9, 0) + fighter.getStat(9, 3), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 11), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 11), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                // Arrow at anchor 12: the clip is an h×h box and the strip is shifted left by 2h
                // so its third frame shows; anchor 13 is shifted by 3h for the fourth. Example
                // with a 16-pixel-high strip: the image starts 32 pixels left of the box, exposing
                // its pixels 32 to 47.
                g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 12), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 12), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                g.drawImage(this.arrowImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 12) - (this.arrowImage.getHeight() << 1), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 12), 20);
                g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 13), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 13), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                g.drawImage(this.arrowImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 13) - this.arrowImage.getHeight() * 3, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 13), 20);
                // This list never scrolls: it shows the first five rows, each with the name and
                // effects[2] right-aligned at the rectangle's right edge.
                if (this.itemList.size() != 0) {
                    int listX = this.centerX + this.animPlayer.getSlotX(this.animPlayer.currentFrame(), 0);
                    int listY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 0);
                    int slotWidth = this.animPlayer.getSlotWidth(this.animPlayer.currentFrame(), 0);
                    int slotHeight = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 0);
                    g.setColor(16777215);
                    g.setClip(listX, listY, slotWidth, slotHeight);
                    for (int line = 0; line < 5 && line < this.itemList.size(); line++) {
                        g.setClip(0, 0, 320, 240);
                        GameUtil.drawName(g, ((ItemData)this.itemList.elementAt(line)).name, listX, listY);
                        g.drawString(String.valueOf(((ItemData)this.itemList.elementAt(line)).effects[2]), listX + slotWidth, listY, 24);
                        // Rows sit 20 pixels apart in every list of this screen, the same step
                        // used for the cursor and for rows = height / 20.
                        listY += 20;
                    }
                }
                break;
            }
            // Layout 2, the item list state 3 selects with sequence 2: tab highlight, scrolling
            // list, cursor, wrapped description and scroll arrows. With an empty list only the tab
            // highlight is drawn before paint returns.
            case 2: {
                this.idleAnim.draw(g, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), this.slotIndex), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), this.slotIndex));
                if (this.itemList.size() == 0) {
                    return;
                }
                int listX = this.centerX + this.animPlayer.getSlotX(this.animPlayer.currentFrame(), 0);
                int listY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 0);
                int slotWidth = this.animPlayer.getSlotWidth(this.animPlayer.currentFrame(), 0);
                int slotHeight = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 0);
                // Rows that fit: rectangle height / 20, so a 100-pixel rectangle shows five rows
                // from scrollOffset.
                int visibleItems = slotHeight / 20;
                g.setColor(16777215);
                g.setClip(listX, listY, slotWidth, slotHeight);
                for (int line = this.scrollOffset; line < visibleItems + this.scrollOffset && line < this.itemList.size(); line++) {
                    g.setClip(0, 0, 320, 240);
                    g.setColor(16777215);
                    GameUtil.drawName(g, ((ItemData)this.itemList.elementAt(line)).name, listX, listY);
                    // Right column shows the item's count, right-aligned at the rectangle's right
                    // edge.
                    g.drawString(String.valueOf(((ItemData)this.itemList.elementAt(line)).count), listX + slotWidth, listY, 24);
                    listY += 20;
                }
                int cursorY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 0);
                // Cursor y is the rectangle top plus 20 per cursor row, independent of
                // scrollOffset.
                this.cursorAnim.draw(g, listX, cursorY + this.cursorIndex * 20);
                g.setClip(0, 0, 320, 240);
                int textX = this.centerX + this.animPlayer.getSlotX(this.animPlayer.currentFrame(), 1);
                int textY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 1);
                int textWidth = this.animPlayer.getSlotWidth(this.animPlayer.currentFrame(), 1);
                int textHeight = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 1);
                // Characters per line = text box width / wideCharWidth; every character is placed
                // in a cell of that fixed width.
                int charsPerLine = textWidth / GameScreen.wideCharWidth;
                // The described item is the absolute row scrollOffset + cursorIndex, which the key
                // handlers keep inside the list.
                String itemDesc = ((ItemData)this.itemList.elementAt(this.scrollOffset + this.cursorIndex)).description;
                if (itemDesc != null) {
                    int totalLines;
                    // Ceiling division: 25 characters at 10 per line give 3 lines, 20 characters
                    // give 2.
                    if (itemDesc.length() % charsPerLine == 0) {
                        totalLines = itemDesc.length() / charsPerLine;
                    } else {
                        totalLines = itemDesc.length() / charsPerLine + 1;
                    }
                    // Marquee: when the lines exceed what the box holds at 20 pixels each,
                    // textScroll climbs one pixel per paint and wraps to -20 once its old value
                    // passes totalLines*20 - textHeight + 20. Example: 5 lines in a 60-pixel box
                    // give a limit of 60, so drawn offsets run -20 to 61 and restart; short texts
                    // stay at 0.
                    if (totalLines > textHeight / 20) {
                        if (this.textScroll++ > totalLines * 20 - textHeight + 20) {
                            this.textScroll = -20;
                        }
                    } else {
                        this.textScroll = 0;
                    }
                    g.setColor(16777215);
                    g.setClip(textX, textY, textWidth, textHeight);
                    for (int charIdx = 0; charIdx < itemDesc.length(); charIdx++) {
                        // Character i goes to column i % charsPerLine and line i / charsPerLine;
                        // lines are lineHeight apart and the whole block moves up by textScroll
                        // inside the box clip.
                        g.drawChar(itemDesc.charAt(charIdx), textX + charIdx % charsPerLine * GameScreen.wideCharWidth, textY + charIdx / charsPerLine * GameScreen.lineHeight - this.textScroll, 20);
                    }
                }
                // Up arrow appears once the list is scrolled; it is drawn BOTTOM|LEFT at anchor 3
                // with the clip box directly above the anchor, exposing the strip's first frame.
                if (this.scrollOffset > 0) {
                    g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 3) - this.arrowImage.getHeight() / 2, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 3) - this.arrowImage.getHeight(), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                    g.drawImage(this.arrowImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 3) - this.arrowImage.getHeight() / 2, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 3), Graphics.BOTTOM | Graphics.LEFT);
                }
                // Down arrow appears while the selection is not the last row and the list is
                // longer than the box holds. The image is shifted (h/2)*3 left against a box
                // starting h/2 left, one frame apart, so the second frame shows; for h = 16 that
                // is 24 against 8.
                if (this.scrollOffset + this.cursorIndex < this.itemList.size() - 1 && this.itemList.size() > this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 0) / 20) {
                    g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 4) - this.arrowImage.getHeight() / 2, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 4), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                    g.drawImage(this.arrowImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 4) - this.arrowImage.getHeight() / 2 * 3, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 4), 20);
                }
                break;
            }
            // Layout 3, the equipment screen state 4 selects with sequence 3: member sheet, slot
            // list in rectangle 0, candidates in rectangle 1 and descriptions in rectangle 2.
            case 3: {
                Fighter fighter = (Fighter)this.app.controller.party.elementAt(this.equipIndex);
                int maxHp = fighter.getStat(2, 3);
                int curHp = fighter.getStat(3, 0);
                int maxMp = fighter.getStat(4, 3);
                int curMp = fighter.getStat(5, 0);
                int expNeeded = DamageTable.expTable[fighter.getStat(0, 0)];
                int curExp = fighter.getStat(1, 0);
                int hpBarWidth = curHp * 100 / maxHp * this.hpBarImage.getWidth() / 100;
                int mpBarWidth = curMp * 100 / maxMp * this.mpBarImage.getWidth() / 100;
                int expBarWidth = curExp * 100 / expNeeded * this.gaugeImage.getWidth() / 100;
                this.itemAnims[this.equipIndex].draw(g, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 0), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 0));
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(0, 0), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 1), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 1), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                g.drawImage(this.frameImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 2), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 2), 20);
                g.drawImage(this.frameImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 3), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 3), 20);
                g.drawImage(this.borderImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 6), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 6), 20);
                g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 2), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 2), hpBarWidth, this.hpBarImage.getHeight());
                g.drawImage(this.hpBarImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 2), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 2), 20);
                g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 3), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 3), mpBarWidth, this.mpBarImage.getHeight());
                g.drawImage(this.mpBarImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 3), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 3), 20);
                g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 6), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 6), expBarWidth, this.gaugeImage.getHeight());
                g.drawImage(this.gaugeImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 6), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 6), 20);
                GameUtil.drawScore(g, this.slotImage, curHp, maxHp, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 4), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 4), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                GameUtil.drawScore(g, this.slotImage, curMp, maxMp, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 5), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 5), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                GameUtil.drawScore(g, this.slotImage, curExp, expNeeded, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 7), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 7), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                // Stats 6 to 9 appear as two parts: argument 0 values at anchors 8 to 11 and
                // argument 3 values at 14 to 17.
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(6, 0), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 8), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 8), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(7, 0), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 9), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 9), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(8, 0), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 10), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 10), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(9, 0), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 11), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 11), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(6, 3), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 14), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 14), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(7, 3), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 15), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 15), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(8, 3), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 16), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 16), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                GameUtil.drawDigits(g, this.slotImage, fighter.getStat(9, 3), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 17), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 17), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 12), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 12), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                g.drawImage(this.arrowImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 12) - (this.arrowImage.getHeight() << 1), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 12), 20);
                g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 13), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 13), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                g.drawImage(this.arrowImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 13) - this.arrowImage.getHeight() * 3, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 13), 20);
                // The slot list is drawn in every case, whether the cursor is on slots or on
                // candidates.
                int listX = this.centerX + this.animPlayer.getSlotX(this.animPlayer.currentFrame(), 0);
                int listY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 0);
                int slotWidth = this.animPlayer.getSlotWidth(this.animPlayer.currentFrame(), 0);
                int slotHeight = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 0);
                g.setColor(16777215);
                g.setClip(listX, listY, slotWidth, slotHeight);
                // One row per equipment slot; equipped holds item ids with 0 for empty, which
                // draws 无装备 (no equipment) instead of a name looked up through FontLoader.getItem.
                for (int slot = 0; slot < GameUtil.equipSlotCount; slot++) {
                    if (fighter.equipped[slot] == 0) {
                        g.setClip(0, 0, 320, 240);
                        g.setColor(16777215);
                        g.drawString("无装备", listX, listY, 20);
                        listY += 20;
                    } else {
                        g.setClip(0, 0, 320, 240);
                        g.setColor(16777215);
                        GameUtil.drawName(g, FontLoader.getItem(fighter.equipped[slot]).name, listX, listY);
                        listY += 20;
                    }
                }
                // slotIndex -1 means the cursor is on the slot list, so it is drawn in rectangle 0
                // and the text box describes the item in the slot under the cursor; an empty slot
                // leaves labelText null and the box blank.
                if (this.slotIndex == -1) {
                    int cursorY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 0);
                    this.cursorAnim.draw(g, listX, cursorY + this.cursorIndex * 20);
                    int textX = this.centerX + this.animPlayer.getSlotX(this.animPlayer.currentFrame(), 2);
                    int textY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 2);
                    int textWidth = this.animPlayer.getSlotWidth(this.animPlayer.currentFrame(), 2);
                    int textHeight = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 2);
                    int charsPerLine = textWidth / GameScreen.wideCharWidth;
                    // cursorIndex is used directly as the slot number here, which is why state 4
                    // wraps it within equipSlotCount in slot mode.
                    if (fighter.equipped[this.cursorIndex] != 0) {
                        labelText = FontLoader.getItem(fighter.equipped[this.cursorIndex]).description;
                    }
                    if (labelText != null) {
                        int totalLines;
                        if (labelText.length() % charsPerLine == 0) {
                            totalLines = labelText.length() / charsPerLine;
                        } else {
                            totalLines = labelText.length() / charsPerLine + 1;
                        }
                        if (totalLines > textHeight / 20) {
                            if (this.textScroll++ > totalLines * 20 - textHeight + 20) {
                                this.textScroll = -20;
                            }
                        } else {
                            this.textScroll = 0;
                        }
                        g.setColor(16777215);
                        g.setClip(textX, textY, textWidth, textHeight);
                        for (int charIdx = 0; charIdx < labelText.length(); charIdx++) {
                            g.drawChar(labelText.charAt(charIdx), textX + charIdx % charsPerLine * GameScreen.wideCharWidth, textY + charIdx / charsPerLine * GameScreen.lineHeight - this.textScroll, 20);
                        }
                    }
                }
                // Candidate list in rectangle 1, windowed by scrollOffset like the item list.
                if (this.itemList.size() != 0) {
                    int textX = this.centerX + this.animPlayer.getSlotX(this.animPlayer.currentFrame(), 1);
                    int textY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 1);
                    int textWidth = this.animPlayer.getSlotWidth(this.animPlayer.currentFrame(), 1);
                    int textHeight = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 1);
                    int visibleLines = textHeight / 20;
                    g.setColor(16777215);
                    g.setClip(textX, textY, textWidth, textHeight);
                    for (int line = this.scrollOffset; line < visibleLines + this.scrollOffset && line < this.itemList.size(); line++) {
                        // Absolute row 0 is the String[] label the key handler inserts for
                        // unequipping and is drawn as plain text; all other rows are ItemData.
                        if (line == 0) {
                            g.setColor(16777215);
                            g.setClip(0, 0, 320, 240);
                            g.drawString(((String[])this.itemList.elementAt(line))[0], textX, textY, 20);
                        } else {
                            g.setColor(16777215);
                            g.setClip(0, 0, 320, 240);
                            GameUtil.drawName(g, ((ItemData)this.itemList.elementAt(line)).name, textX, textY);
                        }
                        textY += 20;
                    }
                    // Once a slot is chosen the cursor moves to the candidate list and the text
                    // box describes the candidate under it.
                    if (this.slotIndex != -1) {
                        int cursorY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 1);
                        this.cursorAnim.draw(g, textX, cursorY + this.cursorIndex * 20);
                        g.setClip(0, 0, 320, 240);
                        int subTextX = this.centerX + this.animPlayer.getSlotX(this.animPlayer.currentFrame(), 2);
                        int subTextY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 2);
                        int subTextWidth = this.animPlayer.getSlotWidth(this.animPlayer.currentFrame(), 2);
                        int subTextHeight = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 2);
                        int subCharsPerLine = subTextWidth / GameScreen.wideCharWidth;
                        String itemDesc = null;
                        if (this.scrollOffset + this.cursorIndex == 0) {
                            // Row 0 has no item, so a fixed hint meaning "choose this to remove
                            // the current equipment" is shown instead.
                            itemDesc = "选此功能卸下当前装备";
                        } else {
                            itemDesc = ((ItemData)this.itemList.elementAt(this.scrollOffset + this.cursorIndex)).description;
                        }
                        if (itemDesc != null) {
                            int totalLines;
                            if (itemDesc.length() % subCharsPerLine == 0) {
                                totalLines = itemDesc.length() / subCharsPerLine;
                            } else {
                                totalLines = itemDesc.length() / subCharsPerLine + 1;
                            }
                            if (totalLines > subTextHeight / 20) {
                                if (this.textScroll++ > totalLines * 20 - subTextHeight + 20) {
                                    this.textScroll = -20;
                                }
                            } else {
                                this.textScroll = 0;
                            }
                            g.setColor(16777215);
                            g.setClip(subTextX, subTextY, subTextWidth, subTextHeight);
                            for (int charIdx = 0; charIdx < itemDesc.length(); charIdx++) {
                                g.drawChar(itemDesc.charAt(charIdx), subTextX + charIdx % subCharsPerLine * GameScreen.wideCharWidth, subTextY + charIdx / subCharsPerLine * GameScreen.lineHeight - this.textScroll, 20);
                            }
                        }
                    }
                    // Arrows for this list use anchors 18 and 19 with the same frame selection as
                    // layout 2.
                    if (this.scrollOffset > 0) {
                        g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 18) - this.arrowImage.getHeight() / 2, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 18) - this.arrowImage.getHeight(), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                        g.drawImage(this.arrowImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 18) - this.arrowImage.getHeight() / 2, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 18), Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (this.scrollOffset + this.cursorIndex < this.itemList.size() - 1 && this.itemList.size() > this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 1) / 20) {
                        g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 19) - this.arrowImage.getHeight() / 2, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 19), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                        g.drawImage(this.arrowImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 19) - this.arrowImage.getHeight() / 2 * 3, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 19), 20);
                    }
                }
                break;
            }
            // Layout 4, the skill-upgrade screen state 5 selects with sequence 4. Without a
            // selected skill it shows the member sheet, arrows at anchors 8 and 9 and the skill
            // list with a level column; with one selected it draws a full-screen page comparing
            // the current and next level.
            case 4: {
                if (this.selectedItem == null) {
                    Fighter fighter = (Fighter)this.app.controller.party.elementAt(this.equipIndex);
                    int maxHp = fighter.getStat(2, 3);
                    int curHp = fighter.getStat(3, 0);
                    int maxMp = fighter.getStat(4, 3);
                    int curMp = fighter.getStat(5, 0);
                    int expNeeded = DamageTable.expTable[fighter.getStat(0, 0)];
                    int curExp = fighter.getStat(1, 0);
                    int hpBarWidth = curHp * 100 / maxHp * this.hpBarImage.getWidth() / 100;
                    int mpBarWidth = curMp * 100 / maxMp * this.mpBarImage.getWidth() / 100;
                    int expBarWidth = curExp * 100 / expNeeded * this.gaugeImage.getWidth() / 100;
                    this.itemAnims[this.equipIndex].draw(g, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 0), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 0));
                    GameUtil.drawDigits(g, this.slotImage, fighter.getStat(0, 0), this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 1), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 1), this.slotImage.getWidth() / 11, this.slotImage.getHeight(), 20);
                    g.drawImage(this.frameImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 2), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 2), 20);
                    g.drawImage(this.frameImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 3), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 3), 20);
                    g.drawImage(this.borderImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 6), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 6), 20);
                    g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 2), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 2), hpBarWidth, this.hpBarImage.getHeight());
                    g.drawImage(this.hpBarImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 2), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 2), 20);
                    g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 3), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 3), mpBarWidth, this.mpBarImage.getHeight());
                    g.drawImage(this.mpBarImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 3), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 3), 20);
                    g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 6), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 6), expBarWidth, this.gaugeImage.getHeight());
                    g.drawImage(this.gaugeImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 6), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 6), 20);
                    GameUtil.drawScore(g, this.slotImage, curHp, maxHp, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 4), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 4), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                    GameUtil.drawScore(g, this.slotImage, curMp, maxMp, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 5), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 5), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                    GameUtil.drawScore(g, this.slotImage, curExp, expNeeded, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 7), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 7), this.slotImage.getWidth() / 11, this.slotImage.getHeight());
                    // Arrows here sit at anchors 8 and 9, with the same third and fourth frames as
                    // layouts 1 and 3.
                    g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 8), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 8), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                    g.drawImage(this.arrowImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 8) - (this.arrowImage.getHeight() << 1), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 8), 20);
                    g.setClip(this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 9), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 9), this.arrowImage.getHeight(), this.arrowImage.getHeight());
                    g.drawImage(this.arrowImage, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 9) - this.arrowImage.getHeight() * 3, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 9), 20);
                    if (this.itemList.size() != 0) {
                        int listX = this.centerX + this.animPlayer.getSlotX(this.animPlayer.currentFrame(), 0);
                        int listY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 0);
                        int slotWidth = this.animPlayer.getSlotWidth(this.animPlayer.currentFrame(), 0);
                        int slotHeight = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 0);
                        int visibleItems = slotHeight / 20;
                        g.setColor(16777215);
                        g.setClip(listX, listY, slotWidth, slotHeight);
                        for (int line = this.scrollOffset; line < visibleItems + this.scrollOffset && line < this.itemList.size(); line++) {
                            g.setClip(0, 0, 320, 240);
                            GameUtil.drawName(g, ((ItemData)this.itemList.elementAt(line)).name, listX, listY);
                            // Right column is effects[5] "/" effects[6] followed by 级 (level), for
                            // example 2/5级.
                            g.drawString(new StringBuffer().append(String.valueOf(((ItemData)this.itemList.elementAt(line)).effects[5])).append("/").append(String.valueOf(((ItemData)this.itemList.elementAt(line)).effects[6])).append("级").toString(), listX + slotWidth, listY, 24);
                            listY += 20;
                        }
                        // Cursor is drawn before the description so text in rectangle 1 is drawn
                        // over it where they overlap.
                        int cursorY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 0);
                        this.cursorAnim.draw(g, listX, cursorY + this.cursorIndex * 20);
                        int textX = this.centerX + this.animPlayer.getSlotX(this.animPlayer.currentFrame(), 1);
                        int textY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 1);
                        int textWidth = this.animPlayer.getSlotWidth(this.animPlayer.currentFrame(), 1);
                        int textHeight = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 1);
                        int charsPerLine = textWidth / GameScreen.wideCharWidth;
                        String itemDesc = ((ItemData)this.itemList.elementAt(this.scrollOffset + this.cursorIndex)).description;
                        if (itemDesc != null) {
                            int totalLines;
                            if (itemDesc.length() % charsPerLine == 0) {
                                totalLines = itemDesc.length() / charsPerLine;
                            } else {
                                totalLines = itemDesc.length() / charsPerLine + 1;
                            }
                            if (totalLines > textHeight / 20) {
                                if (this.textScroll++ > totalLines * 20 - textHeight + 20) {
                                    this.textScroll = -20;
                                }
                            } else {
                                this.textScroll = 0;
                            }
                            g.setColor(16777215);
                            g.setClip(textX, textY, textWidth, textHeight);
                            for (int charIdx = 0; charIdx < itemDesc.length(); charIdx++) {
                                g.drawChar(itemDesc.charAt(charIdx), textX + charIdx % charsPerLine * GameScreen.wideCharWidth, textY + charIdx / charsPerLine * GameScreen.lineHeight - this.textScroll, 20);
                            }
                        }
                    }
                    break;
                } else {
                    // The selected skill's record ends with the next skill's id at length-2 and
                    // the upgrade cost at length-1; the page shows both descriptions and the cost.
                    int itemId = this.selectedItem.id;
                    short nextItemId = this.selectedItem.effects[this.selectedItem.effects.length - 2];
                    // Page frame across the whole screen, drawn with GameUtil.panelColors.
                    GameUtil.drawBorderWithColors(g, 0, 0, 320, 240, GameUtil.panelColors);
                    g.setColor(16777215);
                    // Heading reads "current level:"; its description follows from y 30.
                    g.drawString("当前等级：", 5, 10, 20);
                    String currentDesc = FontLoader.getItem(itemId).description;
                    for (int charIdx = 0; charIdx < currentDesc.length(); charIdx++) {
                        // Wraps at 320 / wideCharWidth characters per line from x 5; with a
                        // 16-pixel wideCharWidth that is 20 per line.
                        g.drawChar(currentDesc.charAt(charIdx), 5 + charIdx % (320 / GameScreen.wideCharWidth) * GameScreen.wideCharWidth, 30 + charIdx / (320 / GameScreen.wideCharWidth) * GameScreen.lineHeight, 20);
                    }
                    int yPos = 30 + ((currentDesc.length() - 1) / (320 / GameScreen.wideCharWidth) * GameScreen.lineHeight + 20);
                    g.drawString("下一等级：", 5, yPos, 20);
                    yPos += 20;
                    // The next level's text comes from the record of the id stored at length-2.
                    String nextDesc = FontLoader.getItem(nextItemId).description;
                    for (int charIdx = 0; charIdx < nextDesc.length(); charIdx++) {
                        g.drawChar(nextDesc.charAt(charIdx), 5 + charIdx % (320 / GameScreen.wideCharWidth) * GameScreen.wideCharWidth, yPos + charIdx / (320 / GameScreen.wideCharWidth) * GameScreen.lineHeight, 20);
                    }
                    yPos += ((nextDesc.length() - 1) / (320 / GameScreen.wideCharWidth) * GameScreen.lineHeight + 20);
                    // Cost line reads "money needed to upgrade:" followed by the value at
                    // length-1.
                    g.drawString(new StringBuffer().append("升级所需金钱：").append(this.selectedItem.effects[this.selectedItem.effects.length - 1]).toString(), 5, yPos, 20);
                    // Bottom corners label the two keys 升级 (upgrade) and 取消 (cancel).
                    g.drawString("升级", 5, 235, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("取消", 315, 235, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                }
            }
            // Layouts 5 and 6, used for saving and loading, draw the same thing: one dateLabels
            // string per anchor index, centered horizontally and raised half a line.
            case 5: {
                g.setColor(16777215);
                for (int idx = 0; idx < this.app.controller.dateLabels.length; idx++) {
                    g.drawString(this.app.controller.dateLabels[idx], this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), idx), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), idx) - GameScreen.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
                }
                // Cursor sits 60 pixels left of the selected label's anchor and is centered
                // vertically using its own height.
                this.cursorAnim.draw(g, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 0 + this.cursorIndex) - 60, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 0 + this.cursorIndex) - this.cursorAnim.getHeight(this.animPlayer.currentFrame()) / 2);
                break;
            }
            case 6: {
                g.setColor(16777215);
                for (int idx = 0; idx < this.app.controller.dateLabels.length; idx++) {
                    g.drawString(this.app.controller.dateLabels[idx], this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), idx), this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), idx) - GameScreen.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
                }
                this.cursorAnim.draw(g, this.centerX + this.animPlayer.getX(this.animPlayer.currentFrame(), 0 + this.cursorIndex) - 60, this.centerY + this.animPlayer.getY(this.animPlayer.currentFrame(), 0 + this.cursorIndex) - this.cursorAnim.getHeight(this.animPlayer.currentFrame()) / 2);
                break;
            }
            // Layout 7 is drawn entirely by GameUtil.drawVolumeBar.
            case 7: {
                GameUtil.drawVolumeBar(g, 0, 0);
                break;
            }
            // Layout 8, the property list state 10 selects with sequence 8.
            case 8: {
                int listX = this.centerX + this.animPlayer.getSlotX(this.animPlayer.currentFrame(), 0);
                int listY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 0);
                int slotWidth = this.animPlayer.getSlotWidth(this.animPlayer.currentFrame(), 0);
                int slotHeight = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 0);
                int visibleItems = slotHeight / 20;
                g.setColor(16777215);
                g.setClip(listX, listY, slotWidth, slotHeight);
                for (int line = this.scrollOffset; line < visibleItems + this.scrollOffset && line < this.entries.size(); line++) {
                    // Field 0 is parsed as a decimal icon index and must be an integer string, or
                    // parseInt throws NumberFormatException.
                    int iconIndex = Integer.parseInt(((String[])this.entries.elementAt(line))[0]);
                    String leftText = ((String[])this.entries.elementAt(line))[2];
                    String rightText = ((String[])this.entries.elementAt(line))[3];
                    // Icon cells are width / 15 wide; the clip is one cell just left of the row
                    // and the strip is shifted by iconIndex cells so that cell lands in the box,
                    // while (20 - height) / 2 centers it in the 20-pixel row.
                    g.setClip(listX - this.iconImage.getWidth() / 15, listY + (20 - this.iconImage.getHeight()) / 2, this.iconImage.getWidth() / 15, this.iconImage.getHeight());
                    g.drawImage(this.iconImage, listX - this.iconImage.getWidth() / 15 - this.iconImage.getWidth() / 15 * iconIndex, listY + (20 - this.iconImage.getHeight()) / 2, 20);
                    g.setClip(0, 0, 320, 240);
                    g.drawString(leftText, listX, listY, 20);
                    // Field 3 is right-aligned at the rectangle's right edge, field 2 starts at
                    // its left.
                    g.drawString(rightText, listX + slotWidth, listY, 24);
                    listY += 20;
                }
                int cursorY = this.centerY + this.animPlayer.getSlotY(this.animPlayer.currentFrame(), 0);
                this.cursorAnim.draw(g, listX, cursorY + this.cursorIndex * 20);
                break;
            }
            default: {}
        }
        // State 9 keeps the current layout and covers it with black and a centered prompt meaning
        // "confirm exit?" (anchor 17 = TOP|HCENTER), with confirm and cancel labels in the bottom
        // corners.
        if (this.state == 9) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(16777215);
            g.drawString("确认退出吗？", 160, 120, 17);
            g.drawString("确定", 3, 237, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("取消", 317, 237, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    
    /**
     * Ticks only the animations the current layout shows: the highlight in layout 0, highlight and
     * cursor in layout 2, the cursor in layouts 3 to 6 and 8, and nothing in layouts 1 and 7.
     */
    @Override // Base screen method
    public final void update() {
        switch (this.animPlayer.getState()) {
            case 0: {
                this.idleAnim.update();
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                this.idleAnim.update();
            }
            // falls through: the list cursor animates as well
            case 8: {
                this.cursorAnim.update();
                break;
            }
            // Layouts 3 to 6 show a cursor but no highlight, so only cursorAnim advances.
            case 3: {
                this.cursorAnim.update();
                return;
            }
            case 4: {
                this.cursorAnim.update();
                return;
            }
            case 5: {
                this.cursorAnim.update();
                return;
            }
            case 6: {
                this.cursorAnim.update();
                return;
            }
            case 7: {
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Maps the key with translateKey and dispatches on state, not on the layout. Across states,
     * action 1 steps a vertical cursor back and 6 forward, 2 and 5 step a horizontal choice back
     * and forward, -6 and 8 select, and -7 backs out.
     */
    @Override // Base screen method
    public final void handleKeyPress(int key) {
        // Keys are dropped while the controller reports input blocked or while its command queue
        // still holds a sequence.
        if (this.app.controller.inputBlocked) {
            return;
        }
        if (this.app.controller.commandQueue.sequence.length > 0) {
            return;
        } else {
            int action = this.translateKey(key);
            switch (this.state) {
                default: {
                    break;
                }
                // State 8, volume: levels run 0 to 9 and the session receives ten times the level;
                // the level on entry was saved in GameUtil.initialVolume.
                case 8: {
                    switch (action) {
                        // Backing out restores the saved level and matches the mute state to it: a
                        // muted session with a positive saved level is unmuted and restarted with
                        // play(0, -1), while a zero level mutes and stops it.
                        case -7: {
                            GameUtil.volume = GameUtil.initialVolume;
                            this.app.session.setVolume(GameUtil.initialVolume * 10);
                            if (this.app.session.isMuted() && GameUtil.initialVolume > 0) {
                                this.app.session.setMuted(false);
                                this.app.session.play(0, -1);
                            } else if (GameUtil.volume <= 0) {
                                this.app.session.setMuted(true);
                                this.app.session.stop();
                            }
                            this.state = 0;
                            this.animPlayer.setSequence(0);
                            break;
                        }
                        // Lowers by one down to 0; reaching 0 mutes the session and clears it.
                        case 2: {
                            if (GameUtil.volume > 0) {
                                GameUtil.volume -= 1;
                                this.app.session.setVolume(GameUtil.volume * 10);
                            }
                            if (GameUtil.volume <= 0 && !this.app.session.isMuted()) {
                                this.app.session.setMuted(true);
                                this.app.session.clear();
                            }
                            break;
                        }
                        // Raises by one up to 9, and any press while muted unmutes and restarts
                        // playback so sound follows the bar.
                        case 5: {
                            if (GameUtil.volume < 9) {
                                GameUtil.volume += 1;
                                this.app.session.setVolume(GameUtil.volume * 10);
                            }
                            if (this.app.session.isMuted()) {
                                this.app.session.setMuted(false);
                                this.app.session.play(0, -1);
                            }
                            break;
                        }
                        // Keeps the current level and passes saveSettings 0 for silent or 1 for
                        // sound before returning to the main menu.
                        case -6:
                        case 8: {
                            if (GameUtil.volume == 0) {
                                GameUtil.saveSettings(true, this.app, 0);
                            } else {
                                GameUtil.saveSettings(true, this.app, 1);
                            }
                            this.state = 0;
                            this.animPlayer.setSequence(0);
                            break;
                        }
                    }
                    break;
                }
                // State 10, the property list; scrolling follows the same rules as the other lists
                // but over entries.
                case 10: {
                    switch (action) {
                        // Leaving clears entries and introCount so the next visit loads the
                        // properties again without duplicating rows.
                        case -7: {
                            this.entries.removeAllElements();
                            this.introCount = 0;
                            this.menuIndex = 0;
                            this.scrollOffset = 0;
                            this.cursorIndex = 0;
                            this.state = 0;
                            this.animPlayer.setSequence(0);
                            break;
                        }
                        // At the top row with rows hidden above, scroll instead of moving;
                        // otherwise move up, stopping at 0.
                        case 1: {
                            if (this.cursorIndex == 0 && this.scrollOffset > 0) {
                                this.scrollOffset -= 1;
                            } else {
                                this.cursorIndex = --this.cursorIndex < 0 ? 0 : this.cursorIndex;
                            }
                            break;
                        }
                        // visibleItems is the last cursor row (rows - 1). At that row with more
                        // below, scroll; otherwise step down, capped at the last row, or at the
                        // last element for short lists. Example: 5 rows and 7 entries: the cursor
                        // goes 0 to 4, then scrollOffset goes to 1 and 2 and stops, since 2 + 4 is
                        // the last index.
                        case 6: {
                            int visibleItems = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 0) / 20 - 1;
                            if (this.cursorIndex == visibleItems && this.scrollOffset + this.cursorIndex < this.entries.size() - 1) {
                                this.scrollOffset += 1;
                            } else if (this.entries.size() > visibleItems) {
                                this.cursorIndex = ++this.cursorIndex > visibleItems ? visibleItems : this.cursorIndex;
                            } else {
                                this.cursorIndex = ++this.cursorIndex > this.entries.size() - 1 ? this.entries.size() - 1 : this.cursorIndex;
                            }
                            break;
                        }
                        // Stores the absolute row in resultCode and fires trigger 200 plus that
                        // row, so the third row fires "202".
                        case -6:
                        case 8: {
                            ((GameApp)this.app).controller.resultCode = this.cursorIndex + this.scrollOffset;
                            ((GameApp)this.app).controller.checkConditional(new String[]{"trigger", new StringBuffer().append("").append(200 + ((GameApp)this.app).controller.resultCode).toString()}, false);
                            break;
                        }
                    }
                    break;
                }
                // State 2, skill view: left and right cycle the member and reload their skills;
                // cursor and scroll are left as they are because layout 1 only shows the first
                // five rows.
                case 2: {
                    switch (action) {
                        case -7: {
                            this.state = 0;
                            this.animPlayer.setSequence(0);
                            break;
                        }
                        case 2: {
                            if (--this.equipIndex < 0) {
                                this.equipIndex = this.app.controller.party.size() - 1;
                            }
                            FontLoader.fillSkillList(((Fighter)this.app.controller.party.elementAt(this.equipIndex)).skills, this.itemList, 0);
                            break;
                        }
                        case 5: {
                            if (++this.equipIndex > this.app.controller.party.size() - 1) {
                                this.equipIndex = 0;
                            }
                            FontLoader.fillSkillList(((Fighter)this.app.controller.party.elementAt(this.equipIndex)).skills, this.itemList, 0);
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    // One item category per equipment slot, so slot n lists category 10 + n;
                    // equipSlotCount must be at most 5, the length of this table.
                    short[][] filter = {{10}, {11}, {12}, {13}, {14}};
                    // -1 is slot mode, where the cursor walks the slots; any other value is the
                    // slot whose candidates are listed.
                    if (this.slotIndex == -1) {
                        switch (action) {
                            // Leaving also clears selectedItem, which layout 0 would otherwise
                            // read as a pending target choice.
                            case -7: {
                                this.selectedItem = null;
                                this.state = 0;
                                this.animPlayer.setSequence(0);
                                break;
                            }
                            // Changing member keeps the candidate list, since the category depends
                            // only on the slot.
                            case 2: {
                                if (--this.equipIndex < 0) {
                                    this.equipIndex = this.app.controller.party.size() - 1;
                                }
                                break;
                            }
                            case 5: {
                                if (++this.equipIndex > this.app.controller.party.size() - 1) {
                                    this.equipIndex = 0;
                                }
                                break;
                            }
                            case 1: {
                                // Moving across slots wraps over equipSlotCount and rebuilds the
                                // candidates for the new slot, with the unequip label 卸下装备 (remove
                                // equipment) inserted at index 0 every time.
                                if (--this.cursorIndex < 0) {
                                    this.cursorIndex = GameUtil.equipSlotCount - 1;
                                }
                                FontLoader.fillEquipment(filter[this.cursorIndex], this.itemList);
                                this.itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                                break;
                            }
                            case 6: {
                                if (++this.cursorIndex > GameUtil.equipSlotCount - 1) {
                                    this.cursorIndex = 0;
                                }
                                FontLoader.fillEquipment(filter[this.cursorIndex], this.itemList);
                                this.itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                                break;
                            }
                            // Enters candidate mode for the slot under the cursor; cursorIndex now
                            // counts candidate rows from 0, and the list already matches this
                            // slot.
                            case -6:
                            case 8: {
                                this.slotIndex = this.cursorIndex;
                                this.cursorIndex = 0;
                                break;
                            }
                        }
                    } else {
                        switch (action) {
                            // Back to slot mode puts the cursor on slot 0, so the list is rebuilt
                            // for filter[0] to match it.
                            case -7: {
                                this.slotIndex = -1;
                                this.scrollOffset = 0;
                                this.cursorIndex = 0;
                                this.selectedItem = null;
                                FontLoader.fillEquipment(filter[this.cursorIndex], this.itemList);
                                this.itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                                break;
                            }
                            case 1: {
                                if (this.cursorIndex == 0 && this.scrollOffset > 0) {
                                    this.scrollOffset -= 1;
                                } else {
                                    this.cursorIndex = --this.cursorIndex < 0 ? 0 : this.cursorIndex;
                                }
                                // Restart the description marquee for the newly selected row.
                                this.textScroll = -20;
                                break;
                            }
                            case 6: {
                                // Uses rectangle 1, where layout 3 draws the candidates.
                                int visibleItems = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 1) / 20 - 1;
                                if (this.cursorIndex == visibleItems && this.scrollOffset + this.cursorIndex < this.itemList.size() - 1) {
                                    this.scrollOffset += 1;
                                } else if (this.itemList.size() > visibleItems) {
                                    this.cursorIndex = ++this.cursorIndex > visibleItems ? visibleItems : this.cursorIndex;
                                } else {
                                    this.cursorIndex = ++this.cursorIndex > this.itemList.size() - 1 ? this.itemList.size() - 1 : this.cursorIndex;
                                }
                                this.textScroll = -20;
                                break;
                            }
                            case -6:
                            case 8: {
                                Fighter fighter = (Fighter)this.app.controller.party.elementAt(this.equipIndex);
                                // Row 0 unequips: the slot's item is looked up, passed to equip
                                // with false, and the slot set to 0, then slot mode resumes at
                                // slot 0. An empty slot makes this press do nothing.
                                if (this.scrollOffset + this.cursorIndex == 0) {
                                    if (fighter.equipped[this.slotIndex] != 0) {
                                        this.selectedItem = FontLoader.getItem(fighter.equipped[this.slotIndex]);
                                        fighter.equip(this.selectedItem, false);
                                        fighter.equipped[this.slotIndex] = 0;
                                        this.slotIndex = -1;
                                        this.scrollOffset = 0;
                                        this.cursorIndex = 0;
                                        FontLoader.fillEquipment(filter[this.cursorIndex], this.itemList);
                                        this.itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                                    }
                                } else {
                                    this.selectedItem = (ItemData)this.itemList.elementAt(this.scrollOffset + this.cursorIndex);
                                    // Other rows equip only when effects[1] matches the member's
                                    // jobId and the required level at effects[length-5] does not
                                    // exceed getStat(0, 0); a failure shows "wrong class" or
                                    // "level too low" and stays in candidate mode.
                                    if (this.selectedItem.effects[1] != fighter.jobId) {
                                        this.app.controller.checkConditional(new String[]{"info", "职业错误，无法装备"}, false);
                                    } else if (this.selectedItem.effects[this.selectedItem.effects.length - 5] > fighter.getStat(0, 0)) {
                                        this.app.controller.checkConditional(new String[]{"info", "等级不足，无法装备"}, false);
                                    } else {
                                        // After equipping, slot mode resumes at slot 0 with its
                                        // list rebuilt.
                                        fighter.equip(this.selectedItem, true);
                                        this.slotIndex = -1;
                                        this.scrollOffset = 0;
                                        this.cursorIndex = 0;
                                        FontLoader.fillEquipment(filter[this.cursorIndex], this.itemList);
                                        this.itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    // State 3, items: three tabs, each a set of item categories passed to
                    // fillItemList: 0..7, 10..14 and 30.
                    short[][] filter = {{0, 1, 2, 3, 4, 5, 6, 7}, {10, 11, 12, 13, 14}, {30}};
                    if (this.selectedItem == null) {
                        switch (action) {
                            // Leaving sets menuIndex to 2 so the main-menu highlight returns to
                            // the items row.
                            case -7: {
                                this.state = 0;
                                this.animPlayer.setSequence(0);
                                this.menuIndex = 2;
                                break;
                            }
                            case 2: {
                                // Tab change wraps within 0..2, resets scroll, cursor and marquee,
                                // and reloads the list for the new tab.
                                if (--this.slotIndex < 0) {
                                    this.slotIndex = 2;
                                }
                                this.scrollOffset = 0;
                                this.cursorIndex = 0;
                                this.textScroll = -20;
                                FontLoader.fillItemList(filter[this.slotIndex], this.itemList, 0);
                                break;
                            }
                            case 5: {
                                if (++this.slotIndex > 2) {
                                    this.slotIndex = 0;
                                }
                                this.scrollOffset = 0;
                                this.cursorIndex = 0;
                                this.textScroll = -20;
                                FontLoader.fillItemList(filter[this.slotIndex], this.itemList, 0);
                                break;
                            }
                            case 1: {
                                if (this.cursorIndex == 0 && this.scrollOffset > 0) {
                                    this.scrollOffset -= 1;
                                } else {
                                    this.cursorIndex = --this.cursorIndex < 0 ? 0 : this.cursorIndex;
                                }
                                this.textScroll = -20;
                                break;
                            }
                            case 6: {
                                int visibleItems = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 0) / 20 - 1;
                                if (this.cursorIndex == visibleItems && this.scrollOffset + this.cursorIndex < this.itemList.size() - 1) {
                                    this.scrollOffset += 1;
                                } else if (this.itemList.size() > visibleItems) {
                                    this.cursorIndex = ++this.cursorIndex > visibleItems ? visibleItems : this.cursorIndex;
                                } else {
                                    this.cursorIndex = ++this.cursorIndex > this.itemList.size() - 1 ? this.itemList.size() - 1 : this.cursorIndex;
                                }
                                this.textScroll = -20;
                                break;
                            }
                            case -6:
                            case 8: {
                                // Only the first tab with a non-empty list can be used: target 0
                                // is preselected, the layout switches to the party overview, and
                                // the item is remembered.
                                if (this.slotIndex == 0 && this.itemList.size() > 0) {
                                    this.selectedSlot = 0;
                                    this.animPlayer.setSequence(0);
                                    this.selectedItem = (ItemData)this.itemList.elementAt(this.scrollOffset + this.cursorIndex);
                                }
                                break;
                            }
                        }
                    } else {
                        // Target handling depends on the chosen item's type; types 0 and 2 pick
                        // one member, types 1, 3 and 6 act on everyone, and other types match no
                        // branch.
                        switch (this.selectedItem.type) {
                            case 0:
                            case 2: {
                                switch (action) {
                                    // Cancel drops the item and returns to the item list layout.
                                    case -7: {
                                        this.selectedItem = null;
                                        this.animPlayer.setSequence(2);
                                        break;
                                    }
                                    case 1: {
                                        if (--this.selectedSlot < 0) {
                                            this.selectedSlot = this.app.controller.party.size() - 1;
                                        }
                                        break;
                                    }
                                    case 6: {
                                        if (++this.selectedSlot > this.app.controller.party.size() - 1) {
                                            this.selectedSlot = 0;
                                        }
                                        break;
                                    }
                                    case -6:
                                    case 8: {
                                        // Confirm on one member is refused with an info message
                                        // when the member is dead and the type is not 2, or for
                                        // type 0 when the item restores HP (effects[2] nonzero)
                                        // with HP full or restores MP (effects[3] nonzero) with MP
                                        // full.
                                        Fighter fighter = (Fighter)this.app.controller.party.elementAt(this.selectedSlot);
                                        if (fighter.dead && this.selectedItem.type != 2) {
                                            this.app.controller.checkConditional(new String[]{"info", "无法使用！"}, false);
                                            return;
                                        }
                                        if (fighter.getStat(3, 0) >= fighter.getStat(2, 3) && this.selectedItem.effects[2] != 0 && this.selectedItem.type == 0) {
                                            this.app.controller.checkConditional(new String[]{"info", "无法使用！"}, false);
                                            return;
                                        }
                                        if (fighter.getStat(5, 0) >= fighter.getStat(4, 3) && this.selectedItem.effects[3] != 0 && this.selectedItem.type == 0) {
                                            this.app.controller.checkConditional(new String[]{"info", "无法使用！"}, false);
                                            return;
                                        }
                                        if (fighter.getStat(5, 0) >= fighter.getStat(4, 3) && fighter.getStat(3, 0) >= fighter.getStat(2, 3) && this.selectedItem.effects[2] != 0 && this.selectedItem.effects[3] != 0 && this.selectedItem.type == 0) {
                                            this.app.controller.checkConditional(new String[]{"info", "无法使用！"}, false);
                                            return;
                                        }
                                        // Applies the item and takes one from stock with
                                        // addItem(id, -1), then returns to the list and reloads
                                        // the first tab.
                                        fighter.useItem(this.selectedItem);
                                        FontLoader.addItem(this.selectedItem.id, -1);
                                        this.selectedItem = null;
                                        this.animPlayer.setSequence(2);
                                        FontLoader.fillItemList(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, this.itemList, 0);
                                        // If the used-up item vanished and the selection now
                                        // points past the end, step back one row, scrolling if
                                        // scrolled and moving the cursor otherwise. Example: 3
                                        // items with the cursor on index 2, last unit used: size 2
                                        // ≤ 2, so the cursor moves to 1.
                                        if (this.itemList.size() <= this.cursorIndex + this.scrollOffset) {
                                            if (this.scrollOffset != 0) {
                                                this.scrollOffset -= 1;
                                            } else {
                                                this.cursorIndex -= 1;
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            
                            case 1:
                            case 3:
                            case 6: {
                                switch (action) {
                                    case -7: {
                                        this.selectedItem = null;
                                        this.animPlayer.setSequence(2);
                                        break;
                                    }
                                    case -6:
                                    case 8: {
                                        // Party-wide types are applied to each member with no dead
                                        // or full checks, consume one unit, and reset the list to
                                        // its top.
                                        for (int idx = 0; idx < this.app.controller.party.size(); idx++) {
                                            ((Fighter)this.app.controller.party.elementAt(idx)).useItem(this.selectedItem);
                                        }
                                        FontLoader.addItem(this.selectedItem.id, -1);
                                        this.selectedItem = null;
                                        this.animPlayer.setSequence(2);
                                        FontLoader.fillItemList(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, this.itemList, 0);
                                        this.scrollOffset = 0;
                                        this.cursorIndex = 0;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                // State 9: -7 returns to the main menu and -6 calls app.quit(); action 8 is not
                // handled here. The layout is left alone because the overlay sits over the
                // main-menu layout.
                case 9: {
                    switch (action) {
                        case -7: {
                            this.state = 0;
                            break;
                        }
                        case -6: {
                            this.app.quit();
                            break;
                        }
                    }
                    break;
                }
                // State 6, save slots: the cursor wraps over three slots.
                case 6: {
                    switch (action) {
                        case -7: {
                            this.state = 0;
                            this.animPlayer.setSequence(0);
                            this.cursorIndex = 0;
                            break;
                        }
                        case 1: {
                            if (--this.cursorIndex < 0) {
                                this.cursorIndex = 2;
                            }
                            break;
                        }
                        case 6: {
                            if (++this.cursorIndex > 2) {
                                this.cursorIndex = 0;
                            }
                            break;
                        }
                        case -6:
                        case 8: {
                            // Saves into slot cursorIndex + 1, so 1 to 3, passing
                            // app.gameUtil.saveAllowed, and reports "saved" or "cannot save" with
                            // an info message.
                            if (this.app.controller.saveGame(this.cursorIndex + 1, this.app.gameUtil.saveAllowed)) {
                                this.app.controller.checkConditional(new String[]{"info", "存档成功"}, false);
                            } else {
                                this.app.controller.checkConditional(new String[]{"info", "无法存档"}, false);
                            }
                            break;
                        }
                    }
                    break;
                }
                // State 5, skill upgrade: without a selected skill the keys move over the list;
                // with one the upgrade page is open.
                case 5: {
                    if (this.selectedItem == null) {
                        switch (action) {
                            case -7: {
                                this.state = 0;
                                this.animPlayer.setSequence(0);
                                break;
                            }
                            case 2: {
                                // Changing member reloads their skills and resets cursor, scroll
                                // and marquee, since the old row may not exist in the new list.
                                if (--this.equipIndex < 0) {
                                    this.equipIndex = this.app.controller.party.size() - 1;
                                }
                                FontLoader.fillSkillList(((Fighter)this.app.controller.party.elementAt(this.equipIndex)).skills, this.itemList, 0);
                                this.cursorIndex = 0;
                                this.scrollOffset = 0;
                                this.textScroll = -20;
                                break;
                            }
                            case 5: {
                                if (++this.equipIndex > this.app.controller.party.size() - 1) {
                                    this.equipIndex = 0;
                                }
                                FontLoader.fillSkillList(((Fighter)this.app.controller.party.elementAt(this.equipIndex)).skills, this.itemList, 0);
                                this.cursorIndex = 0;
                                this.scrollOffset = 0;
                                this.textScroll = -20;
                                break;
                            }
                            case 1: {
                                if (this.cursorIndex == 0 && this.scrollOffset > 0) {
                                    this.scrollOffset -= 1;
                                } else {
                                    this.cursorIndex = --this.cursorIndex < 0 ? 0 : this.cursorIndex;
                                }
                                this.textScroll = -20;
                                break;
                            }
                            case 6: {
                                int visibleItems = this.animPlayer.getSlotHeight(this.animPlayer.currentFrame(), 0) / 20 - 1;
                                if (this.cursorIndex == visibleItems && this.scrollOffset + this.cursorIndex < this.itemList.size() - 1) {
                                    this.scrollOffset += 1;
                                } else if (this.itemList.size() > visibleItems) {
                                    this.cursorIndex = ++this.cursorIndex > visibleItems ? visibleItems : this.cursorIndex;
                                } else {
                                    this.cursorIndex = ++this.cursorIndex > this.itemList.size() - 1 ? this.itemList.size() - 1 : this.cursorIndex;
                                }
                                this.textScroll = -20;
                                break;
                            }
                            case -6:
                            case 8: {
                                // An empty list selects nothing.
                                if (this.itemList.size() == 0) {
                                    return;
                                }
                                this.selectedItem = (ItemData)this.itemList.elementAt(this.scrollOffset + this.cursorIndex);
                                break;
                            }
                        }
                    } else {
                        switch (action) {
                            case -7: {
                                // Cancel closes the upgrade page and returns to the list.
                                this.selectedItem = null;
                                break;
                            }
                            case -6:
                            case 8: {
                                // The record tail is read as: length-4 current level, length-3 max
                                // level, length-2 next skill id, length-1 cost; the member level
                                // needed is length-5 of the next skill's own record.
                                short requiredLevel = FontLoader.getItem(this.selectedItem.effects[this.selectedItem.effects.length - 2]).effects[FontLoader.getItem(this.selectedItem.effects[this.selectedItem.effects.length - 2]).effects.length - 5];
                                short curEndLevel = this.selectedItem.effects[this.selectedItem.effects.length - 4];
                                short maxEndLevel = this.selectedItem.effects[this.selectedItem.effects.length - 3];
                                short nextItem = this.selectedItem.effects[this.selectedItem.effects.length - 2];
                                short upgradeCost = this.selectedItem.effects[this.selectedItem.effects.length - 1];
                                Fighter fighter = (Fighter)this.app.controller.party.elementAt(this.equipIndex);
                                // Checks run in order: maximum already reached, member level too
                                // low (the message includes the level needed), then not enough
                                // money.
                                if (curEndLevel == maxEndLevel) {
                                    this.app.controller.checkConditional(new String[]{"info", "已达到最高等级！"}, false);
                                } else if (requiredLevel > fighter.getStat(0, 0)) {
                                    this.app.controller.checkConditional(new String[]{"info", new StringBuffer().append("等级不足！\\n需要").append(requiredLevel).append("级").toString()}, false);
                                } else if (upgradeCost > this.app.controller.money) {
                                    this.app.controller.checkConditional(new String[]{"info", "金钱不足，请换取！"}, false);
                                    this.app.controller.checkConditional(new String[]{"ptext", "1", "41"}, false);
                                    this.app.controller.checkConditional(new String[]{"if", "result=1"}, false);
                                    this.app.controller.checkConditional(new String[]{"sendmsg", "21", "1", "0"}, false);
                                    this.app.controller.checkConditional(new String[]{"if", "result=1"}, false);
                                    this.app.controller.checkConditional(new String[]{"info", "发送成功！\\n得到50000金"}, false);
                                    this.app.controller.checkConditional(new String[]{"money", "50000"}, false);
                                    this.app.controller.checkConditional(new String[]{"end"}, false);
                                    this.app.controller.checkConditional(new String[]{"if", "result=0"}, false);
                                    this.app.controller.checkConditional(new String[]{"info", "短信发送失败\\n无法换取！"}, false);
                                    this.app.controller.checkConditional(new String[]{"end"}, false);
                                    this.app.controller.checkConditional(new String[]{"end"}, false);
                                } else {
                                    // Pays the cost and swaps the skill's id for the next one at
                                    // its first match; the scan stops at the first 0 entry, which
                                    // ends the used part of skills.
                                    this.app.controller.money -= upgradeCost;
                                    for (int idx = 0; idx < fighter.skills.length && fighter.skills[idx] != 0; idx++) {
                                        if (fighter.skills[idx] == this.selectedItem.id) {
                                            fighter.skills[idx] = (short)nextItem;
                                            // The list is reloaded right away so the new level and
                                            // description show.
                                            FontLoader.fillSkillList(fighter.skills, this.itemList, 0);
                                            break;
                                        }
                                    }
                                    // Closing the page happens after any successful upgrade, even
                                    // if no matching skill was found.
                                    this.selectedItem = null;
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                // State 0, main menu: nine rows wrapping over 0..8.
                case 0: {
                    switch (action) {
                        case 1: {
                            if (--this.menuIndex < 0) {
                                this.menuIndex = 8;
                            }
                            break;
                        }
                        case 6: {
                            if (++this.menuIndex > 8) {
                                this.menuIndex = 0;
                            }
                            break;
                        }
                        case -7: {
                            // Backing out of the main menu runs the "stage" command with arguments
                            // 4 and 0.
                            this.app.controller.checkConditional(new String[]{"stage", String.valueOf(4), "0"}, false);
                            break;
                        }
                        case -6:
                        case 8: {
                            // Each row sets its state, resets its list position and picks its
                            // layout sequence; rows 5 to 8 open save, load, volume and the quit
                            // prompt.
                            switch (this.menuIndex) {
                                case 0: {
                                    String entryText;
                                    // Reads properties SMS-Intro100 to SMS-Intro119 through
                                    // Midlet.getProperty, stopping at the first missing one. Each
                                    // value needs three spaces followed by a semicolon; the four
                                    // pieces between them are stored. Example: "2 ab 10 5;" gives
                                    // {"2", "ab", "10", "5"}. A missing separator makes indexOf
                                    // return -1 and substring throw.
                                    for (int idx = 100; idx < 120 && (entryText = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(idx).toString())) != null; idx++) {
                                        this.introCount += 1;
                                        int end1 = entryText.indexOf(' ');
                                        int end2 = entryText.indexOf(' ', end1 + 1);
                                        int end3 = entryText.indexOf(' ', end2 + 1);
                                        int end4 = entryText.indexOf(';');
                                        String name = entryText.substring(0, end1);
                                        String desc = entryText.substring(end1 + 1, end2);
                                        String level = entryText.substring(end2 + 1, end3);
                                        String price = entryText.substring(end3 + 1, end4);
                                        // Rows are appended to whatever entries already holds.
                                        this.entries.addElement(new String[]{name, desc, level, price});
                                    }
                                    this.scrollOffset = 0;
                                    this.cursorIndex = 0;
                                    this.state = 10;
                                    this.animPlayer.setSequence(8);
                                    break;
                                }
                                case 1: {
                                    this.scrollOffset = 0;
                                    this.cursorIndex = 0;
                                    this.state = 2;
                                    this.animPlayer.setSequence(1);
                                    // The skill view opens on the member last viewed, kept in
                                    // equipIndex.
                                    FontLoader.fillSkillList(((Fighter)this.app.controller.party.elementAt(this.equipIndex)).skills, this.itemList, 0);
                                    break;
                                }
                                case 2: {
                                    this.state = 3;
                                    this.selectedItem = null;
                                    // Tab 0 is the only tab whose items can be used, so the screen
                                    // opens there with its categories loaded.
                                    this.slotIndex = 0;
                                    this.scrollOffset = 0;
                                    this.cursorIndex = 0;
                                    FontLoader.fillItemList(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, this.itemList, 0);
                                    this.animPlayer.setSequence(2);
                                    break;
                                }
                                case 3: {
                                    this.state = 4;
                                    this.selectedItem = null;
                                    this.slotIndex = -1;
                                    this.scrollOffset = 0;
                                    this.cursorIndex = 0;
                                    // Equipment opens in slot mode on slot 0, with category 10 and
                                    // the unequip label, matching filter[0] of state 4.
                                    FontLoader.fillEquipment(new short[]{10}, this.itemList);
                                    this.itemList.insertElementAt(new String[]{"卸下装备"}, 0);
                                    this.animPlayer.setSequence(3);
                                    break;
                                }
                                case 4: {
                                    // The upgrade list opens on the member in equipIndex;
                                    // slotIndex -1 leaves the item-tab and equipment-slot meanings
                                    // unused here.
                                    FontLoader.fillSkillList(((Fighter)this.app.controller.party.elementAt(this.equipIndex)).skills, this.itemList, 0);
                                    this.slotIndex = -1;
                                    this.scrollOffset = 0;
                                    this.cursorIndex = 0;
                                    this.state = 5;
                                    this.animPlayer.setSequence(4);
                                    break;
                                }
                                case 5: {
                                    this.scrollOffset = 0;
                                    this.cursorIndex = 0;
                                    this.state = 6;
                                    this.animPlayer.setSequence(5);
                                    break;
                                }
                                case 6: {
                                    this.scrollOffset = 0;
                                    this.cursorIndex = 0;
                                    this.state = 7;
                                    this.animPlayer.setSequence(6);
                                    break;
                                }
                                case 7: {
                                    // Remember the level on entry so backing out of state 8 can
                                    // restore it.
                                    GameUtil.initialVolume = GameUtil.volume;
                                    this.state = 8;
                                    this.animPlayer.setSequence(7);
                                    break;
                                }
                                // Only the state changes; the main-menu layout stays and paint
                                // adds the quit overlay on top.
                                case 8: {
                                    this.state = 9;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // State 7, load slots: the same three-slot cursor as saving.
                case 7: {
                    switch (action) {
                        case -7: {
                            this.state = 0;
                            this.animPlayer.setSequence(0);
                            this.cursorIndex = 0;
                            break;
                        }
                        case 1: {
                            if (--this.cursorIndex < 0) {
                                this.cursorIndex = 2;
                            }
                            break;
                        }
                        case 6: {
                            if (++this.cursorIndex > 2) {
                                this.cursorIndex = 0;
                            }
                            break;
                        }
                        case -6:
                        case 8: {
                            // Confirm fires trigger 362 first, then loads slot cursorIndex + 1, so
                            // 1 to 3.
                            this.app.controller.checkConditional(new String[]{"trigger", "362"}, false);
                            this.app.controller.loadGame(this.cursorIndex + 1);
                            break;
                        }
                    }
                    break;
                }
            }
            return;
        }
    }
    
    /**
     * Releases are ignored; every menu reaction happens on key press.
     */
    @Override // Base screen method
    public final void onKeyRelease(int key) {
    }
}
