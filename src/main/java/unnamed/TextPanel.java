/*
 * Shows a centred, scrollable dialog that lays out a marked-up content string as positioned text
 * and image items, then draws them clipped and scrolled. setContent runs the content through
 * parseText, parseAlignedText and addLines, which append TextItem objects while advancing lineY,
 * and places ImageItem objects from the image table; it then sizes and centres the panel and
 * computes maxScroll. update runs once per frame and turns pointer drags, flings and key presses
 * into scrollY, which paint uses to offset and cull the items. The scroll fields are static, so
 * every instance shares them. onCommand handles the two soft keys: one closes the dialog and the
 * other runs its action.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel extends Screen {
	/**
	 * Lazily created by getInstance and set back to null on close, so the next getInstance call
	 * builds a fresh panel.
	 */
	public static TextPanel instance;
	private int panelX;
	private int textOffsetX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private Vector textItems;
	private Vector imageItems;
	private Hashtable imageCache;
	private String title;
	private String content;
	private int lineX;
	private int lineY;
	private int titleWidth;
	/**
	 * Sent to ActionManager by command 1; the value -1 means the panel has no action soft key.
	 */
	private byte actionId;
	private static int scrollTarget;
	private static int scrollY;
	/**
	 * Carries the sixteenths left over from the easing step in update, so slow approaches still
	 * advance over several frames.
	 */
	private static int scrollRemainder;
	private static int scrollStep;
	private static int maxScroll;
	/**
	 * Halved toward zero each frame by update; nothing in this class sets it to a non-zero value.
	 */
	private static int scrollBounce;
	private static int lineHeight = 14;
	private long lastTime;
	private int maxLineWidth;
	private int dragStartScroll;
	private boolean dragging;
	/**
	 * Scroll velocity in tenths of a pixel per frame; zero means no fling is running.
	 */
	private int flingSpeed;
	private int tickCount;
	/**
	 * Tick and pointer Y sampled every third drag frame; a release measures the fling from this
	 * point, not from where the press began.
	 */
	private int dragStartTick;
	private int dragStartY;

	public static TextPanel getInstance() {
		if (instance == null)
			return instance = new TextPanel();
		return instance;
	}

	/**
	 * The command numbers match the soft keys built here: 0 is the close key and 1 is the action
	 * key.
	 */
	public final void onCommand(int command, int param) {
		switch (command) {
			default :
				return;
			case 0 :
				System.out.println("aaaaaaaaaaaaaaaaaaaaaa");
				this.textItems.removeAllElements();
				this.imageItems.removeAllElements();
				// imageCache is the same Hashtable object the caller passed to setContent, so
				// clearing it also empties the caller's table.
				this.imageCache.clear();
				main.canvas.activeDialog = null;
				main.canvas.onDialogClosed();
				TextPanel.instance = null;
				break;
			case 1 :
				ActionManager.getInstance().performAction(this.actionId);
		}
	}

	public TextPanel() {
		this.textItems = new Vector();
		this.imageItems = new Vector();
		this.title = "";
		this.content = "";
		this.lineX = 5;
		this.lineY = this.lineX;
		this.titleWidth = 30;
		this.maxLineWidth = 0;
		this.dragging = false;
		this.resetSize();
		// resetSize must run before setContent, because setContent only ever shrinks the width and
		// height computed there.
		super.leftSoftKey = new SoftKey(Texts.closeLabel, 0);
		// lineHeight is static, so each new panel overwrites the line height for every instance.
		lineHeight = Metrics.fontHeight;
	}

	private void resetSize() {
		this.panelWidth = main.canvas.screenWidth - 20;
		this.panelHeight = main.canvas.screenHeight - main.canvas.bottomBarHeight - 20;
	}

	/**
	 * The size is reset first because setContent shrank it. this.content still holds the full
	 * content string, since setContent stores it before consuming its local copy.
	 */
	public final void relayout() {
		this.resetSize();
		this.setContent(this.imageCache, this.title, this.content, this.actionId);
	}

	private void parseText(String text) {
		String rest = text;

		while (true) {

			int markerIndex;
			if ((markerIndex = rest.indexOf("\u0118")) != -1) {
				// text after the marker up to the line end keeps the marker as prefix
				this.parseAlignedText(rest.substring(0, markerIndex), "");
				rest = rest.substring(markerIndex + 1);
				int lineEnd = rest.indexOf("\n");
				if (lineEnd == -1) {
					this.parseAlignedText(rest, "\u0118");
					return;
				}

				this.parseAlignedText(rest.substring(0, lineEnd), "\u0118");
				rest = rest.substring(lineEnd + 1);
				continue;
			}

			this.parseAlignedText(rest, "");
			return;
		}
	}

	private void parseAlignedText(String text, String prefix) {
		int markerIndex;
		String before;
		while (true) {
			if (text.equals("")) {
				return;
			}

			if ((markerIndex = text.indexOf("\u0119")) != -1) {
				if (!(before = text.substring(0, markerIndex)).equals(""))
					this.addLines(before, prefix, 0);
				// the digit after the marker sets the alignment of the rest of the line
				int align = Integer.parseInt(text.substring(markerIndex + 1, markerIndex + 2));
				text = text.substring(markerIndex + 2, text.length());
				if (text.indexOf("\n") == -1) {
					this.addLines(text, prefix, align);
					return;
				}

				this.addLines(text.substring(0, text.indexOf("\n")), prefix, align);
				text = text.substring(text.indexOf("\n") + 1);
				continue;
			}
			break;
		}
		this.addLines(text, prefix, 0);
	}

	/**
	 * Each wrapped line moves lineY down by lineHeight before it is placed, so the first item sits
	 * one line below the previous lineY. The width is measured before the prefix is added, and the
	 * widest line feeds the panel shrink in setContent.
	 */
	private void addLines(String text, String prefix, int align) {
		String[] lines;
		boolean useHighlightFont = false;

		// The font chosen here only affects wrapping and measuring; paint picks the font from the
		// item's prefix.
		if (text.indexOf("tem") != -1) {
			lines = main.canvas.highlightFont.wrap(text, this.panelWidth - 30 - 8 * Metrics.scale);
			useHighlightFont = true;
		} else {
			lines = main.canvas.textFont.wrap(text, this.panelWidth - 30 - 8 * Metrics.scale);
		}

		for (int index = 0; index < lines.length; ++index) {
			int width = 0;
			TextItem item;
			if (useHighlightFont) {
				width = main.canvas.highlightFont.stringWidth(lines[index]);
			} else {
				width = main.canvas.textFont.stringWidth(lines[index]);
			}

			if (width > this.maxLineWidth) {
				this.maxLineWidth = width;
			}
			this.lineY += lineHeight;
			item = new TextItem(this.lineX, this.lineY, prefix + lines[index]);
			item.align = align;
			this.textItems.addElement(item);
		}

	}

	public final void setContent(Hashtable images, String title, String content, byte actionId) {
		this.tickCount = 0;
		super.rightSoftKey = null;
		if (actionId != -1) {
			super.rightSoftKey = new SoftKey(Texts.actionLabel, 1);
		}
		this.actionId = actionId;
		this.maxLineWidth = 0;
		// Title width is padded by 20*scale and kept at least 50+20*scale; at scale 1 a 20-pixel
		// title gives 40, which is raised to 70.
		this.titleWidth = main.canvas.textFont.stringWidth(title) + 20 * Metrics.scale;
		if (this.titleWidth < 50 + 20 * Metrics.scale) {
			this.titleWidth = 50 + 20 * Metrics.scale;
		}

		this.imageCache = images;
		this.title = title;
		this.content = content;
		this.textItems.removeAllElements();
		this.imageItems.removeAllElements();
		// sections separated by "\u00b5" alternate between text and image descriptors
		boolean imageSection = false;
		// Starting at -10 puts the first text line at lineHeight-10.
		this.lineX = 0;
		this.lineY = -10;
		int sectionEnd;
		while ((sectionEnd = content.indexOf("\u00b5")) != -1) {
			String section = content.substring(0, sectionEnd);
			content = content.substring(sectionEnd + 1, content.length());
			if (imageSection) {
				// image descriptor: name,anchor,sameRow
				int firstComma = section.indexOf(",");
				// The name must be canonical decimal: the item keeps Integer.parseInt(name), and
				// later lookups use String.valueOf of that number.
				String imageName = section.substring(0, firstComma);
				String rest = section.substring(firstComma + 1, section.length());
				int secondComma = rest.indexOf(",");
				int anchor = Integer.parseInt(rest.substring(0, secondComma));
				boolean sameRow = Integer.parseInt(rest.substring(secondComma + 1, rest.length())) != 0;

				Image image = (Image) this.imageCache.get(imageName);
				int column = 0;
				if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
					column = 1;
				} else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
					column = 2;
				}

				// Images start five pixels below the next text line. The column picks the left,
				// middle or right third-point: 0, 1 or 2 halves of the inner width in paint.
				ImageItem item = new ImageItem(Integer.parseInt(imageName), column, this.lineY + lineHeight + 5,
						anchor);
				item.height = image.getHeight();
				// sameRow needs an earlier image, or elementAt(-1) throws. Example: previous at y
				// 100 with height 20, new height 30: previous moves to 110 and the new item gets y
				// = 110+20-30 = 100, so the bottoms match.
				if (sameRow) {
					// share the row with the previous image, bottoms aligned
					ImageItem previous = (ImageItem) this.imageItems.elementAt(this.imageItems.size() - 1);
					int previousHeight = ((Image) this.imageCache.get(String.valueOf(previous.imageId))).getHeight();
					if (image.getHeight() > previousHeight) {
						previous.y += image.getHeight() - previousHeight;
					}

					item.y = previous.y + previousHeight - image.getHeight();
				}

				this.lineY = item.y + image.getHeight() - 10;
				this.imageItems.addElement(item);
				// Emptied so the text loop below adds nothing for an image section.
				section = "";
			}

			imageSection = !imageSection;

			while (true) {
				int partEnd;
				if ((partEnd = section.indexOf("\u00b6")) != -1) {
					String part = section.substring(0, partEnd);
					section = section.substring(partEnd + 1, section.length());

					try {
						// a hexadecimal part becomes a separator line in that colour
						Integer.parseInt(part, 16);
						this.parseText("\u00b6" + part);
						// A separator takes only half a line, since parseText already advanced a
						// full one.
						this.lineY -= lineHeight / 2;
						continue;
					} catch (Exception e) {
						this.parseText(part);
						continue;
					}
				}

				if (!section.equals("")) {
					// The last character of the remaining section is dropped before parsing.
					this.parseText(section.substring(0, section.length() - 1));
				}
				if (content.indexOf("\u00b5") != -1 || content.indexOf("\u00b6") == -1) {
					break;
				}
				section = content;
				content = "";
			}
		}

		this.parseText(content);
		this.textOffsetX = 9 * Metrics.scale;
		if (this.maxLineWidth < 140 * Metrics.scale) {
			this.maxLineWidth = 140 * Metrics.scale;
		}

		// Example at scale 1 on a 240-pixel screen: panelWidth is 220, and a widest line of 150
		// (below 190) shrinks it to 170.
		if (this.maxLineWidth >= 120 && this.maxLineWidth < this.panelWidth - 30) {
			this.panelWidth = this.maxLineWidth + 20 * Metrics.scale;
			this.textOffsetX = 10 * Metrics.scale;
		}

		if (this.lineY + 10 + (lineHeight << 1) < this.panelHeight - 30) {
			this.panelHeight = this.lineY + 10 + (lineHeight << 1) + 20;
		}

		if (this.panelHeight < 80 * Metrics.scale + PanelLayout.minHeightExtra) {
			this.panelHeight = 80 * Metrics.scale + PanelLayout.minHeightExtra;
		}

		// maxScroll is how far the last line reaches past the visible text area. That area is the
		// panel height minus the title bar, both margins and two lines. When everything fits,
		// maxScroll is 0.
		if ((maxScroll = this.lineY
				- (this.panelHeight - WindowStyle.titleBarHeight - 2 * Metrics.margin - (lineHeight << 1))) < 0) {
			maxScroll = 0;
		}

		scrollTarget = 0;
		scrollY = 0;
		this.panelX = (main.canvas.screenWidth - this.panelWidth) / 2;
		this.panelY = (main.canvas.screenHeight - main.canvas.bottomBarHeight - this.panelHeight) / 2;
		this.lastTime = System.currentTimeMillis();
	}

	public final void update() {
		if (System.currentTimeMillis() - this.lastTime >= 1000L) {
			this.lastTime = System.currentTimeMillis();
		}

		++this.tickCount;
		boolean keyScrolled = false;

		if (scrollBounce != 0) {
			// Example: 5 becomes 2, then 1, then 0. A negative value stalls at -1, because
			// -(-1)>>1 is 0, hence the reset below.
			scrollBounce += -scrollBounce >> 1;
		}

		if (scrollBounce == -1) {
			scrollBounce = 0;
		}

		if (main.canvas.pointerPressed
				&& main.canvas.isPointerInRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight)
				&& !this.dragging) {
			// Records the scroll position at the press, and a new press cancels a running fling.
			this.dragStartScroll = scrollY;
			this.dragging = true;
			this.flingSpeed = 0;
		}

		if (this.dragging) {
			int dragOffset = main.canvas.getDragOffset();
			if (main.canvas.pointerDragged) {
				if (main.canvas.frameCount % 3 == 0) {
					this.dragStartY = main.canvas.pointerY;
					this.dragStartTick = this.tickCount;
				}

				scrollTarget = this.dragStartScroll + dragOffset;
				this.flingSpeed = 0;
				// dragging past either end moves at half speed
				if (scrollTarget < 0 || scrollTarget > maxScroll) {
					scrollTarget = this.dragStartScroll + dragOffset / 2;
				}

				scrollY = scrollTarget;
			}

			if (main.canvas.pointerReleased) {
				this.dragging = false;
				int elapsed = this.tickCount - this.dragStartTick;
				// Positive when the pointer moved up, which scrolls the content down. Example: 60
				// pixels in 3 ticks gives a speed of 200.
				int distance = this.dragStartY - main.canvas.pointerY;
				if (Math.abs(distance) > 40 && elapsed < 10 && scrollTarget > 0 && scrollTarget < maxScroll) {
					this.flingSpeed = distance / elapsed * 10;
				}

				this.dragStartTick = -1;
				// A small movement keeps the full offset rather than the halved overshoot value.
				if (Math.abs(dragOffset) < 10) {
					scrollTarget = this.dragStartScroll + dragOffset;
				}
			}
		}

		// Key states 2 and 8 move the target 14 pixels. Only key scrolling is clamped to the
		// range; drags and flings may overshoot.
		if (main.canvas.keyStates[2]) {
			scrollTarget -= 14;
			keyScrolled = true;
		} else if (main.canvas.keyStates[8]) {
			keyScrolled = true;
			scrollTarget += 14;
		}

		if (keyScrolled) {
			if (scrollTarget < 0) {
				scrollTarget = 0;
			}

			if (scrollTarget > maxScroll) {
				scrollTarget = maxScroll;
			}
		}

		if (this.flingSpeed != 0) {
			// Outside the range the fling slows by a quarter each frame and moves at half rate. It
			// is stopped at half a panel of overshoot.
			if (scrollY < 0 || scrollY > maxScroll) {
				this.flingSpeed -= this.flingSpeed / 4;
				scrollY += this.flingSpeed / 20;
				if (this.flingSpeed / 10 <= 1) {
					this.flingSpeed = 0;
				}
			}

			if (scrollY < 0) {
				if (scrollY < -this.panelHeight / 2) {
					scrollY = -this.panelHeight / 2;
					scrollTarget = 0;
					this.flingSpeed = 0;
				}
			} else if (scrollY > maxScroll) {
				if (scrollY > maxScroll + this.panelHeight / 2) {
					scrollY = maxScroll + this.panelHeight / 2;
					scrollTarget = maxScroll;
					this.flingSpeed = 0;
				}
			} else {
				scrollY += this.flingSpeed / 10;
			}

			scrollTarget = scrollY;
			// Example: 200 moves 20 pixels, then decays to 180, and so on until it falls below 10.
			this.flingSpeed -= this.flingSpeed / 10;
			if (this.flingSpeed / 10 == 0) {
				this.flingSpeed = 0;
			}
		} else if (scrollY < 0) {
			scrollTarget = 0;
		} else if (scrollY > maxScroll) {
			scrollTarget = maxScroll;
		}

		// ease the scroll position towards the target in 1/16 steps
		if (scrollY != scrollTarget) {
			// Subtraction binds tighter than the shift, so the step is four times the gap.
			// Example: a gap of 40 gives 160, and scrollY moves 10, a quarter of the way. The &15
			// keeps the sixteenths, which stays consistent with the flooring shift for negative
			// values.
			scrollStep = scrollTarget - scrollY << 2;
			scrollRemainder += scrollStep;
			scrollY += scrollRemainder >> 4;
			scrollRemainder &= 15;
		}
		super.update();

	}

	public final void paint(Graphics graphics) {
		main.canvas.drawBackground(graphics);
		main.canvas.windowRenderer.drawWindow(graphics, this.panelX, this.panelY, this.panelHeight, this.panelWidth,
				0, 0, WindowStyle.getInstance().backgroundStyle, this.titleWidth, WindowStyle.titleBarHeight, 1, 1,
				WindowStyle.getInstance().titleStyle, WindowStyle.getInstance().borderStyle, this.title);
		graphics.setClip(this.panelX + 4, this.panelY + WindowStyle.titleBarHeight + 4 * Metrics.scale,
				this.panelWidth - 8, this.panelHeight - WindowStyle.titleBarHeight - 8 * Metrics.scale);
		// After both translations, items are drawn in content coordinates, and the clip keeps them
		// inside the window border.
		graphics.translate(this.panelX + this.textOffsetX, this.panelY + WindowStyle.titleBarHeight);
		graphics.translate(0, -scrollY);
		graphics.setColor(0);

		int index;
		TextItem item;
		for (index = 0; index < this.textItems.size(); ++index) {
			// Items outside the scrolled view are skipped; the lower bound allows 10 pixels for
			// text drawn above its y.
			if ((item = (TextItem) this.textItems.elementAt(index)).y > scrollY - 10
					&& item.y < scrollY + this.panelHeight) {
				if (item.text.length() > 2 && item.text.substring(0, 1).equals("\u00b6")) {
					WindowStyle.drawSeparator(item.x, item.y, main.canvas.screenWidth - (item.x << 1), 1,
							Integer.parseInt(item.text.substring(1, item.text.length()), 16), graphics);
				} else {
					// Alignment 2 shifts by half the wrap width plus 4, and alignment 1 by the
					// full wrap width plus 10. The alignment is also passed to drawString.
					int alignOffset = item.align == 2
							? (this.panelWidth - 30) / 2 + 4
							: (item.align == 1 ? this.panelWidth - 30 + 10 : 0);
					if (item.text.length() > 2 && item.text.substring(0, 1).equals("\u0118")) {
						main.canvas.highlightFont.drawString(graphics, item.text.substring(1, item.text.length()),
								item.x + alignOffset, item.y, item.align);
					} else if (item.text.length() > 1 && item.text.substring(0, 1).equals("0")) {
						graphics.setColor(0x840f07);
						int labelWidth = main.canvas.labelFont.stringWidth(item.text.substring(1)) + 20;
						graphics.fillRect(item.x - labelWidth / 2 + alignOffset,
								item.y + Metrics.rowHeight / 2 - Metrics.labelHeight / 2 - 1, labelWidth,
								main.canvas.labelFont.getHeight());
						main.canvas.labelFont.drawString(graphics, item.text.substring(1), item.x + alignOffset,
								item.y + Metrics.rowHeight / 2 - Metrics.fontHeight / 2, item.align);
					} else {
						main.canvas.textFont.drawString(graphics, item.text, item.x + alignOffset, item.y,
								item.align);
					}
				}
			}
		}

		for (index = 0; index < this.imageItems.size(); ++index) {
			ImageItem imageItem;
			if ((imageItem = (ImageItem) this.imageItems.elementAt(index)).y + imageItem.height > scrollY
					&& imageItem.y < scrollY + this.panelHeight) {
				graphics.drawImage(
						(Image) this.imageCache.get(String.valueOf(imageItem.imageId)),
						imageItem.column * ((this.panelWidth - (this.textOffsetX << 1)) / 2), imageItem.y,
						imageItem.anchor);
			}
		}

		super.paint(graphics);
	}
}
