/*
 * Runs a premium-SMS purchase dialog on a 320x240 screen: the constructor picks the per-message
 * price, destination numbers and message bodies, either from the "/dcn.bin" table or from
 * application properties plus the SMS centre number. `start` resets the state for one purchase.
 * `paint` marks the dialog ready once a loading frame is drawn. `update`, polled each frame, then
 * builds the message list, shows the prompt and sends one SMS per confirmation from `onKey`. The
 * caller reads `status[0]` from `update`: "1" when the list is built, "2" once all messages are
 * sent or the user backs out after at least one paid message, and "3" when the user backs out
 * before that.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class SmsOrderDialog {
    /**
     * Array returned by `update`; only slot 0 is ever set, holding the result codes "1", "2" or
     * "3".
     */
    private String[] status;
    private String providerName;
    private String[] serviceNames;
    private String servicePhone;
    /**
     * 0 means properties and the SMS centre lookup drive the order; 1 means the "/dcn.bin" table
     * was loaded.
     */
    private int smsMode;
    private int itemId;
    /**
     * Slot 0 is "1" when the destination began with 'X' (then the suffix in slot 2 is cleared),
     * otherwise "0"; slots 1 and 2 wrap the message body, and slot 3 is the destination.
     */
    private String[] smsConfig;
    /**
     * Slot 0 is the free or placeholder message, and slots 1 onward each cost `smsPriceFen`.
     */
    private SmsItem[] orderItems;
    /**
     * Price of one message in hundredths of a yuan, so 200 is 2 yuan.
     */
    private int smsPriceFen;
    /**
     * 0 means the free message still comes first; 1 means paid messages are due.
     */
    private int stage = 0;
    private Hashtable configTable;
    private String description;
    private MessageBox messagePanel;
    private MessageBox loadingPanel;
    private String message;
    private int textX;
    private int textY;
    /**
     * The text area stops above a bottom strip, where `paint` draws the OK and back labels.
     */
    private int textWidth;
    private int textHeight;
    private boolean sendRequested;
    /**
     * Index of the next item in `orderItems` to send, and so also a count of sent items, including
     * slot 0.
     */
    private int sentCount;
    private int totalPriceFen;
    private boolean loading;
    private boolean sendFailed;
    private boolean ready;
    private String serviceName;
    /**
     * Number of leading items that are not counted as paid when building prompts and result codes.
     */
    private int freeCount;
    private int channel;
    private String smscNumber;
    private String[][] sdmTable = null;
    /**
     * Row of the two-line "/sdm.bin" resource whose prefix matched the SMS centre; it selects the
     * service name, vendor property and property suffix.
     */
    private int providerIndex;
    private static final char[] SUFFIXES = {'A', 'B'};

    public SmsOrderDialog(String name) {
        this.status = new String[2];
        this.serviceNames = new String[2];
        this.status[0] = null;
        this.status[1] = null;
        this.orderItems = null;
        this.messagePanel = null;
        this.textX = 2;
        this.textY = 2;
        this.textWidth = 316;
        // Leaves room for one text line plus a 5-pixel margin below the message box.
        this.textHeight = 236 - GameScreen.lineHeight - 5;
        this.sendRequested = false;
        this.sentCount = 0;
        this.loading = false;
        this.sendFailed = false;
        this.ready = false;
        this.freeCount = 0;
        this.channel = -1;
        this.providerIndex = 0;
        String price = Midlet.getProperty("smsPric");
        if (price != null) {
            GameUtil.decodeCheatCodes(price);
            this.smsPriceFen = Integer.parseInt(GameUtil.cheatCodeA);
        } else {
            this.smsPriceFen = 200;
        }

        // `configValue` returns null when this table is absent, so mode 0 depends only on
        // properties.
        this.configTable = Midlet.loadTable("/dcn.bin");
        if (this.configTable == null) {
            this.smsMode = 0;
            // Must run before the service-name and vendor lookups below, because they index by the
            // `providerIndex` it sets.
            this.loadProvider();
        } else {
            this.smsMode = 1;
            String code = null;
            String[][] destinations = null;
            String[][] codes = null;
            this.smsConfig = new String[4];
            this.smsConfig[0] = "0";
            // Integer division selects the tier-2 keys only for prices from 200 to 399; for
            // example, 200 gives 1, while 100 or 400 fall through to tier 1.
            if (this.smsPriceFen / 200 == 1) {
                destinations = this.decodeTable(this.configValue("DJSMSDest2"), true);
                code = this.configValue("DJSMSCode2");
                codes = this.decodeTable(code, true);
                this.description = this.configValue("DJSMSDesc2");
            }

            if (code != null && code.length() <= 0) {
                code = null;
            }

            if (this.description != null && this.description.length() <= 0) {
                this.description = null;
            }

            // Falls back to tier 1 at a fixed price of 100 when tier 2 was skipped or had an empty
            // code or description.
            if (code == null || this.description == null) {
                destinations = this.decodeTable(this.configValue("DJSMSDest1"), true);
                codes = this.decodeTable(this.configValue("DJSMSCode1"), true);
                this.description = this.configValue("DJSMSDesc1");
                this.smsPriceFen = 100;
            }

            this.smsConfig[1] = codes[0][0];
            this.smsConfig[2] = codes[0][1];
            // A leading 'X' on the destination is stripped, and it switches the order into the
            // flow that starts with the free message.
            if (destinations[0][0].charAt(0) == 'X') {
                destinations[0][0] = destinations[0][0].substring(1, destinations[0][0].length());
                this.smsConfig[0] = "1";
                this.smsConfig[2] = "";
            }

            this.smsConfig[3] = destinations[0][0];
        }

        // Each suffix yields one service name; if the property is missing, the application's own
        // name is used.
        for (int i = 0; i < SUFFIXES.length; ++i) {
            this.serviceNames[i] = Midlet.getProperty("GameServiceName" + SUFFIXES[i]);
            if (this.serviceNames[i] == null) {
                this.serviceNames[i] = Midlet.getProperty("MIDlet-Name");
            } else {
                GameUtil.decodeCheatCodes(this.serviceNames[i]);
                this.serviceNames[i] = GameUtil.cheatCodeB;
            }
        }

        String vendor;
        if ((vendor = Midlet.getProperty("SP-Vendor" + this.providerIndex)) != null) {
            GameUtil.decodeCheatCodes(vendor);
            this.channel = Integer.parseInt(GameUtil.cheatCodeA);
            this.providerName = GameUtil.cheatCodeB;
        } else {
            this.channel = -1;
            this.providerName = "远航互动娱乐集团";
        }

        String phone;
        if ((phone = Midlet.getProperty("KeFuTel")) != null) {
            GameUtil.decodeCheatCodes(phone);
            this.servicePhone = GameUtil.cheatCodeB;
        } else {
            this.servicePhone = null;
        }

    }

    /**
     * `price` is in whole yuan; for example, 4 becomes 400 and later yields 400 / 200 = 2 paid
     * messages.
     */
    public final void start(int price, int itemId, String serviceName) {
        this.totalPriceFen = price * 100;
        this.itemId = itemId;
        this.serviceName = serviceName;
        this.loadingPanel = null;
        this.messagePanel = null;
        this.loadingPanel = new MessageBox();
        this.loadingPanel.setText("加载中...", 2, 2, 316, 236, 16777215, 3);
        this.sentCount = 0;
        this.freeCount = 0;
        this.loading = true;
        this.sendRequested = false;
        this.sendFailed = false;
        this.ready = false;
        this.status[0] = null;
        this.status[1] = null;
        // When no free message is due, the build skips straight to the paid stage, and slot 0 is
        // counted as already sent and free, so prompts count only the paid items.
        if (this.smsMode == 0 || this.smsConfig != null && this.smsConfig[0] == "0") {
            this.stage = 1;
            this.sentCount = 1;
            this.freeCount = 1;
        } else {
            this.stage = 0;
        }

    }

    /**
     * Setting `ready` here makes `update` wait until the loading text has been drawn at least once
     * before building the order.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(128, 128, 128);
        graphics.fillRect(0, 0, 320, 240);
        if (this.loadingPanel != null && this.messagePanel == null) {
            graphics.setColor(255, 255, 255);
            this.loadingPanel.paint(graphics);
            this.ready = true;
        }

        if (this.messagePanel != null) {
            graphics.setColor(16777215);
            this.messagePanel.paint(graphics);
            // Separates the message box from the soft-label strip at `textY + textHeight`.
            graphics.drawLine(0, this.textY + this.textHeight, 320, this.textY + this.textHeight);
            graphics.setColor(16777215);
            graphics.drawString(Midlet.canvas.gameUtil.backLabel, 320 - GameUtil.textWidth(Midlet.canvas.gameUtil.backLabel) - 2, this.textY + this.textHeight + 2, 20);
            if (!this.sendFailed) {
                graphics.setColor(255, 0, 0);
                graphics.drawString(Midlet.canvas.gameUtil.okLabel, 2, this.textY + this.textHeight + 3, 20);
            }
        }

    }

    /**
     * Keys are handled only after `update` has built the order.
     */
    public final void onKey(int key) {
        if (this.orderItems != null) {
            switch (key) {
                case -7:
                    // Backing out reports "2" if at least one paid message was sent (`sentCount`
                    // beyond the free items), otherwise "3".
                    if (this.sentCount - this.freeCount >= 1) {
                        this.status[0] = "2";
                    } else {
                        this.status[0] = "3";
                    }
                    break;
                case 1:
                case 6:
                    if (this.messagePanel != null) {
                        this.messagePanel.scroll(key);
                    }
            }

            switch (key) {
                case -6:
                    // After a send failure, confirmation is ignored; only backing out remains.
                    if (!this.sendFailed) {
                        this.sendRequested = true;
                    }
                default:
            }
        }
    }

    /**
     * Each call does one of three things: builds the order once loading is done, returns `status`
     * unchanged while nothing is built, or refreshes the prompt and performs at most one send.
     */
    public final String[] update() {
        if (this.loading && this.ready) {
            this.loading = false;
            SmsItem[] items;
            int total = this.totalPriceFen;
            String[][] destinations = null;
            String[][] codes = null;
            int pick = 0;
            if (this.stage == 0) {
                if (this.smsMode == 1) {
                    GameUtil.decodeCheatCodes(Midlet.getProperty("freesms" + this.itemId));
                    destinations = this.decodeTable(this.configValue("DJFreeDest"), true);
                    codes = this.decodeTable(this.configValue("DJFreeCode"), true);
                    // Picks which free destination and code row to use at random.
                    pick = GameUtil.randomMod(codes.length / 2);
                }

                // One extra slot holds the free or placeholder item; for example, 400 / 200 = 2
                // gives three items.
                items = new SmsItem[total / this.smsPriceFen + 1];
                items[0] = new SmsItem();
                items[0].price = 0;
                if (this.smsMode == 1) {
                    // The free body joins the chosen code halves around the decoded property value
                    // and appends the total in yuan, for example "-4".
                    items[0].content = codes[pick][0] + GameUtil.cheatCodeB + codes[pick][1] + "-" + total / 100;
                    items[0].address = destinations[pick][0];
                }

                items[0].serviceName = this.serviceNames[this.providerIndex];
            } else {
                items = new SmsItem[total / this.smsPriceFen + 1];
                items[0] = new SmsItem();
                // Price 1 marks a placeholder that is never sent, because `start` already set
                // `sentCount` to 1 for this stage.
                items[0].price = 1;
                items[0].content = "";
                items[0].address = "";
                items[0].serviceName = this.serviceNames[this.providerIndex];
                int n;
                if (this.smsMode == 0) {
                    // The property key combines the provider suffix with the item id; the decoded
                    // parts then give the body (`cheatCodeB`) and the destination (`cheatCodeA`).
                    GameUtil.decodeCheatCodes(Midlet.getProperty("paysms" + SUFFIXES[this.providerIndex] + this.itemId));

                    for (n = 1; n < total / this.smsPriceFen + 1; ++n) {
                        items[n] = new SmsItem();
                        items[n].price = this.smsPriceFen;
                        items[n].content = GameUtil.cheatCodeB;
                        items[n].address = GameUtil.cheatCodeA;
                        items[n].serviceName = this.serviceNames[this.providerIndex];
                    }
                } else if (this.smsMode == 1) {
                    // In the 'X' variant the middle part of the body is empty, so each message is
                    // just the two configured code halves.
                    if (this.smsConfig[0] == "0") {
                        GameUtil.decodeCheatCodes(Midlet.getProperty("paysms" + this.itemId));
                    } else {
                        GameUtil.cheatCodeB = "";
                    }

                    for (n = 1; n < total / this.smsPriceFen + 1; ++n) {
                        items[n] = new SmsItem();
                        items[n].price = this.smsPriceFen;
                        items[n].content = this.smsConfig[1] + GameUtil.cheatCodeB + this.smsConfig[2];
                        items[n].address = this.smsConfig[3];
                        items[n].serviceName = this.serviceNames[this.providerIndex];
                    }
                }
            }

            // After the free stage this moves to stage 1, so the next loading pass builds the paid
            // list.
            ++this.stage;
            this.orderItems = items;
            this.loadingPanel = null;
            this.status[0] = "1";

            return this.status;
        } else if (this.orderItems == null) {
            return this.status;
        } else {
            // While the free item is pending, the prompt only offers the free message.
            if (this.orderItems[0].price == 0) {
                this.freeCount = 1;
                if (this.messagePanel == null) {
                    this.messagePanel = new MessageBox();
                    this.messagePanel.setText("\n为了您能更好的体验到游戏的精彩,欢迎您发送免费短信,体验游戏极品道具和服务,本条免费", this.textX, this.textY, this.textWidth, this.textHeight, 16777215, 20);
                }
            } else if (this.messagePanel == null && this.sentCount < this.orderItems.length) {
                this.messagePanel = new MessageBox();
                switch (this.channel) {
                    case 0:
                        // Counts: paid total = length - freeCount, sent = sentCount - freeCount,
                        // remaining = length - sentCount; for example, with 3 items and one sent
                        // paid message, this shows 2, 1 and 1.
                        this.message = "\n 短信点播信息搜索业务看使用技巧，获送" + this.serviceName + ",信息费" + this.orderItems[this.sentCount].price / 100 + "元/条，共" + (this.orderItems.length - this.freeCount) + "条，合计" + this.totalPriceFen / 100 + "元，不含通信费。点击“确认”开始享受服务，返回则不扣费。客服电话：" + this.servicePhone + "\n您已经发送" + (this.sentCount - this.freeCount) + "条短信，还需发送" + (this.orderItems.length - this.sentCount) + "条短信。";
                        break;
                    default:
                        if (this.smsMode == 0 || this.smsMode == 2) {
                            this.message = this.serviceName + " 需要发送" + (this.orderItems.length - this.freeCount) + "条短信,已发送" + (this.sentCount - this.freeCount) + "条，还需发送" + (this.orderItems.length - this.sentCount) + "条。" + "\n您将选择使用由" + this.providerName + "提供的" + this.orderItems[this.sentCount].serviceName + "，信息费" + this.orderItems[this.sentCount].price / 100 + "元/条(不含通信费)，需要发送" + (this.orderItems.length - this.freeCount) + "条短信，共" + this.totalPriceFen / 100 + "元(不含通信费)。继续点播获取游戏短信攻略，返回则不扣费。客服电话：" + this.servicePhone + "。";
                        } else if (this.smsMode == 1) {
                            this.message = this.serviceName + "  " + "\n需要发送" + (this.orderItems.length - this.freeCount) + "条短信,共" + this.totalPriceFen / 100 + "元(不含通信费)。 已发送" + (this.sentCount - this.freeCount) + "条，还需发送" + (this.orderItems.length - this.sentCount) + "条。客服电话：" + this.servicePhone + "。\n" + this.description;
                        }
                }

                // The prompt is rebuilt only when `messagePanel` was cleared after a successful
                // send, so its counts follow `sentCount`.
                this.messagePanel.setText(this.message, this.textX, this.textY, this.textWidth, this.textHeight, 16777215, 20);
            }

            if (this.sendRequested) {
                this.sendRequested = false;
                if (GameUtil.sendSms(this.orderItems[this.sentCount].content, this.orderItems[this.sentCount].address)) {
                    // A sent free message triggers a rebuild through the loading path: `loading`
                    // is set while `ready` stays true, so the next call builds the paid list with
                    // `sentCount` at 1.
                    if (this.orderItems[0].price == 0) {
                        this.loading = true;
                        this.sendRequested = false;
                        this.sentCount = 1;
                    } else {
                        ++this.sentCount;
                    }

                    // Once every item is sent, the caller sees "2".
                    if (this.sentCount >= this.orderItems.length) {
                        this.sendRequested = false;
                        this.status[0] = "2";
                    }

                    this.messagePanel = null;
                } else {
                    this.messagePanel = null;
                    this.messagePanel = new MessageBox();
                    this.messagePanel.setText("发送失败……\n请返回后重试。", this.textX, this.textY, this.textWidth, this.textHeight, 16777215, 20);
                    this.sendFailed = true;
                }
            }

            return this.status;
        }
    }

    // Drops the trailing character, undoes the digit/letter shift and splits the result into records.
    private String[][] decodeTable(String encoded, boolean flag) {
        if (encoded == null) {
            return null;
        } else if (encoded.length() <= 0) {
            return null;
        } else {
            String[][] table = null;
            // For example, digits '0' to '2' move up by 7 (48 becomes 55), '3' to '9' move down by
            // 3, letters 'A' to 'C' move up by 23 (65 becomes 88), and 'D' to 'Z' move down by 3;
            // all other bytes pass through.
            encoded = encoded.substring(0, encoded.length() - 1);
            System.out.println(encoded);
            byte[] source;
            byte[] decodedBytes = new byte[(source = encoded.getBytes()).length];

            for (int i = 0; i < source.length; ++i) {
                byte ch;
                if ((ch = source[i]) >= 48 && ch <= 57) {
                    ch = (byte) (ch + (ch <= 50 ? 7 : -3));
                } else if (ch >= 65 && ch <= 90) {
                    ch = (byte) (ch + (ch <= 67 ? 23 : -3));
                }

                decodedBytes[i] = ch;
            }

            String decoded = new String(decodedBytes);
            Object[] records;
            // Records are split on ';' and fields on '|'; a ';' is appended so the last record is
            // terminated.
            if ((records = (Object[]) GameUtil.parseRecords(decoded + ";", ';', '|')) != null) {
                table = new String[records.length][];

                for (int i = 0; i < records.length; ++i) {
                    table[i] = (String[]) records[i];
                }

                return table;
            } else {
                return null;
            }
        }
    }

    /**
     * Gives null when the table is missing, the key is null, or the key is absent; otherwise it
     * gives the value's string form.
     */
    private String configValue(String key) {
        return this.configTable != null && key != null && this.configTable.containsKey(key) ? this.configTable.get(key).toString() : null;
    }

    /**
     * Sets `providerIndex` to the first resource line whose row-0 prefixes start the SMS centre
     * number, and leaves it at 0 when there is no centre number or the resource cannot be read.
     */
    private void loadProvider() {
        boolean found = false;
        String[] lines = new String[2];
        this.smscNumber = System.getProperty("wireless.messaging.sms.smsc");
        if (this.smscNumber != null) {
            // Drops the country prefix so the number can be matched against prefixes at position
            // 0.
            if (this.smscNumber.indexOf("+86") != -1) {
                this.smscNumber = this.smscNumber.substring(3, this.smscNumber.length());
            } else if (this.smscNumber.indexOf("+086") != -1) {
                this.smscNumber = this.smscNumber.substring(4, this.smscNumber.length());
            }

            try {
                InputStream input = this.getClass().getResourceAsStream("/sdm.bin");
                DataInputStream stream = new DataInputStream(input);
                lines[0] = stream.readUTF();
                lines[1] = stream.readUTF();
                stream.close();
            } catch (Exception e) {
                return;
            }

            for (int line = 0; line < lines.length; ++line) {
                Object[] records;
                if ((records = (Object[]) GameUtil.parseRecords(lines[line], ';', '|')) != null) {
                    // Overwritten for each line, so after the loop it holds the last line that was
                    // parsed.
                    this.sdmTable = new String[records.length][];

                    for (int i = 0; i < records.length; ++i) {
                        this.sdmTable[i] = (String[]) records[i];
                    }

                    for (int i = 0; i < this.sdmTable[0].length; ++i) {
                        if (this.smscNumber.indexOf(this.sdmTable[0][i]) == 0) {
                            this.providerIndex = line;
                            found = true;
                            break;
                        }
                    }
                }

                if (found) {
                    break;
                }
            }

            // A non-default provider takes its price from a separate property, defaulting to 200.
            if (this.providerIndex != 0) {
                String price;
                if ((price = Midlet.getProperty("smsPric1")) != null) {
                    GameUtil.decodeCheatCodes(price);
                    this.smsPriceFen = Integer.parseInt(GameUtil.cheatCodeA);
                } else {
                    this.smsPriceFen = 200;
                }
            }

        }
    }
}
