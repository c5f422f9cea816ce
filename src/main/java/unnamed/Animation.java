package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A .sp2 animation: a text file of frames and sequences over one picture (imagePrefix + ".png").
// Lines (empty lines and lines starting with '#' are skipped):
//   frame hit flash | rx ry w h dx dy ... | x y ... | x y w h ...
//     the frames are numbered 0, 1, ... in file order over the whole file. hit: non-zero on the frame where a hit
//     lands (hitAt); flash: background flash 1..4, 0 none (flashAt). Then the pieces of the picture drawn at
//     (x + dx, y + dy), the reference points and the boxes, all relative to where the animation is drawn.
//     Sections that are not needed can be left out.
//   seq ticks frame frame ...
//     the sequences are numbered 0, 1, ... in file order; each frame shows for ticks updates.
// The constructor's flag is unused (every caller passes true).
public final class Animation {
	/**
	 * Four empty sections, so every lookup through at() on a missing frame reads 0.
	 */
	private static final int[][] NO_FRAME = { {}, {}, {}, {} };

	private Image image;
	// per frame: { {hit, flash}, pieces, points, boxes }
	private int[][][] frames;
	// per sequence: { ticks, frame, frame, ... }
	private int[][] sequences;
	private int sequence;
	private int position;
	private int tick;
	private boolean finished;

	public Animation(String path, String imagePrefix, boolean flag) {
		Vector frameList = new Vector();
		Vector sequenceList = new Vector();
		try {
			InputStream in = getClass().getResourceAsStream(path);
			if (in == null) {
				GameUtil.handleError("missing " + path);
			} else {
				String[] lines = GameUtil.readLines(in);
				for (int i = 0; i < lines.length; ++i) {
					if (lines[i].startsWith("frame")) {
						// Sections left out are filled from NO_FRAME. Sections past the fourth are
						// ignored.
						int[][] read = parse(lines[i].substring(5));
						int[][] frame = new int[4][];
						for (int k = 0; k < 4; ++k) {
							frame[k] = k < read.length ? read[k] : NO_FRAME[k];
						}
						frameList.addElement(frame);
					} else if (lines[i].startsWith("seq")) {
						// Only the first section counts, so a '|' in a seq line drops what follows
						// it.
						sequenceList.addElement(parse(lines[i].substring(3))[0]);
					} else if (!lines[i].startsWith("#")) {
						// An unknown line ends the reading. The catch reports it, and the frames
						// and sequences read before it are kept.
						throw new IllegalArgumentException(lines[i]);
					}
				}
			}
		} catch (Exception e) {
			GameUtil.handleError(path + ": " + e);
		}
		// The arrays are built even after an error, so a broken file gives fewer or no frames
		// rather than null arrays.
		frames = new int[frameList.size()][][];
		frameList.copyInto(frames);
		sequences = new int[sequenceList.size()][];
		sequenceList.copyInto(sequences);
		try {
			// On failure image stays null and draw paints nothing.
			image = Image.createImage(imagePrefix + ".png");
		} catch (Exception e) {
			GameUtil.handleError("missing " + imagePrefix + ".png");
		}
	}

	// the numbers of a line, in sections separated by '|'
	private static int[][] parse(String line) {
		Vector sections = new Vector();
		// Every number takes at least one character, so a section can never hold more numbers than
		// the line length.
		int[] numbers = new int[line.length()];
		int count = 0;
		int i = 0;
		// i runs to line.length() inclusive so a virtual '|' closes the last section. For example,
		// " 1 2 | 3" gives {{1, 2}, {3}}. A non-number throws NumberFormatException.
		while (i <= line.length()) {
			char c = i < line.length() ? line.charAt(i) : '|';
			if (c == '|') {
				int[] section = new int[count];
				System.arraycopy(numbers, 0, section, 0, count);
				sections.addElement(section);
				count = 0;
				++i;
			} else if (c == ' ' || c == '\t') {
				++i;
			} else {
				int end = i;
				while (end < line.length() && " \t|".indexOf(line.charAt(end)) < 0) {
					++end;
				}
				numbers[count++] = Integer.parseInt(line.substring(i, end));
				i = end;
			}
		}
		int[][] result = new int[sections.size()][];
		sections.copyInto(result);
		return result;
	}

	private static int at(int[] values, int index) {
		// An index outside the array reads 0, so absent points, boxes and hit or flash values are
		// 0.
		return index >= 0 && index < values.length ? values[index] : 0;
	}

	// frame f, or the current frame when f is not a frame of this file
	private int[][] frame(int f) {
		// hitAt and flashAt pass a byte, so -1 and any number past the frame count mean the
		// current frame.
		if (f < 0 || f >= frames.length) {
			f = currentFrame();
		}
		return f >= 0 && f < frames.length ? frames[f] : NO_FRAME;
	}

	public void setSequence(int seq) {
		sequence = seq;
		position = 0;
		tick = 0;
		finished = false;
	}

	public void setPose(int seq) { setSequence(seq); }

	public int getState() {
		return sequence;
	}

	// the number of the frame showing now, -1 when the sequence has none
	public int currentFrame() {
		// A sequence needs its tick count plus at least one frame.
		if (sequence < 0 || sequence >= sequences.length || sequences[sequence].length < 2) {
			return -1;
		}
		// seq[0] is the tick count, so frames start at index 1.
		return sequences[sequence][1 + position];
	}

	public int getPose() { return currentFrame(); }

	public int getX(int frame, int point) {
		return at(frame(frame)[2], point * 2);
	}

	public int getY(int frame, int point) {
		return at(frame(frame)[2], point * 2 + 1);
	}

	public int getSlotX(int frame, int box) {
		return at(frame(frame)[3], box * 4);
	}

	public int getSlotY(int frame, int box) {
		return at(frame(frame)[3], box * 4 + 1);
	}

	public int getSlotWidth(int frame, int box) {
		return at(frame(frame)[3], box * 4 + 2);
	}

	public int getSlotHeight(int frame, int box) {
		return at(frame(frame)[3], box * 4 + 3);
	}

	// the height of the frame's first piece
	public int getHeight(int frame) {
		// Index 3 is h in the first piece's "rx ry w h dx dy".
		return at(frame(frame)[1], 3);
	}

	// one tick; the sequence loops, and finished is set when it has played through
	public void update() {
		// With no valid sequence the animation counts as finished at once, so callers waiting for
		// it do not hang.
		if (currentFrame() < 0) {
			finished = true;
			return;
		}
		int[] seq = sequences[sequence];
		// With ticks 3 and two frames, the frame changes after 3 updates and the sequence ends
		// after 6. Ticks 0 or 1 advance on every update.
		if (++tick >= seq[0]) {
			tick = 0;
			if (++position >= seq.length - 1) {
				position = 0;
				// finished stays true through later loops until setSequence clears it.
				finished = true;
			}
		}
	}

	public void draw(Graphics g, int x, int y) {
		int f = currentFrame();
		if (image == null || f < 0 || f >= frames.length) {
			return;
		}
		int[] p = frames[f][1];
		// Pieces come in groups of six. An incomplete trailing group is ignored.
		for (int i = 0; i + 5 < p.length; i += 6) {
			// Pieces reaching outside the picture are skipped, since drawRegion throws for a
			// source region outside the image.
			if (p[i] >= 0 && p[i + 1] >= 0 && p[i + 2] > 0 && p[i + 3] > 0
					&& p[i] + p[i + 2] <= image.getWidth() && p[i + 1] + p[i + 3] <= image.getHeight()) {
				g.drawRegion(image, p[i], p[i + 1], p[i + 2], p[i + 3], Sprite.TRANS_NONE,
						x + p[i + 4], y + p[i + 5], Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// draws the current frame at each (x, y) pair and advances; true once the sequence has played through
	public boolean playAt(Graphics g, int[] points) {
		for (int i = 0; i + 1 < points.length; i += 2) {
			draw(g, points[i], points[i + 1]);
		}
		update();
		return finished;
	}

	public int hitAt(byte frame) {
		return at(frame(frame)[0], 0);
	}

	public int flashAt(byte frame) {
		return at(frame(frame)[0], 1);
	}

	public void release() {
		// Nothing reloads the picture, so draw paints nothing afterwards.
		image = null;
	}
}
