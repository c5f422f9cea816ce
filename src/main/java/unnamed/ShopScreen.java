package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends  BaseScreen implements Listener {
    /**
     * True means buying, with prices and the money icon. False means selling, showing stock minus
     * sold.
     */
    public static boolean cashMode = true;
    private BitmapFont icon;
    private Vector pending = null;
    public Vector pages = new Vector();
    private ListState list = null;
    private static final short[] allowedCodes = new short[] {
            0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };

    public final boolean paintItem(Graphics g, Object obj, int x, int y)
    {
        g.setClip(0, 0, 320, 240);
        // Vertical offsets that centre the 11 px digits and the 12 px icon inside a row.
        int digitsDy = Math.abs(DamageTable.rowHeight - 2 - 11) / 2;
        int iconDy = Math.abs(DamageTable.rowHeight - 2 - 12) / 2;

        // Custom drawing only applies in mode 1; other modes use ListMenu's default label.
        if(list.mode == 1) {
            ItemData item = (ItemData)obj;
            int margins[] = GameUtil.itemMargins(g, x, y, item);
            int reserved;
            // Pixels kept free on the right for the number, and the icon in cash mode, inside the
            // 150 px width. Cash mode with a 10 px arrow and no margin reserves 50, so 40 px text
            // starts at x + 30.
            reserved = cashMode?40:21;
            reserved += list.getArrowWidth() - margins[2];

            GameUtil.drawText(g, item.name, x+
                    (150 - reserved - GameUtil.textWidth(item.name)) / 2, y);

            int num = 0;
            int wd = 0;
            if(cashMode) {
                num = item.price;
                wd = 12;
                icon.drawTile(g, 0, x + (150 - list.getArrowWidth() - icon.getWidth() - 1), y + iconDy);
            } else{
                num = item.stock - item.sold;
                wd = 0;
            }
            // Entries sold past their stock show 0 rather than a negative count.
            if(num<0){
                num = 0;
            }
            GameUtil.drawNumber(g, "system_11", x+
                    (150 - list.getArrowWidth() - wd), y + digitsDy, num, !cashMode, false);

            return true;
        }else
            return false;
    }

    /**
     * Drops entries where sold equals stock exactly. The i-- keeps the element that moves into the
     * freed slot from being skipped.
     */
    private void removeSoldOut() {
        FontLoader.filterItems(allowedCodes, pages, 2);
        for(int i = 0; i < pages.size(); i++){
            ItemData data = (ItemData) pages.elementAt(i);
            if(data.stock == data.sold){
                pages.removeElementAt(i--);
            }
        }
    }

    public final void paint(Graphics g){
        app.screen.paint(g);

        // Only the background is drawn while a message box is still pending.
        if(!(app.controller.sayBox.isReady())){
            return;
        }

        if(list.mode != 2)
            list.drawList(this, g, 5, 150);
        else
            list.drawList(this, g, 2, -1);

        // Money panel in the top-right corner.
        GameUtil.drawBorderWithColors(g, 221, 5, 96, 18,  GameUtil.panelColors);

        GameUtil.drawNumber(g, "system_11", 301, 9,
                app.controller.money, false, false);

        if(icon != null) {
            icon.drawTile(g, 0, 303, 7);
        }

    }

    public final void loadResources(){
        try {
            pending = new Vector();
            list = new ListState(new Vector[]{
                    null, pages, pending});
            list.animated = true;
            icon = new BitmapFont("/system/12.png", 12, 12);
            // The two choices in pending; update treats cursor 0 as the first of them.
            GameUtil.addItems(pending, new String[]{GameUtil.strings[14],
                    GameUtil.strings[15]}, null, null);
            list.rebuild();

            if(!cashMode){
                removeSoldOut();
            }
        }catch (Exception e){
            GameUtil.handleError("S_Shop err:" + e);
        }
    }

    public final void releaseResources(){
        pending = null;
        list = null;
        icon = null;
    }

    public final void update(){
        if(!(app.controller.sayBox.isReady())){
            return;
        }
        int r = list.pollKeys();
        // Cancel in the item list leaves the shop for scene 4.
        if(list.mode == 1 && r == 3) {
            app.controller.switchScene(4);
            return;
        }
        if(list.mode == 2) {
            if(r == 2) {
                if(list.cursor == 0) {
                    // The item is taken from the last element of entries.
                    ItemData item = (ItemData)list.entries.
                            elementAt(list.entries.size() - 1);
                    if(cashMode) {
                        if(app.controller.money >= item.price) {
                            // An item trigger takes the place of the purchase: no money or stock
                            // changes.
                            if(triggerEvent(item, true)) {
                                list.result = 1;
                                return;
                            }
                            // Money is only charged when adjustStock returns false; otherwise
                            // message 16 is shown instead.
                            if(!FontLoader.adjustStock(item.id, 1)) {
                                app.controller.money -= item.price;
                            }else
                                app.controller.say(-1, GameUtil.strings[16], null, true);
                        }else{
                            // not enough money: queue a script offering to buy money by SMS
                            app.controller.
                                    checkConditional(new String[]{"info", "金钱不足，请换取！"}, false);
                            app.controller.
                                    checkConditional(new String[]{"ptext", "1", "41"}, false);
                            app.controller.
                                    checkConditional(new String[]{"if", "result=1"}, false);
                            app.controller.
                                    checkConditional(new String[]{"sendmsg", "21", "1", "0"}, false);
                            app.controller.
                                    checkConditional(new String[]{"if", "result=1"}, false);
                            app.controller.
                                    checkConditional(new String[]{"info", "发送成功！\\n得到50000金"}, false);
                            app.controller.
                                    checkConditional(new String[]{"money", "50000"}, false);
                            app.controller.
                                    checkConditional(new String[]{"end"}, false);
                            app.controller.
                                    checkConditional(new String[]{"if", "result=0"}, false);
                            app.controller.
                                    checkConditional(new String[]{"info", "短信发送失败\\n无法换取！"}, false);
                            app.controller.
                                    checkConditional(new String[]{"end"}, false);
                            app.controller.
                                    checkConditional(new String[]{"end"}, false);
                        }
                    }else{
                        if(triggerEvent(item, false)){
                            list.result = 1;
                            return;
                        }
                        app.controller.money += item.salePrice;
                        FontLoader.adjustStock(item.id, -1);
                        // Sold-out entries are removed right away so they leave the list after
                        // this sale.
                        removeSoldOut();
                    }
                }
                // Every confirm that gets here ends the dialog, whichever choice was picked.
                list.result = 1;
            }
        }
    }

    public final boolean keepsScreen(Graphics g){
        return true;
    }

    /**
     * Returning false makes ListMenu always draw the frame and the rows.
     */
    public final boolean skipBackground(Graphics g){
        return false;
    }

    /**
     * triggers holds pairs of code and value. The first pair with code 65 when buying, or 66 when
     * selling, fires and stops the search.
     */
    private boolean triggerEvent(ItemData item, boolean buy){
        if(item.triggers != null){
            for(int i = 0; i < item.triggers.length; i += 2 ) {
                if((item.triggers[i] == 65 && buy) ||
                        (item.triggers[i] == 66 && !buy)) {
                    app.controller.
                            checkConditional(new String[]{"trigger",
                                    "" + item.triggers[i+1]}, true);
                    return true;
                }
            }
        }
        return false;
    }
}
