/*
 * Shows up to four logo images in turn, each for a fixed number of update ticks, then parses the
 * /aaa.bin table into GameUtil.spriteTable and opens the main menu. loadResources must run first
 * to fill the logo array and the tick counts that update reads. A key can skip the remaining logos
 * once the first has passed. The digit keys also track a fixed six-key sequence in secretKeys and
 * secretStep.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen
{
    private boolean finished;
    private Image[] logoImages;
    /**
     * Index of the logo on screen; once it reaches logoCount the splash is done.
     */
    private byte currentLogo;
    /**
     * Number of logos that loaded; they are packed at the front of logoImages.
     */
    private int logoCount;
    private boolean[] secretKeys;
    private byte secretStep;
    private int frameCounter;
    /**
     * Display time per logo in tenths of a second, for four logos.
     */
    private static int[] frameDelays;
    private int[] frameTimes;
    
    static {
        SplashScreen.frameDelays = new int[] { 15, 15, 15, 15 };
    }
    
    public SplashScreen() {
        this.finished = false;
        this.logoCount = 0;
        this.secretKeys = new boolean[] { false, false, false, false, false, false };
        this.secretStep = 0;
        this.frameCounter = 0;
        this.frameTimes = new int[4];
    }
    
    public final void loadResources() {
        try {
            for (int i = 0; i < 4; ++i) {
                // Each delay is converted at 30 ticks per second, so 15 tenths gives 45 update
                // calls.
                this.frameTimes[i] = 30 * SplashScreen.frameDelays[i] / 10;
            }
            this.currentLogo = 0;
            this.logoImages = new Image[4];
            for (int j = 0; j < 4; ++j) {
                this.logoImages[j] = null;
                try {
                    // Each image is stored at the next free slot, so a logo that fails to load
                    // leaves no gap; if logo2 is absent, logo3 goes into slot 1.
                    if ((this.logoImages[this.logoCount] = Image.createImage("/logo" + (j + 1) + ".png")) != null) {
                        ++this.logoCount;
                    }
                }
                catch (Exception ex) {}
            }
            this.finished = false;
            this.frameCounter = 0;
        }
        catch (Exception ex2) {}
    }
    
    public final void update() {
        if (this.finished) {
            // While a start is pending the splash stays finished and only repeats the transition
            // request each update.
            if (GameController.startRequested) {
                this.app.setTransition(true);
                return;
            }
            try {
                final InputStream resourceAsStream = this.getClass().getResourceAsStream("/aaa.bin");
                // At most 2048 bytes are read, and scanning stops at the first zero byte.
                final byte[] array = new byte[2048];
                try {
                    resourceAsStream.read(array);
                    resourceAsStream.close();
                    final StringBuffer sb = new StringBuffer();
                    int n2 = 0;
                    int n3 = 0;
                    // Count CRLF-terminated lines
                    for (int i = 0; i < array.length && array[i] != 0; ++i) {
                        // Reads the byte after a carriage return before checking it, then skips
                        // that line feed.
                        if (array[i] == 13 && array[i + 1] == 10) {
                            ++n3;
                            ++i;
                        }
                    }
                    // The CRLF count plus one gives the row count, and each row has room for 30
                    // fields.
                    GameUtil.spriteTable = new String[n3 + 1][30];
                    int row = 0;
                    // Split each line into space-terminated fields
                    for (int j = 0; j < array.length && array[j] != 0; ++j) {
                        if (array[j] == 13 && array[j + 1] == 10) {
                            ++row;
                            n2 = 0;
                            ++j;
                        }
                        else if (array[j] == 32) {
                            // A field is stored only when a space ends it, so "ab cd \r\n" gives
                            // row 0 the fields "ab" and "cd", while text after a line's last space
                            // is not saved.
                            GameUtil.spriteTable[row][n2] = sb.toString();
                            sb.delete(0, sb.length());
                            ++n2;
                        }
                        else {
                            // Each byte is widened directly to a char, so only single-byte
                            // characters come through unchanged.
                            sb.append((char)array[j]);
                        }
                    }
                }
                catch (Exception ex) {
                    System.err.println("readUTF Error:" + ex.toString());
                }
                finally {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex2) {
                System.err.println("help:" + ex2.toString());
            }
            // Runs even if parsing failed, so the menu still opens with whatever table was built.
            this.app.setTransition(false);
            this.finished = false;
            this.app.showWidget(this.app.mainMenu);
            return;
        }
        // Moves to the next logo after its tick count; when no logo loaded, the first count (45
        // ticks) still ends the splash.
        if (++this.frameCounter >= this.frameTimes[this.currentLogo]) {
            ++this.currentLogo;
            this.frameCounter = 0;
            if (this.currentLogo >= this.logoCount) {
                this.finished = true;
            }
        }
    }
    
    public final void releaseResources() {
        this.logoImages = null;
    }
    
    public final void handleKeyPress(final int keyCode) {
        // Keys 1..6 advance a step only in the order 1-4-2-5-3-6; any other order resets it
        switch (this.translateKey(keyCode)) {
            case 8: {
                // Skipping is allowed only from the second logo on, so the first logo is always
                // shown for its full time.
                if (this.currentLogo < 1) {
                    break;
                }
                this.finished = true;
                break;
            }
            // Codes 49 to 54 are the characters '1' to '6'. A '1' pressed mid-sequence resets the
            // step to 0 rather than starting again, so 1, 4, 1 leaves step 0.
            case 49: {
                if (this.secretStep == 0) {
                    this.secretKeys[this.secretStep] = true;
                    ++this.secretStep;
                    break;
                }
                for (int i = 0; i < this.secretKeys.length; ++i) {
                    this.secretKeys[i] = false;
                }
                this.secretStep = 0;
                break;
            }
            case 50: {
                if (this.secretStep == 2) {
                    this.secretKeys[this.secretStep] = true;
                    ++this.secretStep;
                    break;
                }
                for (int j = 0; j < this.secretKeys.length; ++j) {
                    this.secretKeys[j] = false;
                }
                this.secretStep = 0;
                break;
            }
            case 51: {
                if (this.secretStep == 4) {
                    this.secretKeys[this.secretStep] = true;
                    ++this.secretStep;
                    break;
                }
                for (int k = 0; k < this.secretKeys.length; ++k) {
                    this.secretKeys[k] = false;
                }
                this.secretStep = 0;
                break;
            }
            case 52: {
                if (this.secretStep == 1) {
                    this.secretKeys[this.secretStep] = true;
                    ++this.secretStep;
                    break;
                }
                for (int l = 0; l < this.secretKeys.length; ++l) {
                    this.secretKeys[l] = false;
                }
                this.secretStep = 0;
                break;
            }
            case 53: {
                if (this.secretStep == 3) {
                    this.secretKeys[this.secretStep] = true;
                    ++this.secretStep;
                    break;
                }
                for (int n2 = 0; n2 < this.secretKeys.length; ++n2) {
                    this.secretKeys[n2] = false;
                }
                this.secretStep = 0;
                break;
            }
            case 54: {
                if (this.secretStep == 5) {
                    this.secretKeys[this.secretStep] = true;
                    ++this.secretStep;
                    break;
                }
                for (int n3 = 0; n3 < this.secretKeys.length; ++n3) {
                    this.secretKeys[n3] = false;
                }
                this.secretStep = 0;
                break;
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 320, 240);
        if (this.currentLogo < this.logoCount) {
            // Anchor 3 combines horizontal and vertical centring, so each logo is centred on (160,
            // 120) over a white screen.
            graphics.drawImage(this.logoImages[this.currentLogo], 160, 120, 3);
        }
    }
}
