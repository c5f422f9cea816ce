package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Active effect entries for one GameScreen. Each entry is built in current and then appended, so
 * current is only a scratch slot and is left null after every public call here.
 */
public final class EffectLayer2
{
    Vector elements;
    Vector backlog;
    public EffectEntry current;
    boolean busy;
    RippleEffect timer;
    Image effectImage;
    public GameScreen owner;
    
    public EffectLayer2(final GameScreen owner) {
        this.elements = new Vector();
        this.backlog = new Vector();
        this.busy = false;
        this.timer = new RippleEffect();
        this.effectImage = null;
        this.owner = owner;
    }
    
    /**
     * n picks the effect kind (1 to 4), and any other value adds nothing. For kinds 1 and 2, n2
     * and n3 are the screen position, where -1 centres on the 320x240 screen, and order becomes
     * the id used by removeElement and writeState. Kinds 3 and 4 use the same parameters for
     * different slots.
     */
    public final void addElement(final int n, int n2, int n3, final int order, final String[] array) {
        switch (n) {
            case 1: {
                final BitmapFont load;
                // array[4] gives the number in "/s<N>.png". If the load fails, the method returns
                // without adding anything.
                if ((load = FontLoader.load("/s" + GameUtil.parseValue(array[4]) + ".png")) == null) {
                    return;
                }
                if (n2 == -1) {
                    // A 200-pixel-wide image gives x = (320 - 200) / 2 = 60.
                    n2 = (320 - load.getWidth()) / 2;
                }
                if (n3 == -1) {
                    n3 = (240 - load.getHeight()) / 2;
                }
                this.current = null;
                (this.current = new EffectEntry(this)).values[0] = n2;
                this.current.values[1] = n3;
                // -1 in values[2] means the optional fields were absent. When they are present,
                // array must hold at least 11 entries.
                this.current.values[2] = -1;
                if (array.length > 5) {
                    this.current.values[2] = GameUtil.parseValue(array[5]);
                    this.current.values[3] = GameUtil.parseValue(array[6]);
                    this.current.values[4] = GameUtil.parseValue(array[7]);
                    this.current.values[5] = GameUtil.parseValue(array[8]);
                    this.current.values[6] = GameUtil.parseValue(array[9]);
                    this.current.values[7] = GameUtil.parseValue(array[10]);
                }
                this.current.type = 1;
                this.current.image = load;
                this.current.id = order;
                break;
            }
            case 2: {
                final BitmapFont load2;
                if ((load2 = FontLoader.load("/s" + GameUtil.parseValue(array[4]) + ".png")) == null) {
                    return;
                }
                int parseValue2 = 0;
                int parseValue3 = 1;
                int n4 = GameUtil.parseValue(array[6]);
                int n5 = GameUtil.parseValue(array[7]);
                if (array.length >= 9) {
                    parseValue2 = GameUtil.parseValue(array[8]);
                }
                if (array.length >= 10) {
                    parseValue3 = GameUtil.parseValue(array[9]);
                }
                if (array.length >= 11) {
                    GameUtil.parseValue(array[10]);
                }
                if (n4 == -1) {
                    n4 = load2.getWidth();
                }
                if (n5 == -1) {
                    n5 = load2.getHeight();
                }
                if (parseValue2 == -1) {
                    parseValue2 = 1;
                }
                if (parseValue3 == -1) {
                    parseValue3 = 1;
                }
                this.current = null;
                (this.current = new EffectEntry(this)).values[0] = n2;
                this.current.values[1] = n3;
                this.current.values[2] = GameUtil.parseValue(array[5]);
                // The visible window is clamped to the screen. A 400x300 request becomes 320x240.
                this.current.values[3] = ((n4 > 320) ? 320 : n4);
                this.current.values[4] = ((n5 > 240) ? 240 : n5);
                // Starting offset and extent depend on the scroll direction
                switch (this.current.values[2]) {
                    case 0: {
                        this.current.values[5] = 0;
                        this.current.values[7] = load2.getHeight();
                        break;
                    }
                    case 1: {
                        // Direction 1 starts at the bottom edge. A 600-high image with a 240
                        // window starts at offset 360. A direction outside 0 to 3 leaves values[5]
                        // and values[7] unset.
                        this.current.values[5] = load2.getHeight() - this.current.values[4];
                        this.current.values[7] = load2.getHeight();
                        break;
                    }
                    case 2: {
                        this.current.values[5] = 0;
                        this.current.values[7] = load2.getWidth();
                        break;
                    }
                    case 3: {
                        this.current.values[5] = load2.getWidth() - this.current.values[3];
                        this.current.values[7] = load2.getWidth();
                        break;
                    }
                }
                this.current.values[6] = parseValue2;
                this.current.values[8] = parseValue3;
                this.current.type = 2;
                this.current.image = load2;
                this.current.id = order;
                // Centring uses the clamped window size, not the image size, so it must come after
                // the clamp.
                if (n2 == -1) {
                    this.current.values[0] = (320 - this.current.values[3]) / 2;
                }
                if (n3 == -1) {
                    this.current.values[1] = (240 - this.current.values[4]) / 2;
                }
                // Only kind 2 raises the controller's busy and pending counts.
                ++this.owner.controller.busyCount;
                ++this.owner.controller.pendingCount;
                break;
            }
            case 3: {
                this.current = null;
                (this.current = new EffectEntry(this)).type = 3;
                this.current.id = n2;
                this.current.values[2] = n3;
                this.current.values[4] = order;
                this.current.values[0] = GameUtil.randomMod(this.current.values[4]) + 20;
                break;
            }
            case 4: {
                this.current = null;
                (this.current = new EffectEntry(this)).type = 4;
                this.current.values[0] = n3;
                this.current.values[1] = n2;
                try {
                    // The image is loaded once and shared by every kind-4 entry. A load failure is
                    // ignored and effectImage stays null.
                    if (this.effectImage == null) {
                        this.effectImage = Image.createImage("/system/16.png");
                    }
                }
                catch (Exception ex) {}
                break;
            }
        }
        if (this.current != null) {
            this.elements.addElement(this.current);
            this.current = null;
        }
    }
    
    /**
     * -1 clears every entry. Any other id removes only the first entry that matches, and an
     * unmatched id changes nothing. busy is held true while the list is being changed.
     */
    public final void removeElement(final int n) {
        this.busy = true;
        if (n == -1) {
            this.elements.removeAllElements();
            this.current = null;
            this.busy = false;
            return;
        }
        for (int i = 0; i < this.elements.size(); ++i) {
            if ((this.current = (EffectEntry)this.elements.elementAt(i)).id == n) {
                this.elements.removeElementAt(i);
                break;
            }
        }
        this.current = null;
        this.busy = false;
    }
    
    /**
     * The list is emptied even when nothing was saved. A leading 0 or any read error returns null.
     * Otherwise exactly values.length ints are read, mirroring writeState, and the raw values are
     * returned without being added to elements.
     */
    public final int[] readState(final DataInputStream dataInputStream) {
        try {
            this.elements.removeAllElements();
            if (dataInputStream.readInt() == 0) {
                return null;
            }
            this.current = new EffectEntry(this);
            for (int i = 0; i < this.current.values.length; ++i) {
                this.current.values[i] = dataInputStream.readInt();
            }
            return this.current.values;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Writes 1 followed by the values of the first entry whose id equals SAVED_ORDER, or a lone 0
     * when no entry matches. Write errors are ignored.
     */
    public final void writeState(final DataOutputStream dataOutputStream) {
        try {
            this.current = null;
            for (int i = 0; i < this.elements.size(); ++i) {
                if ((this.current = (EffectEntry)this.elements.elementAt(i)).id == GameController.SAVED_ORDER) {
                    break;
                }
                // Reset so that a loop ending without a match leaves current null.
                this.current = null;
            }
            if (this.current != null) {
                dataOutputStream.writeInt(1);
                for (int j = 0; j < this.current.values.length; ++j) {
                    dataOutputStream.writeInt(this.current.values[j]);
                }
            }
            else {
                dataOutputStream.writeInt(0);
            }
        }
        catch (Exception ex) {}
    }
}
