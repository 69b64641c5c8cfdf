/*
 * Writes HTML pages with applet parameters into a temporary folder, runs them through AppletViewer
 * and checks the result in three ways: the applet's fields, the pixels of its offscreen image, and
 * the lines printed on standard output. Every test shares viewer, menu and printed. start() closes
 * any earlier applet, clears printed and redirects System.out before the viewer runs init and
 * start. close() restores the real stream after each test. Most checks poll for at most 200 × 25
 * ms, about five seconds, because the applet reads its page and loads its images on another
 * thread.
 */
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs pages in the viewer from stubs/, as the README's start does, and reads what it prints. */
public class ImageMenuTest
{
	/**
	 * Plain 24-bit RGB values with no alpha, to match pixel(), which masks the alpha off; BACK and
	 * FONT are the colours the pages pass as the hex strings "102030" and "FFFFFF".
	 */
	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, BACK = 0x102030, FONT = 0xFFFFFF;

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	final PrintStream stdout = System.out;
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	AppletViewer viewer;
	apImageMenu menu;

	/** Writes a page of the applet with these name, value pairs, and the maker's Copyright unless one is given. */
	String page(int width, int height, String... params) throws Exception
	{
		StringBuilder html = new StringBuilder("<html><body>\n<applet code=\"apImageMenu.class\" width=\"" + width + "\" height=\"" + height + "\">\n");
		if (!Arrays.asList(params).contains("Copyright")) html.append("<param name=\"Copyright\" value=\"Copyright Examplesoft\">\n");
		for (int i = 0; i < params.length; i += 2)
			html.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
		File file = new File(folder.getRoot(), "page.html");
		Files.writeString(file.toPath(), html + "</applet>\n</body></html>\n");
		return file.getPath();
	}

	void start(String page) throws Exception
	{
		// Closing first lets one test open several pages in turn; stdout is swapped before the
		// viewer is built because its constructor already calls init and start.
		close();
		printed.reset();
		System.setOut(new PrintStream(printed, true));
		viewer = new AppletViewer(page);
		menu = (apImageMenu)viewer.applet;
	}

	/** Opens the page and waits until the worker thread has read it. */
	void open(String page) throws Exception
	{
		start(page);
		for (int i = 0; i < 200 && !menu.initialized; i++) Thread.sleep(25);
		assertTrue("menu initialized", menu.initialized);
	}

	@After
	public void close()
	{
		// The null checks cover tests that fail or finish before any page was opened; close also
		// runs from start, so it must tolerate running twice.
		if (menu != null) menu.stop();
		if (viewer != null) viewer.frame.dispose();
		System.setOut(stdout);
	}

	void png(String name, int width, int height, int rgb) throws Exception
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new java.awt.Color(rgb));
		g.fillRect(0, 0, width, height);
		ImageIO.write(image, "png", new File(folder.getRoot(), name));
	}

	/** A tenth of a second of silence. */
	void wav(String name) throws Exception
	{
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800), AudioFileFormat.Type.WAVE, new File(folder.getRoot(), name));
	}

	void mouse(int id, int x, int y)
	{
		// Only presses get a click count of 1; Component.dispatchEvent handles the event on the
		// calling thread, so the tests read pixels right after it without waiting.
		menu.dispatchEvent(new MouseEvent(menu, id, System.currentTimeMillis(), 0, x, y, id == MouseEvent.MOUSE_PRESSED ? 1 : 0, false));
	}

	List<String> lines()
	{
		// \R matches any line break, so lines printed with "\r\n" split the same way as with "\n".
		return Arrays.asList(printed.toString().split("\\R"));
	}

	void expect(String line) throws Exception
	{
		// On timeout the message lists every printed line, which shows what the applet printed
		// instead.
		for (int i = 0; i < 200 && !lines().contains(line); i++) Thread.sleep(25);
		assertTrue(line + " in " + lines(), lines().contains(line));
	}

	int pixel(int x, int y)
	{
		// Locking on menu keeps the read from interleaving with other code that synchronizes on
		// that object; the cast fails unless offscreenImage is a BufferedImage.
		synchronized (menu)
		{
			return ((BufferedImage)menu.offscreenImage).getRGB(x, y) & 0xFFFFFF;
		}
	}

	/** The lowest row of the rectangle where the offscreen image holds the colour, or -1. */
	int lowest(int rgb, int x, int y, int width, int height)
	{
		// Rows are scanned bottom up, so the first hit is the lowest row; each pixel() call takes
		// the lock on its own.
		for (int j = y + height - 1; j >= y; j--)
			for (int i = x; i < x + width; i++)
				if (pixel(i, j) == rgb) return j;
		return -1;
	}

	boolean shows(int rgb, int x, int y, int width, int height)
	{
		return lowest(rgb, x, y, width, height) != -1;
	}

	@Test
	public void startShowsTheExampleMenu() throws Exception
	{
		// The path is relative to the working directory, so this test only passes when run from
		// the project root.
		open("example/index.html");
		assertEquals(5, menu.itemCount);
		assertEquals(0x336699, pixel(1, 1));
		assertTrue(shows(0xFFFFFF, 0, 0, 160, menu.itemHeight));
	}

	@Test
	public void menuItemsParameterMakesTheItems() throws Exception
	{
		png("red.png", 10, 10, RED);
		// The delimiter parameter replaces the comma between fields. Three items in 90 rows give
		// itemHeight 30, so row 70 falls in the third item's red image, and row 40 in the second
		// item, whose "_" text gives an empty string and no image, leaving only the background.
		open(page(100, 90, "delimiter", ";", "backColor", "102030",
			"menuItems", "{One;a.html;_self}{_;sub/b.html;_blank}{Three;http://example.org/c;main;red.png} trailing"));
		assertEquals(3, menu.itemCount);
		// A relative URL is expected to resolve against the page's folder.
		assertEquals(new File(folder.getRoot(), "sub/b.html").toURI().toURL(), menu.itemUrls[1]);
		assertEquals("http://example.org/c", menu.itemUrls[2].toString());
		assertEquals(Arrays.asList("_self", "_blank", "main"), Arrays.asList(menu.itemTargets));
		assertEquals(Arrays.asList("One", "", "Three"), Arrays.asList(menu.itemTexts));
		assertEquals(30, menu.itemHeight);
		assertEquals(RED, pixel(0, 70));
		assertEquals(BACK, pixel(0, 40));
	}

	@Test
	public void alignTextPlacesTextAndImages() throws Exception
	{
		png("red.png", 10, 28, RED);
		String[] aligns = { "left", "center", "right" };
		// For a 10-pixel image in 100 columns: left 0, centre (100 - 10) / 2 = 45, right 100 - 10
		// = 90.
		int[] imageX = { 0, 45, 90 };
		for (int i = 0; i < 3; i++)
		{
			open(page(100, 30, "alignText", aligns[i], "backColor", "102030", "fontColor", "FFFFFF", "menuItems", "{Hi,a.html,_self,red.png}"));
			int textWidth = menu.offscreenGraphics.getFontMetrics().stringWidth("Hi");
			int[] textX = { 7, (100 - textWidth) / 2, 100 - textWidth - 7 };
			assertEquals(aligns[i], textX[i], menu.textX[0]);
			assertEquals(aligns[i], RED, pixel(imageX[i], 2));
			assertEquals(aligns[i], RED, pixel(imageX[i] + 9, 2));
			// (imageX + 50) % 100 gives columns 50, 95 and 40, each clear of that alignment's
			// image.
			assertNotEquals(aligns[i], RED, pixel((imageX[i] + 50) % 100, 2));
		}
	}

	@Test
	public void menuItemsFileReplacesMenuItems() throws Exception
	{
		Files.writeString(new File(folder.getRoot(), "items.txt").toPath(), "{One,a.html,_self}\n{Two,b.html,_blank}\n");
		// Both parameters are given, so the test checks that the file's items win over menuItems.
		open(page(100, 60, "menuItemsFile", "items.txt", "menuItems", "{Other,c.html,_self}"));
		assertEquals(Arrays.asList("One", "Two"), Arrays.asList(menu.itemTexts));
		assertEquals("_blank", menu.itemTargets[1]);
	}

	@Test
	public void horizontalItemsShareTheSpareWidth() throws Exception
	{
		png("a.png", 10, 10, RED);
		png("b.png", 20, 10, GREEN);
		png("c.png", 30, 10, BLUE);
		open(page(100, 20, "isHorizontal", "true", "menuItems", "{A,a.html,_self,a.png}{B,b.html,_self,_,b.png}{C,c.html,_self,c.png}"));
		// 100 - 60 pixels of images leave 40 / 3 / 2 = 6 pixels on each side of each item.
		assertArrayEquals(new int[] { 0, 22, 54 }, menu.itemX);
		assertArrayEquals(new int[] { 22, 32, 46 }, menu.itemWidth);
		assertEquals(20, menu.itemHeight);
		// x = 30 lies in item 1 (columns 22 to 53). Columns 28 = 22 + 6 and 60 = 54 + 6 are where
		// the second and third images start.
		mouse(MouseEvent.MOUSE_MOVED, 30, 10);
		assertEquals(1, menu.hoveredIndex);
		assertEquals(GREEN, pixel(28, 10));
		assertEquals(BLUE, pixel(60, 10));
	}

	@Test
	public void colorsAndFontParametersPaintTheItems() throws Exception
	{
		// "Dialog,20,1" is read as name, size and style, and style 1 is Font.BOLD.
		open(page(100, 60, "backColor", "102030", "fontColor", "FFFFFF", "backHighColor", "405060", "fontHighColor", "000000",
			"shadowColor", "FF0000", "shadowHighColor", "00FF00", "font", "Dialog,20,1", "menuItems", "{One,a.html,_self}{Two,b.html,_self}"));
		assertEquals(new Font("Dialog", Font.BOLD, 20), menu.offscreenGraphics.getFont());
		assertEquals(10, menu.textX[0]);
		assertEquals(BACK, pixel(99, 1));
		assertTrue(shows(FONT, 0, 0, 100, 30));
		assertTrue(shows(RED, 0, 0, 100, 30));
		// y = 15 is in the first item (rows 0 to 29). Hovering it should switch to the high
		// colours everywhere, so plain white text must vanish from that item.
		mouse(MouseEvent.MOUSE_MOVED, 50, 15);
		assertEquals(0x405060, pixel(99, 1));
		assertTrue(shows(0x000000, 0, 0, 100, 30));
		assertTrue(shows(GREEN, 0, 0, 100, 30));
		assertFalse(shows(FONT, 0, 0, 100, 30));

		// The word "system" is expected to map to the desktop's SystemColor.control and
		// controlText.
		open(page(100, 60, "backColor", "system", "fontColor", "system", "menuItems", "{One,a.html,_self}"));
		assertEquals(SystemColor.control.getRGB() & 0xFFFFFF, pixel(99, 1));
		assertTrue(shows(SystemColor.controlText.getRGB() & 0xFFFFFF, 0, 0, 100, 60));
	}

	@Test
	public void imagesComeFromBackPicDefaultImageAndEachItem() throws Exception
	{
		png("tile.png", 4, 4, 0x808080);
		png("normal.png", 10, 10, RED);
		png("hover.png", 10, 10, GREEN);
		png("own.png", 10, 10, BLUE);
		// defaultImage gives a normal and a hover image used by items without their own. In the
		// second item the fourth field "_" keeps the default normal image and the fifth field
		// gives its hover image; neither item has a press image, so pressing keeps the hover
		// image.
		open(page(100, 60, "backPic", "tile.png", "defaultImage", "normal.png,hover.png",
			"menuItems", "{_,a.html,_self}{_,b.html,_self,_,own.png}"));
		assertEquals(0x808080, pixel(99, 59));
		assertEquals(RED, pixel(5, 15));
		assertEquals(RED, pixel(5, 45));
		mouse(MouseEvent.MOUSE_MOVED, 50, 15);
		assertEquals(GREEN, pixel(5, 15));
		mouse(MouseEvent.MOUSE_PRESSED, 50, 15);
		assertEquals(GREEN, pixel(5, 15));
		mouse(MouseEvent.MOUSE_MOVED, 50, 45);
		assertEquals(BLUE, pixel(5, 45));
		mouse(MouseEvent.MOUSE_PRESSED, 50, 45);
		assertEquals(BLUE, pixel(5, 45));
		// Moving to the second item must restore the first item's normal image.
		assertEquals(RED, pixel(5, 15));
	}

	@Test
	public void loadingStringShowsWhileImagesLoad() throws Exception
	{
		// Port 0 picks a free port. The socket never accepts, so the image request gets no reply
		// until the socket closes at the end of the try block; until then, initialization stalls
		// on the loading text.
		try (ServerSocket slow = new ServerSocket(0))
		{
			start(page(100, 60, "backColor", "102030", "fontColor", "FFFFFF", "loadingString", "Wait for the menu",
				"defaultImage", "http://localhost:" + slow.getLocalPort() + "/slow.png", "menuItems", "{_,a.html,_self}"));
			for (int i = 0; i < 200 && (menu.offscreenImage == null || !shows(FONT, 0, 0, 100, 20)); i++) Thread.sleep(25);
			// Text in columns 70 to 99 means the loading string reaches the right part of the top
			// rows, not only its start.
			assertTrue(shows(FONT, 70, 0, 30, 20));
			assertFalse(menu.initialized);
		}
		// Once the socket closes, the image load ends and initialization is expected to finish
		// without leaving the loading text drawn.
		for (int i = 0; i < 200 && !menu.initialized; i++) Thread.sleep(25);
		assertFalse(shows(FONT, 0, 0, 100, 60));
	}

	@Test
	public void copyrightWithoutTheMakersNameHidesTheMenu() throws Exception
	{
		png("red.png", 10, 10, RED);
		open(page(100, 60, "Copyright", "Copyright Someone", "backColor", "102030", "fontColor", "FFFFFF",
			"menuItems", "{_,a.html,_self,red.png}{_,b.html,_self,red.png}"));
		assertFalse(shows(RED, 0, 0, 100, 60));
		assertTrue(shows(FONT, 0, 0, 100, 20));
	}

	@Test
	public void hoverHighlightsTheItemAndShowsItsUrl() throws Exception
	{
		png("hover.png", 10, 10, GREEN);
		wav("over.wav");
		open(page(100, 60, "overSound", "over.wav",
			"menuItems", "{One,a.html,_self,_,hover.png}{Two,b.html,_self}"));
		mouse(MouseEvent.MOUSE_MOVED, 50, 15);
		// With no status parameter, the status line carries the hovered item's resolved URL.
		expect("status " + new File(folder.getRoot(), "a.html").toURI().toURL());
		assertEquals(Cursor.HAND_CURSOR, menu.frame.getCursor().getType());
		assertNotNull(menu.overSound);
		assertEquals(GREEN, pixel(5, 15));
	}

	@Test
	public void statusShowsTheTextOrStatusString() throws Exception
	{
		// The item text has spaces around it, and the expected line "status One" has them trimmed.
		open(page(100, 60, "status", "text", "menuItems", "{ One ,a.html,_self}{Two,b.html,_self}"));
		mouse(MouseEvent.MOUSE_MOVED, 50, 15);
		expect("status One");

		open(page(100, 60, "statusString", "Welcome", "menuItems", "{One,a.html,_self}{Two,b.html,_self}"));
		mouse(MouseEvent.MOUSE_MOVED, 50, 45);
		expect("status Welcome");
	}

	@Test
	public void clickOpensTheUrlInTheTarget() throws Exception
	{
		png("hover.png", 10, 10, GREEN);
		png("press.png", 10, 10, BLUE);
		wav("click.wav");
		open(page(100, 60, "fontHighColor", "FFFFFF", "clickSound", "click.wav",
			"menuItems", "{One,a.html,_self}{Two,b.html,_blank,_,hover.png,press.png}"));
		mouse(MouseEvent.MOUSE_MOVED, 50, 45);
		// lowest() over rows 30 to 59 measures the second item's text while it is hovered; after
		// the press the text is expected one row lower, as a pressed look.
		int textBottom = lowest(FONT, 0, 30, 100, 30);
		mouse(MouseEvent.MOUSE_PRESSED, 50, 45);
		assertEquals(BLUE, pixel(5, 45));
		assertEquals(textBottom + 1, lowest(FONT, 0, 30, 100, 30));
		assertNotNull(menu.clickSound);
		expect("showDocument " + new File(folder.getRoot(), "b.html").toURI().toURL() + " _blank");
	}

	@Test
	public void clickRunsTheScriptInThePageWindow() throws Exception
	{
		// The second item's URL "javascript:1" is also a parameter name, and the test expects that
		// parameter's script, other(), to be evaluated instead, with the javascript: prefix
		// stripped.
		open(page(100, 60, "menuItems", "{Run,javascript:greet('a','b'),_self}{Param,javascript:1,_self}", "javascript:1", "javascript:other()"));
		mouse(MouseEvent.MOUSE_PRESSED, 50, 15);
		expect("eval greet('a','b')");
		mouse(MouseEvent.MOUSE_PRESSED, 50, 45);
		expect("eval other()");
	}

	@Test
	public void failedEvalCallsTheFunctionWithItsArguments() throws Exception
	{
		open(page(100, 30, "menuItems", "{Run,javascript:greet('a', 'b'),_self}"));
		// Every println(String) starting with "eval " now throws, so the window's eval fails. The
		// call line is still printed, because JSObject.call passes a StringBuilder, which goes to
		// println(Object), not to this override. The expected "call greet a b" shows the arguments
		// split at commas, with quotes and spaces dropped.
		System.setOut(new PrintStream(printed, true)
		{
			public void println(String line)
			{
				if (line.startsWith("eval ")) throw new IllegalStateException("eval fails");
				super.println(line);
			}
		});
		mouse(MouseEvent.MOUSE_PRESSED, 50, 15);
		expect("call greet a b");
	}

	@Test
	public void spacersTakeNoHoverAndLeavingClearsTheHighlight() throws Exception
	{
		// {_,_,_} is a spacer item; moving over or pressing it must leave nothing hovered and open
		// nothing.
		open(page(100, 60, "menuItems", "{One,a.html,_self}{_,_,_}"));
		mouse(MouseEvent.MOUSE_MOVED, 50, 45);
		mouse(MouseEvent.MOUSE_PRESSED, 50, 45);
		assertEquals(-1, menu.hoveredIndex);
		mouse(MouseEvent.MOUSE_MOVED, 50, 15);
		assertEquals(Cursor.HAND_CURSOR, menu.frame.getCursor().getType());
		mouse(MouseEvent.MOUSE_EXITED, 50, 15);
		assertEquals(-1, menu.hoveredIndex);
		assertEquals(Cursor.DEFAULT_CURSOR, menu.frame.getCursor().getType());
		// The pause gives any late showDocument from the press time to be printed before its
		// absence is checked.
		Thread.sleep(300);
		assertFalse(printed.toString().contains("showDocument"));
	}

	@Test
	public void stopEndsTheThreadAndStartRunsANewOne() throws Exception
	{
		open(page(100, 30, "menuItems", "{One,a.html,_self}"));
		// The thread is kept so the test can join it after stop; two seconds bound the wait.
		Thread first = menu.thread;
		URL[] urls = menu.itemUrls;
		menu.stop();
		first.join(2000);
		assertFalse(first.isAlive());
		menu.start();
		assertNotSame(first, menu.thread);
		// start is expected to launch a new thread but reuse the parsed items, the very same
		// array, rather than read the page again.
		assertSame(urls, menu.itemUrls);
		mouse(MouseEvent.MOUSE_PRESSED, 50, 15);
		expect("showDocument " + urls[0] + " _self");
	}
}
