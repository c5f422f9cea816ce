package unnamed;

import javax.microedition.lcdui.Graphics;

// STUB: to be written (the .sp2 player)
public final class Animation {
	public Animation(String path, String imagePrefix, boolean flag) {}
	public void setSequence(int seq) {}
	public void setPose(int seq) { setSequence(seq); }
	public void setFrame(int seq) { setSequence(seq); }
	public int getState() { return 0; }
	public int currentFrame() { return 0; }
	public int getPose() { return currentFrame(); }
	public int frameNow() { return currentFrame(); }
	public int getX(int frame, int point) { return 0; }
	public int getY(int frame, int point) { return 0; }
	public int getBoxX(int frame, int box) { return 0; }
	public int getBoxY(int frame, int box) { return 0; }
	public int getBoxWidth(int frame, int box) { return 0; }
	public int getBoxHeight(int frame, int box) { return 0; }
	public int getSlotX(int frame, int box) { return getBoxX(frame, box); }
	public int getSlotY(int frame, int box) { return getBoxY(frame, box); }
	public int getSlotWidth(int frame, int box) { return getBoxWidth(frame, box); }
	public int getSlotHeight(int frame, int box) { return getBoxHeight(frame, box); }
	public int getHeight(int frame) { return 0; }
	public void update() {}
	public void play() { update(); }
	public void draw(Graphics g, int x, int y) {}
	public boolean playAt(Graphics g, int[] points) { return true; }
	public int advance(byte frame) { return 0; }
	public int eventAt(byte frame) { return 0; }
	public void release() {}
}
