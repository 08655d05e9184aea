/*
 * Checks the page viewer end to end. One emulated MIDlet is shared by every test, and each test
 * opens its own page, calls the canvas's input callbacks directly and waits whole ticks by polling
 * frameCount. Results are read from shots painted offscreen and located by colour: box finds a
 * colour's bounds, count tallies matching pixels, and shift measures scrolling.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs the MIDlet in MicroEmulator with no window, gives main.canvas its input as the emulator does and reads
// what the canvas paints. Test pages 1 and 2 and image 0 lie in src/test/resources.
public class MainTest {
	private static final int WIDTH = 176;
	private static final int HEIGHT = 220;
	/**
	 * Red and green must be under 0x40, with any blue. The text colour 0x202020 matches, but the
	 * highlight 0x1050b0 does not, because its green is 0x50.
	 */
	private static final IntPredicate TEXT = colour -> colour >> 16 < 0x40 && (colour >> 8 & 0xff) < 0x40;
	private static int[] startShot;

	@BeforeClass
	public static void start() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "unnamed.main"});
		for (long limit = System.currentTimeMillis() + 30000; main.canvas == null;) {
			assertTrue("the MIDlet did not start", System.currentTimeMillis() < limit);
			Thread.sleep(10);
		}
		ticks(2);
		startShot = shot(WIDTH, HEIGHT);
	}

	@Test
	public void startShowsPageZeroInThePanel() {
		int[] tab = box(startShot, WIDTH, colour -> colour == WindowStyle.getInstance().titleStyle);
		int[] body = box(startShot, WIDTH, colour -> colour == WindowStyle.getInstance().backgroundStyle);
		// count excludes its right and bottom edges. Text must appear inside the tab and in the
		// body below it.
		assertTrue(count(startShot, tab[0] + 1, tab[1] + 1, tab[2], tab[3], TEXT) > 0);
		assertTrue(count(startShot, body[0], tab[3] + 1, body[2], body[3], TEXT) > 0);
		// The close label stands on the left of the bottom bar, and the page has no action on the right.
		IntPredicate white = colour -> colour == 0xffffff;
		// The test takes the font to be 14 px, so the bar is the bottom 14 + 4 = 18 rows.
		assertTrue(count(startShot, 0, HEIGHT - 18, WIDTH / 4, HEIGHT, white) > 0);
		assertEquals(0, count(startShot, WIDTH / 2, HEIGHT - 18, WIDTH, HEIGHT, white));
	}

	@Test
	public void pageDrawsEachPartWhereTheFormatSays() throws Exception {
		open(1);
		int[] shot = shot(WIDTH, HEIGHT);
		// Highlight pixels have blue more than 0x50 above red: in 0x1050b0, 0xb0 exceeds 0x10 +
		// 0x50. The window colours fail this test.
		int[] highlight = box(shot, WIDTH, colour -> (colour & 0xff) > (colour >> 16) + 0x50);
		int[] label = box(shot, WIDTH, near(0x840f07));
		int[] separator = box(shot, WIDTH, colour -> colour == 0xff0000);
		int[] image = box(shot, WIDTH, colour -> colour == 0x00ff00);
		assertTrue(count(shot, 0, 0, WIDTH / 4, highlight[1], TEXT) > 0);
		assertEquals(WIDTH / 2, (highlight[0] + highlight[2]) / 2, 3);
		assertEquals(WIDTH / 2, (label[0] + label[2]) / 2, 3);
		assertEquals(WIDTH / 2, (image[0] + image[2]) / 2, 1);
		// box bounds are inclusive, so a difference of 15 means the image is 16 columns wide.
		assertEquals(15, image[2] - image[0]);
		assertEquals(separator[1], separator[3]);
		assertTrue(separator[0] < 20 && separator[2] > WIDTH - 20);
		assertTrue(highlight[3] < label[1] && label[3] < separator[1] && separator[3] < image[1]);
	}

	@Test
	public void keysScrollALongPageAndStopAtItsEnds() throws Exception {
		open(2);
		int[] top = shot(WIDTH, HEIGHT);
		// UP at the top must not move anything. One tick of 8 must then scroll by whole 14 px
		// rows.
		hold(main.canvas.getKeyCode(Canvas.UP), 3);
		assertArrayEquals(top, shot(WIDTH, HEIGHT));
		hold(Canvas.KEY_NUM8, 1);
		int moved = shift(top, shot(WIDTH, HEIGHT));
		assertTrue(moved > 0 && moved % 14 == 0);
		// Fifty ticks of DOWN reach the bottom, where 8 no longer moves the text; fifty ticks of 2
		// return exactly to the top.
		hold(main.canvas.getKeyCode(Canvas.DOWN), 50);
		int[] bottom = shot(WIDTH, HEIGHT);
		hold(Canvas.KEY_NUM8, 5);
		assertArrayEquals(bottom, shot(WIDTH, HEIGHT));
		hold(Canvas.KEY_NUM2, 50);
		assertArrayEquals(top, shot(WIDTH, HEIGHT));
	}

	@Test
	public void draggingScrollsSpringsBackAndFlings() throws Exception {
		open(2);
		int[] top = shot(WIDTH, HEIGHT);
		// Pulled past the top, the text follows at half speed and springs back when let go.
		main.canvas.pointerPressed(80, 100);
		ticks(1);
		main.canvas.pointerDragged(80, 160);
		ticks(2);
		int pulled = shift(top, shot(WIDTH, HEIGHT));
		// The 60 px pull must move the text down by between 1 and 30 px.
		assertTrue(pulled < 0 && pulled >= -30);
		main.canvas.pointerReleased(80, 160);
		ticks(25);
		assertArrayEquals(top, shot(WIDTH, HEIGHT));
		drag(150, 120);
		// The slow 30 px upward drag must scroll exactly 30 px. After the fling, the picture must
		// still be changing two ticks on.
		assertEquals(30, shift(top, shot(WIDTH, HEIGHT)));
		fling();
		int[] flung = shot(WIDTH, HEIGHT);
		ticks(2);
		assertFalse(Arrays.equals(flung, shot(WIDTH, HEIGHT)));
	}

	@Test
	public void flingPastTheBottomOvershootsSmoothly() throws Exception {
		open(2);
		hold(main.canvas.getKeyCode(Canvas.DOWN), 50);
		int[] bottom = shot(WIDTH, HEIGHT);
		// Scrolls 60 px back from the bottom, then flings downward. The largest shift over 25
		// ticks must lie between 1 and 44, and the view must then rest on bottom again.
		drag(100, 160);
		fling();
		int overshoot = 0;
		for (int tick = 0; tick < 25; ++tick) {
			overshoot = Math.max(overshoot, shift(bottom, shot(WIDTH, HEIGHT)));
			ticks(1);
		}
		assertTrue(overshoot > 0 && overshoot < 45);
		assertArrayEquals(bottom, shot(WIDTH, HEIGHT));
	}

	@Test
	public void closeKeyClosesThePanel() throws Exception {
		open(2);
		main.canvas.keyPressed(-6);
		ticks(2);
		// The panel must be gone both as the dialog and as TextPanel's shared instance, and the
		// close key's flag must already be cleared.
		assertNull(main.canvas.activeDialog);
		assertNull(TextPanel.instance);
		assertFalse(main.canvas.keyStates[MainCanvas.LEFT_SOFT_KEY]);
		main.canvas.keyReleased(-6);
		int[] background = new int[WIDTH * HEIGHT];
		Arrays.fill(background, 0x305070);
		assertArrayEquals(background, shot(WIDTH, HEIGHT));
	}

	@Test
	public void actionKeyOpensThePageItNames() throws Exception {
		open(2);
		int[] pageTwo = shot(WIDTH, HEIGHT);
		Screen panel = main.canvas.activeDialog;
		hold(-7, 2);
		// performAction always makes a new panel, so finding the same object proves that page 2's
		// action opened nothing.
		assertTrue(panel == main.canvas.activeDialog);
		open(1);
		hold(-7, 2);
		assertArrayEquals(pageTwo, shot(WIDTH, HEIGHT));
		// A tap on the action's label in the bottom bar does the same.
		open(1);
		// x 166 lies in the right half of the bar, so the tap fires the right key.
		main.canvas.pointerPressed(WIDTH - 10, HEIGHT - 5);
		main.canvas.pointerReleased(WIDTH - 10, HEIGHT - 5);
		ticks(2);
		assertArrayEquals(pageTwo, shot(WIDTH, HEIGHT));
	}

	@Test
	public void sizeChangeLaysThePageOutAgain() throws Exception {
		open(2);
		main.canvas.sizeChanged(240, 320);
		int[] shot = shot(240, 320);
		// The size is restored at once, so later tests see 176 by 220.
		main.canvas.sizeChanged(WIDTH, HEIGHT);
		int[] border = box(shot, 240, colour -> colour == WindowStyle.getInstance().borderStyle);
		// Bounds are inclusive, hence the +1. The border must be centred on 120 within 1 px, be
		// wider than 156 and be 282 rows high. The bottom-left pixel must be the bar's colour.
		assertEquals(120, (border[0] + border[2] + 1) / 2, 1);
		assertTrue(border[2] - border[0] + 1 > WIDTH - 20);
		assertEquals(320 - 18 - 20, border[3] - border[1] + 1);
		assertEquals(0x181818, shot[319 * 240]);
	}

	/**
	 * Waits until the loop finishes count more ticks, polling every 2 ms and failing once 30 s
	 * pass.
	 */
	private static void ticks(int count) throws InterruptedException {
		int end = main.canvas.frameCount + count;
		for (long limit = System.currentTimeMillis() + 30000; main.canvas.frameCount < end;) {
			assertTrue("the canvas's loop stopped", System.currentTimeMillis() < limit);
			Thread.sleep(2);
		}
	}

	private static void open(int page) throws InterruptedException {
		// Holds the canvas's lock, so the page swap cannot land in the middle of a tick or a
		// paint.
		synchronized (main.canvas) {
			ActionManager.getInstance().performAction((byte) page);
		}
		ticks(2);
	}

	/**
	 * Holds the key for count ticks, then allows 25 ticks for the scrolling to settle.
	 */
	private static void hold(int keyCode, int count) throws InterruptedException {
		main.canvas.keyPressed(keyCode);
		ticks(count);
		main.canvas.keyReleased(keyCode);
		ticks(25);
	}

	// A slow drag, which scrolls by its length and does not fling.
	private static void drag(int fromY, int toY) throws InterruptedException {
		main.canvas.pointerPressed(80, fromY);
		ticks(1);
		main.canvas.pointerDragged(80, toY);
		ticks(12);
		main.canvas.pointerReleased(80, toY);
		ticks(25);
	}

	// Lets go after a fast 50 px move, three ticks after the loop last sampled the drag, as it does every third frame.
	private static void fling() throws InterruptedException {
		main.canvas.pointerPressed(80, 160);
		ticks(1);
		main.canvas.pointerDragged(80, 150);
		int dragged = main.canvas.frameCount;
		while (true) {
			ticks(1);
			// Inside the lock no tick can run between the last drag and the release, so the
			// release follows the 50 px step from 150 to 100.
			synchronized (main.canvas) {
				if (main.canvas.frameCount % 3 == 0 && main.canvas.frameCount >= dragged + 3) {
					main.canvas.pointerDragged(80, 100);
					main.canvas.pointerReleased(80, 100);
					break;
				}
			}
		}
		ticks(1);
	}

	private static int[] shot(int width, int height) {
		Image image = Image.createImage(width, height);
		main.canvas.paint(image.getGraphics());
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int index = 0; index < pixels.length; ++index)
			pixels[index] &= 0xffffff;
		return pixels;
	}

	// How far the text in after has moved up from before, compared inside the panel below its title bar.
	private static int shift(int[] before, int[] after) {
		// Tries offsets from -100 upward and returns the first one at which rows 35 to 185 of
		// after equal before's rows moved by it. With shift 14, after's rows 35 to 171 are
		// compared with before's rows 49 to 185.
		for (int shift = -100; shift <= 100; ++shift) {
			boolean same = true;
			for (int y = Math.max(35, 35 - shift); same && y < Math.min(186, 186 - shift); ++y)
				for (int x = 0; same && x < WIDTH; ++x)
					same = after[y * WIDTH + x] == before[(y + shift) * WIDTH + x];
			if (same)
				return shift;
		}
		throw new AssertionError("the text moved by more than 100 px");
	}

	// The bounds {left, top, right, bottom} of the pixels that match.
	private static int[] box(int[] pixels, int width, IntPredicate match) {
		// Starts from impossible bounds, so a right edge still at -1 means nothing matched.
		int[] bounds = {width, pixels.length, -1, -1};
		for (int index = 0; index < pixels.length; ++index)
			if (match.test(pixels[index])) {
				bounds[0] = Math.min(bounds[0], index % width);
				bounds[1] = Math.min(bounds[1], index / width);
				bounds[2] = Math.max(bounds[2], index % width);
				bounds[3] = Math.max(bounds[3], index / width);
			}
		assertTrue("nothing matches", bounds[2] >= 0);
		return bounds;
	}

	// The display rounds some colours.
	private static IntPredicate near(int target) {
		// Adds up the three channel differences and accepts a total under 8: off by 2 in red and 3
		// in blue gives 5.
		return colour -> Math.abs((colour >> 16) - (target >> 16)) + Math.abs((colour >> 8 & 0xff) - (target >> 8 & 0xff))
				+ Math.abs((colour & 0xff) - (target & 0xff)) < 8;
	}

	/**
	 * Scans the half-open box and steps rows by WIDTH, so it only suits 176-wide shots.
	 */
	private static int count(int[] pixels, int left, int top, int right, int bottom, IntPredicate match) {
		int count = 0;
		for (int y = top; y < bottom; ++y)
			for (int x = left; x < right; ++x)
				if (match.test(pixels[y * WIDTH + x]))
					++count;
		return count;
	}
}
