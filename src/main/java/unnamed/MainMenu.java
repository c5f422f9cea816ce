/*
 * Runs the title screen as a small state machine with five live states: a sound on/off prompt
 * (251), the main menu (1), a volume adjuster (255), and a promotional panel that is built once
 * (253) and then shown (252). handleKeyPress changes only the state, the cursor and the sound
 * settings. update acts on a confirmed menu choice or builds the panel. paint draws the current
 * state and, for the menu and volume states, a footer of soft-key labels. loadResources must run
 * before the menu is painted, since it creates the renderer and sets the item height.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends BaseScreen implements Listener
{
    private Image menuImage;
    private Image backgroundImage;
    /**
     * Starts at 251 (sound prompt); loadResources jumps straight to 1 when the menu has been
     * entered before.
     */
    private int state;
    private int menuX;
    private int menuY;
    /**
     * Height of one item's strip in menu.png, which holds every item stacked vertically.
     */
    private int itemHeight;
    private boolean useCompactLayout;
    /**
     * Whichever key table the constructor chose; update compares its entries by reference, so it
     * must keep pointing at one of the two constant arrays.
     */
    private String[] menuKeys;
    private ListState menu;
    /**
     * Indices 0-3 hold "1" to "4" in both tables, so update handles those by cursor position and
     * looks up keys only from index 4 on.
     */
    private static final String[] shortMenuKeys = { "1", "2", "3", "4", "5", "6" };
    /**
     * Used when a WAP link exists, placing "7" at index 5 ahead of "6".
     */
    private static final String[] fullMenuKeys = { "1", "2", "3", "4", "5", "7", "6" };
    private static final int[] menuFlags = { 0, 2, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Number of menu entries, used to slice menu.png into equal rows.
     */
    private int itemCount;
    private Vector leftItems;
    private Vector rightItems;
    private MenuRenderer renderer;
    private MessageBox textPanel;
    /**
     * Link of the chosen promotional entry; may be null or empty.
     */
    private String url;
    private Image panelImage;
    private int panelWidth;
    /**
     * Computed as four text lines plus 4 pixels; see update case 253.
     */
    private int panelContentHeight;
    private int panelRows;
    /**
     * Y of the panel's text area; with a panel image, the image is centred in the space above this
     * line.
     */
    private int panelTop;
    /**
     * Non-null only when the chosen entry has a non-empty link; it gates both the left button
     * label and the open-link action.
     */
    private String downloadLabel;
    
    public MainMenu() {
        this.state = 251;
        this.menuX = 0;
        this.menuY = 0;
        this.useCompactLayout = false;
        this.leftItems = new Vector();
        this.rightItems = new Vector();
        this.url = null;
        this.panelImage = null;
        this.panelWidth = 0;
        this.panelContentHeight = 0;
        this.panelRows = 0;
        this.panelTop = 0;
        this.downloadLabel = null;
        this.itemCount = 0;
        // The left vector takes the menu keys below, and the right vector takes the three date
        // labels added in loadResources.
        this.menu = new ListState(new Vector[] { null, this.leftItems, this.rightItems, null, null });
        // Both vectors are new and empty here, so these clears do not change them.
        this.leftItems.removeAllElements();
        this.rightItems.removeAllElements();
        // Without a WAP URL the six-entry table is used, which has no "7" link entry.
        if (!GameUtil.hasWapUrl) {
            GameUtil.addItems(this.leftItems, MainMenu.shortMenuKeys, null, MainMenu.menuFlags);
            this.menuKeys = MainMenu.shortMenuKeys;
            this.itemCount = MainMenu.shortMenuKeys.length;
        }
        else {
            GameUtil.addItems(this.leftItems, MainMenu.fullMenuKeys, null, MainMenu.menuFlags);
            this.menuKeys = MainMenu.fullMenuKeys;
            this.itemCount = MainMenu.fullMenuKeys.length;
        }
    }
    
    public final void loadResources() {
        try {
            this.app.controller.loadDateInfo();
            // Adds the three date labels loaded just above as the entries of the second list,
            // whose selection update passes to loadGame.
            GameUtil.addItems(this.rightItems, new String[] { this.app.controller.dateLabels[0], this.app.controller.dateLabels[1], this.app.controller.dateLabels[2] }, null, null);
            // A value of 1 means this menu was shown before, so the sound prompt is skipped.
            if (this.app.menuEntered == 1) {
                this.state = 1;
            }
            this.app.menuEntered = 1;
            this.backgroundImage = GameScreen.loadImage("/logoback.png");
            this.menuImage = GameScreen.loadImage("/menu.png");
            // Music starts here only when the prompt is already past, because in state 251 the
            // player's answer starts or mutes it.
            if (!this.app.session.isMuted() && this.state != 251) {
                this.app.session.play(0, -1);
            }
            // Worked example: a 180-pixel menu.png with 6 entries gives 30-pixel rows; a zero
            // itemCount would throw, but the constructor always sets 6 or 7.
            this.itemHeight = this.menuImage.getHeight() / this.itemCount;
            // Centres the menu strip on the 320-pixel-wide screen.
            this.menuX = (320 - this.menuImage.getWidth()) / 2;
            // With 30-pixel rows this gives 240 - 30 - 10 = 200, one row height above the bottom
            // margin.
            this.menuY = 240 - this.itemHeight - 10;
            // The compact layout is used only when both compact coordinates are set;
            // skipBackground then draws with the loaded font instead of slices of menu.png.
            if (GameUtil.compactMenuX != 0 && GameUtil.compactMenuY != 0) {
                this.useCompactLayout = true;
                FontLoader.load("system_9");
            }
            (this.renderer = new MenuRenderer(this)).init(this.backgroundImage, this.menuImage, this.menu, this.useCompactLayout);
            this.renderer.setOrigin(this.menuX, this.menuY);
        }
        catch (Exception e) {
            GameUtil.handleError("setEnable:" + e);
        }
    }
    
    public final void handleKeyPress(final int keyCode) {
        final int translateKey = this.translateKey(keyCode);
        // Not chained with the checks below, so a key that leaves this state is also run through
        // the state-1 switch, where -6 and -7 hit the default and return.
        if (this.state == 251) {
            switch (translateKey) {
                case -7: {
                    // -7 answers the prompt by muting, and saves volume 0 with flag 0.
                    this.app.session.setMuted(true);
                    GameUtil.volume = 0;
                    GameUtil.saveSettings(true, this.app, 0);
                    this.state = 1;
                    InputState.reset();
                    break;
                }
                case -6: {
                    // -6 turns sound on; a stored volume of 0 is raised to 1 so the music can be
                    // heard.
                    this.app.session.setMuted(false);
                    if (GameUtil.volume == 0) {
                        GameUtil.volume = 1;
                    }
                    this.app.session.play(0, -1);
                    this.state = 1;
                    InputState.reset();
                    GameUtil.saveSettings(true, this.app, 1);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (this.state == 252) {
            switch (translateKey) {
                case -7: {
                    // On the promotional panel, -7 always leaves the application.
                    this.app.quit();
                    return;
                }
                case -6:
                case 8: {
                    // Confirming opens the link only when a download label exists; a failed
                    // platform request is ignored and the app still quits.
                    if (this.downloadLabel != null) {
                        try {
                            Midlet.instance.platformRequest(this.url);
                        }
                        catch (Exception ex) {}
                        this.app.quit();
                        return;
                    }
                    break;
                }
                case 1:
                case 6: {
                    // Keys 1 and 6 are passed to the text panel for scrolling.
                    this.textPanel.scroll(translateKey);
                    return;
                }
            }
        }
        else {
            if (this.state == 1) {
                switch (translateKey) {
                    // Codes 2 and 5 move the cursor back and forward; other keys do nothing, and
                    // selection is read later from ListState.pollKeys in update.
                    case 2: {
                        this.menu.moveCursor(-1);
                        return;
                    }
                    case 5: {
                        this.menu.moveCursor(1);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            if (this.state == 255) {
                switch (translateKey) {
                    case -7: {
                        GameUtil.volume = GameUtil.initialVolume;
                        // Volume runs 0 to 9 and is scaled by 10 for the session, so level 3
                        // becomes 30.
                        this.app.session.setVolume(10 * GameUtil.initialVolume);
                        if (this.app.session.isMuted() && GameUtil.initialVolume > 0) {
                            this.app.session.setMuted(false);
                            this.app.session.play(0, -1);
                        }
                        else if (GameUtil.volume <= 0) {
                            this.app.session.setMuted(true);
                            this.app.session.stop();
                        }
                        InputState.reset();
                        this.state = 1;
                        break;
                    }
                    case -6:
                    case 8: {
                        // Confirming keeps the current level and saves flag 0 when it is zero,
                        // else 1.
                        if (GameUtil.volume == 0) {
                            GameUtil.saveSettings(true, this.app, 0);
                        }
                        else {
                            GameUtil.saveSettings(true, this.app, 1);
                        }
                        InputState.reset();
                        this.state = 1;
                        return;
                    }
                    case 2: {
                        // Stepping down stops at 0, and reaching 0 mutes and clears the session.
                        if (GameUtil.volume > 0) {
                            --GameUtil.volume;
                            this.app.session.setVolume(10 * GameUtil.volume);
                        }
                        if (GameUtil.volume <= 0 && !this.app.session.isMuted()) {
                            this.app.session.setMuted(true);
                            this.app.session.clear();
                            return;
                        }
                        return;
                    }
                    case 5: {
                        // Stepping up stops at 9, and any press here unmutes and restarts the
                        // music if it was muted.
                        if (GameUtil.volume < 9) {
                            ++GameUtil.volume;
                            this.app.session.setVolume(10 * GameUtil.volume);
                        }
                        if (this.app.session.isMuted()) {
                            this.app.session.setMuted(false);
                            this.app.session.play(0, -1);
                            return;
                        }
                        return;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    public final void releaseResources() {
        this.backgroundImage = null;
        this.menuImage = null;
        this.renderer = null;
        // Drops the images and renderer before the collection request so their memory can be
        // reclaimed.
        System.gc();
        this.app.session.clear();
        InputState.reset();
    }
    
    public final void update() {
        switch (this.state) {
            case 1: {
                // Menu input is ignored while the say box is busy, including the error message
                // shown after a failed load.
                if (this.app.controller.sayBox.isReady()) {
                    final int key = this.menu.pollKeys();
                    final int cursor = this.menu.cursor;
                    // A key value of 2 from pollKeys is handled as a confirmed selection.
                    if (key == 2) {
                        if (this.menu.mode == 1) {
                            switch (cursor) {
                                case 0: {
                                    this.app.setTransition(true);
                                    // Cursor 0 starts a transition and fires the "0" trigger.
                                    this.app.controller.checkConditional(new String[] { "trigger", "0" }, false);
                                    break;
                                }
                                case 1: {
                                    break;
                                }
                                case 2: {
                                    this.app.setOverlay(true);
                                    break;
                                }
                                case 3: {
                                    this.app.setOverlay(false);
                                    break;
                                }
                                default: {
                                    // Menu keys are compared by identity against the constant key tables
                                    if (this.menuKeys[cursor] == "5") {
                                        this.state = 255;
                                        GameUtil.initialVolume = GameUtil.volume;
                                        break;
                                    }
                                    if (GameUtil.hasWapUrl && this.menuKeys[cursor] == "7") {
                                        try {
                                            Midlet.instance.platformRequest(Midlet.getProperty("WAPURL"));
                                            break;
                                        }
                                        catch (Exception ex2) {
                                            break;
                                        }
                                    }
                                    // When a promotional list exists, "6" shows it before
                                    // quitting; otherwise it quits at once.
                                    if (this.menuKeys[cursor] == "6") {
                                        if (GameController.moreGames != null) {
                                            this.state = 253;
                                            break;
                                        }
                                        this.app.quit();
                                    }
                                    break;
                                }
                            }
                        }
                        if (this.menu.mode == 2) {
                            // In the second list the cursor is zero-based but loadGame takes 1-3,
                            // so cursor 0 loads 1.
                            this.app.controller.checkConditional(new String[] { "trigger", "100" }, false);
                            // On failure, string 25 is shown and result stays unchanged.
                            if (!this.app.controller.loadGame(this.menu.cursor + 1)) {
                                this.app.controller.say(-1, GameUtil.strings[25], null, true);
                                return;
                            }
                            this.menu.result = 1;
                        }
                    }
                }
                return;
            }
            case 253: {
                // Builds the panel once per visit; the state then moves to 252 so the random pick
                // is not redone each frame.
                int textColor = GameUtil.textColor;
                this.textPanel = new MessageBox();
                this.panelWidth = 318;
                // Worked example: with lineHeight 16, content height is 68 and panelTop is 240 -
                // 68 - 2 - 16 - 10 = 144.
                this.panelContentHeight = (GameScreen.lineHeight << 2) + 4;
                this.panelRows = 2;
                this.panelTop = 240 - this.panelContentHeight - 2 - GameScreen.lineHeight - 10;
                // Entries are stored as triples: text, link, image name
                final int entry = GameUtil.randomMod(GameController.moreGames.size() / 3);
                try {
                    String element;
                    // An image name that is not empty loads that image and switches the text to
                    // white; an empty name keeps the normal text colour over the menu backdrop.
                    if ((element = (String) GameController.moreGames.elementAt(entry * 3 + 2)).length() > 0) {
                        this.panelImage = Image.createImage("/" + element);
                        textColor = 16777215;
                    }
                    else {
                        this.panelImage = null;
                        textColor = GameUtil.textColor;
                    }
                }
                catch (Exception ex) {}
                this.url = (String) GameController.moreGames.elementAt(entry * 3 + 1);
                if (this.url != null) {
                    this.downloadLabel = "\u4e0b\u8f7d";
                }
                else {
                    this.downloadLabel = null;
                }
                // An empty link is treated like a null one, so neither the download label nor the
                // open-link action is offered.
                if (this.url != null && this.url.length() <= 0) {
                    this.downloadLabel = null;
                }
                this.textPanel.setText((String) GameController.moreGames.elementAt(entry * 3), this.panelRows, this.panelTop, this.panelWidth, this.panelContentHeight, textColor, 20);
                this.state = 252;
                break;
            }
            case 254: {
                return;
            }
            default: {
                break;
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        switch (this.state) {
            case 1: {
                this.renderer.paint(graphics);
                break;
            }
            case 251: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                graphics.setColor(255, 255, 255);
                // The question is centred both ways on the black screen.
                BaseScreen.drawString(graphics, "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", (320 - GameUtil.textWidth("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f")) / 2, (240 - GameScreen.lineHeight) / 2, 20);
                final int n = 240 - GameScreen.lineHeight - 4;
                // Each button box is two wide characters plus 4 pixels wide, for example 28 pixels
                // when wideCharWidth is 12.
                GameUtil.drawBorderWithColors(graphics, 0, n, (GameScreen.wideCharWidth << 1) + 4, GameScreen.lineHeight + 4, GameUtil.panelColors);
                GameUtil.drawBorderWithColors(graphics, 320 - (GameScreen.wideCharWidth << 1) - 4, n, (GameScreen.wideCharWidth << 1) + 4, GameScreen.lineHeight + 4, GameUtil.panelColors);
                graphics.setColor(GameUtil.textColor);
                // The left label sits on the -6 side, which turns sound on; the right label sits
                // on the -7 side, which mutes.
                BaseScreen.drawString(graphics, "\u5f00\u542f", 2, n + 2, 20);
                BaseScreen.drawString(graphics, "\u5173\u95ed", 320 - (GameScreen.wideCharWidth << 1) - 2, n + 2, 20);
                return;
            }
            case 252: {
                graphics.setClip(0, 0, 320, 240);
                if (this.panelImage != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                    // The vertical term reduces to (panelTop - imageHeight) / 2, so with panelTop
                    // 144 and a 100-pixel image the top is at 22.
                    graphics.drawImage(this.panelImage, (320 - this.panelImage.getWidth()) / 2, (240 - (240 - this.panelTop) - this.panelImage.getHeight()) / 2, 20);
                }
                else {
                    // Without an image the menu stays visible behind a filled box that has a white
                    // outline.
                    this.renderer.paint(graphics);
                    graphics.setColor(GameUtil.moreGamesColors[2]);
                    graphics.fillRect(0, this.panelTop - 2, 319, this.panelContentHeight + 2);
                    graphics.setColor(16777215);
                    graphics.drawRect(0, this.panelTop - 2, 319, this.panelContentHeight + 2);
                }
                try {
                    this.textPanel.paint(graphics);
                    graphics.setClip(0, 0, 320, 240);
                    // The left button appears only when there is a link to open, but the right
                    // quit button is always drawn.
                    if (this.downloadLabel != null) {
                        GameUtil.drawBorder(graphics, 0, 240 - GameScreen.lineHeight - 5, (GameScreen.wideCharWidth << 1) + 4, GameScreen.lineHeight + 5, 0xFF000000 | GameUtil.panelColors[1]);
                    }
                    GameUtil.drawBorder(graphics, 320 - (GameScreen.wideCharWidth << 1) - 4, 240 - GameScreen.lineHeight - 5, (GameScreen.wideCharWidth << 1) + 4, GameScreen.lineHeight + 5, 0xFF000000 | GameUtil.panelColors[1]);
                    graphics.setColor(GameUtil.textColor);
                    if (this.downloadLabel != null) {
                        GameUtil.drawText(graphics, this.downloadLabel, 2, 240 - GameScreen.lineHeight - 3);
                    }
                    GameUtil.drawText(graphics, "\u9000\u51fa", 320 - (GameScreen.wideCharWidth << 1) - 2, 240 - GameScreen.lineHeight - 3);
                }
                catch (Exception ex2) {
                }
                // Returns early so the common footer below is not drawn over the panel's own
                // buttons.
                return;
            }
            case 255: {
                GameUtil.drawVolumeBar(graphics, 0, 0);
                break;
            }
            default: {
                break;
            }
        }
        final int n = 240 - GameScreen.lineHeight - 4;
        GameUtil.drawBorderWithColors(graphics, 0, n, (GameScreen.wideCharWidth << 1) + 4, GameScreen.lineHeight + 4, GameUtil.panelColors);
        // In the first menu list only the left label is shown; the right label appears in other
        // list modes and in the volume adjuster.
        if (this.menu.mode != 1 || this.state == 255) {
            GameUtil.drawBorderWithColors(graphics, 320 - (GameScreen.wideCharWidth << 1) - 4, n, (GameScreen.wideCharWidth << 1) + 4, GameScreen.lineHeight + 4, GameUtil.panelColors);
        }
        graphics.setColor(GameUtil.textColor);
        BaseScreen.drawString(graphics, "\u786e\u5b9a", 2, n + 2, 20);
        if (this.menu.mode != 1 || this.state == 255) {
            BaseScreen.drawString(graphics, "\u53d6\u6d88", 320 - (GameScreen.wideCharWidth << 1) - 2, n + 2, 20);
        }
    }
    
    public final boolean skipBackground(final Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        final int cursor = this.menu.cursor;
        // Picks the highlight position from the compact or title override when it is non-zero,
        // else from the computed menu origin.
        final int x = useCompactLayout?(GameUtil.compactMenuX != 0) ? GameUtil.compactMenuX : this.menuX:(GameUtil.titleMenuX != 0) ? GameUtil.titleMenuX : this.menuX;
        final int y = useCompactLayout?(GameUtil.compactMenuY != 0) ? GameUtil.compactMenuY : this.menuY:(GameUtil.titleMenuY != 0) ? GameUtil.titleMenuY : this.menuY;
        switch (this.menu.mode) {
            case 1: {
                // The compact layout draws with the font loaded in loadResources, moving down
                // compactRowStep pixels per cursor step.
                if (this.useCompactLayout) {
                    FontLoader.load("system_9").draw(graphics, x, y + cursor * GameUtil.compactRowStep);
                    break;
                }
                // Copies only the selected item's row from menu.png to the fixed spot; for example
                // cursor 2 with 30-pixel rows reads source y 60.
                EffectDrawer.drawRegion(graphics, this.menuImage, x, y, 0, cursor * this.itemHeight, this.menuImage.getWidth(), this.itemHeight);
                break;
            }
            case 2: {
                // Returns false for mode 2 and true for every other mode.
                return false;
            }
        }
        return true;
    }
    
    public final boolean paintItem(final Graphics graphics, final Object o, final int n, final int n2) {
        return false;
    }
}
