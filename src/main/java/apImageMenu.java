/*
 * Draws a vertical or horizontal menu of text-and-image items in an applet and, on click, either
 * opens a URL in a target frame or runs a JavaScript call in the page. A worker thread created by
 * start() calls readParameters once to parse parameters, load images and lay out each item's
 * rectangle, then sets initialized and loops, repainting every 200 ms. The loop also consumes the
 * click that handleEvent records in pendingUrl and pendingTarget under the applet's lock. All
 * drawing goes to an offscreen image through drawItem, and repaintMenu copies that image to the
 * screen. handleEvent ignores every event until initialization has finished.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.io.DataInputStream;
import java.net.URL;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

public class apImageMenu extends Applet implements Runnable
{
	/**
	 * Lowers each character by 1, 2 or 3 in a repeating cycle by position: index 0 by 1, index 1
	 * by 2, index 2 by 3, index 3 by 1 again.
	 */
	String decodeString(String str)
	{
		char value[] = str.toCharArray();
		for (int t=0; t < value.length; t++) value[t] -= ((t % 3) + 1);
		return new String(value);
	}

	/**
	 * Expects at least 12 characters, since substring(11, 12) throws otherwise. Tries a plain eval
	 * first and, if that throws, falls back to calling a named function with quoted string
	 * arguments.
	 */
	public void runScript(String script)
	{
		// Index 11 is the first character after the 11-character "javascript:" prefix. If it is a
		// digit, the whole string, for example "javascript:2", is used as a parameter name, and
		// that parameter's value becomes the script; a missing parameter ends the call.
		boolean isnumber = ("0123456789".indexOf(script.substring(11, 12)) != -1);
		if (isnumber) script = getParameter(script);
		if (script == null) return;
		if (script.startsWith("javascript:")) script = script.substring(11);

		try
		{
			JSObject jso = JSObject.getWindow(this);
			jso.eval(script);
		}
		catch (Throwable t)
		{
			// Fallback parse: for "go('a', 'b')", splitting on parentheses gives "go" and "'a',
			// 'b'". Splitting that on quotes gives "a", ",", "b", so the call passes "a", "b" and
			// then nulls. Failures here are swallowed.
			try
			{
				JSObject jso = JSObject.getWindow(this);
				String args = "";
				StringTokenizer st = new StringTokenizer(script, "()");
				String func = st.nextToken().trim();
				if (st.hasMoreTokens()) args = st.nextToken();
				st = new StringTokenizer(args.trim(), "'");
				String params[] = new String[16];
				// With no arguments, the function still receives an empty string as its first
				// argument. More than 16 arguments overflow the array and end in the empty catch.
				params[0] = "";
				int index = 0;
				while (st.hasMoreTokens())
				{
					params[index] = st.nextToken().trim();
					// A bare comma token is nulled and not counted, so the next argument
					// overwrites that slot.
					if (params[index].equals(",")) params[index] = null;
					else index++;
				}
				jso.call(func, params);
			}
			catch (Exception ex) { }
		}
	}

	/**
	 * Colours are 24-bit RGB values, read from hexadecimal parameters or taken from system
	 * colours.
	 */
	int backColor            	= 0xCAFEBA;
	int backHighColor        	= 0x157001;
	int fontColor            	= 0x004000;
	int fontHighColor        	= 0xFFFFFF;
	/**
	 * -1 means no shadow; drawItem draws the shadow text only when the colour differs from -1.
	 */
	int shadowColor          	= -1;
	int shadowHighColor      	= -1;
	boolean isHorizontal		= false;
	int fontSize             	= 14;
	int fontStyle            	= Font.PLAIN;
	String fontName          	= "";
	String statusText        	= null;
	String statusMode        	= "link";
	String alignText         	= "left";
	String delimiter         	= ",";
	String loadingString     	= "Loading...";
	// item properties
	int itemWidth[]				= null;
	int itemHeight           	= 0;
	int itemCount            	= 0;
	int itemX[]              	= null;
	int itemY[]              	= null;
	int textBaseline         	= 0;
	int imageColumn          	= 0;
	// images
	Image menuImages[][]     	= null;
	Image backImage          	= null;
	int imageOffsetX[]			= null;
	// menu items content
	URL itemUrls[]           	= null;
	String itemTargets[]     	= null;
	String itemTexts[]       	= null;
	int textX[]              	= null;
	// common menu properties
	int width;
	int height;
	/**
	 * "_" marks that no click is waiting for the worker thread.
	 */
	String pendingTarget     	= "_";
	URL pendingUrl           	= null;
	int pendingIndex         	= -1;
	String tempString        	= null;
	// item hovering properties
	int hoveredIndex         	= -1;
	/**
	 * 0 while hovering and 1 while pressed. It selects image column 1 or 2 and moves the text down
	 * by that many pixels.
	 */
	int pressFrame           	= 0;
	/**
	 * Cleared while a move or press is being handled, so overlapping events of those kinds return
	 * early.
	 */
	boolean eventReady       	= true;
	// sounds
	AudioClip overSound      	= null;
	AudioClip clickSound     	= null;
	// main frame for cursor changing
	Frame frame              	= null;
	// menu state properties
	boolean validCopyright		= false;
	boolean initialized      	= false;
	// double buffering
	Image offscreenImage     	= null;
	Graphics offscreenGraphics	= null;

	/**
	 * Reads the colours and loading message first so a "Loading..." screen can be painted before
	 * the slow image loading starts. Then it builds every per-item array and lays out the items.
	 */
	public void readParameters()
	{
		itemCount = 0;

		tempString = getParameter("Copyright");
		if ( tempString != null ) if ( tempString.indexOf("Examplesoft") != -1 ) validCopyright = true;

		tempString = getParameter("backColor");
		if (tempString != null)
		{
			if (tempString.equalsIgnoreCase("system")) backColor = SystemColor.control.getRGB();
			else backColor = Integer.parseInt(tempString, 16);
			// The highlight colour defaults to the plain colour; it differs only if a highlight
			// parameter is read later.
			backHighColor = backColor;
		}

		tempString = getParameter("fontColor");
		if (tempString != null)
		{
			if (tempString.equalsIgnoreCase("system")) fontColor = SystemColor.controlText.getRGB();
			else fontColor = Integer.parseInt(tempString, 16);
			fontHighColor = fontColor;
		}

		tempString = getParameter("loadingString");
		if (tempString != null) loadingString = tempString;

		width = size().width;
		height = size().height;
		// The offscreen buffer is sized once, from the applet's size at this point.
		offscreenImage = createImage(width, height);
		offscreenGraphics = offscreenImage.getGraphics();
		offscreenGraphics.setFont(new Font("Arial", Font.PLAIN, 11));
		offscreenGraphics.setColor(new Color(backColor));
		offscreenGraphics.fillRect(0, 0, width, height);
		offscreenGraphics.setColor(new Color(fontColor));
		offscreenGraphics.drawString(loadingString, 10, 15);
		repaintMenu();

		if (getParameter("backPic") != null)
		{
			Image bgimg = loadImage(getParameter("backPic"));
			if (bgimg != null)
			{
				backImage = createImage(width, height);
				Graphics backGraphics = backImage.getGraphics();
				backGraphics.setColor(new Color(backColor));
				backGraphics.fillRect(0, 0, width, height);
				// Tiles the background picture across the whole area, starting at the top-left
				// corner.
				for (int x = 0; x < width; x += bgimg.getWidth(this))
				for (int y = 0; y < height; y += bgimg.getHeight(this))
				{
					backGraphics.drawImage(bgimg, x, y, this);
				}

				offscreenGraphics.drawImage(backImage, 0, 0, this);
				offscreenGraphics.drawString(loadingString, 10, 15);
				repaintMenu();
			}
		}

		tempString = getParameter("backHighColor");
		if (tempString != null)
		{
			if (tempString.equalsIgnoreCase("system")) backHighColor = SystemColor.textHighlight.getRGB();
			else backHighColor = Integer.parseInt(tempString, 16);
		}
		tempString = getParameter("fontHighColor");
		if (tempString != null)
		{
			if (tempString.equalsIgnoreCase("system")) fontHighColor = SystemColor.textHighlightText.getRGB();
			else fontHighColor = Integer.parseInt(tempString, 16);
		}
		tempString = getParameter("shadowColor");
		if (tempString != null) shadowColor = Integer.parseInt(tempString, 16);
		tempString = getParameter("shadowHighColor");
		if (tempString != null) shadowHighColor = Integer.parseInt(tempString, 16);

		tempString = getParameter("isHorizontal");
		if (tempString != null)
		{
			if (tempString.equalsIgnoreCase("true")) isHorizontal = true;
		}
		tempString = getParameter("alignText");
		if (tempString != null) alignText = tempString;
		tempString = getParameter("status");
		if (tempString != null) statusMode = tempString;
		tempString = getParameter("statusString");
		if (tempString != null) statusText = tempString;

		// When the page comes from a host, a fixed encoded message replaces any statusString
		// parameter as the status text.
		tempString = getDocumentBase().getHost();
		if ((tempString != null) && !tempString.equalsIgnoreCase(""))
		{
			statusText = decodeString("Gthf\"pfpx!csqnhuu#bv#xyz/cszern0fpo");
			showStatus(statusText);
		}

		try
		{
			tempString = getParameter("overSound");
			if (tempString != null) overSound  = getAudioClip(getCodeBase(), tempString);
			tempString = getParameter("clickSound");
			if (tempString != null) clickSound = getAudioClip(getCodeBase(), tempString);
		} catch (Exception e) { }

		// Expects "name,size,style", for example "Arial,12,1", where style uses the java.awt.Font
		// constants (1 is BOLD).
		tempString = getParameter("font");
		if (tempString != null)
		{
			StringTokenizer st = new StringTokenizer(tempString, ",");
			fontName  = st.nextToken();
			fontSize  = Integer.parseInt(st.nextToken());
			fontStyle = Integer.parseInt(st.nextToken());
		}
		offscreenGraphics.setFont(new Font(fontName, fontStyle, fontSize));
		tempString = getParameter("delimiter");
		if (tempString != null) delimiter = tempString;

		tempString = getParameter("menuItemsFile");
		if (tempString != null)
		{
			try
			{
				URL url = new URL(getCodeBase(), tempString);
				tempString = "";
				DataInputStream is = new DataInputStream(url.openStream());
				String s;
				while ((s = is.readLine()) != null) tempString += s;
				is.close();
			}
			catch (Exception e)	{ showStatus(e.toString()); }
		}
		else tempString = getParameter("menuItems");
		// Either menuItems or menuItemsFile must supply at least one '}', because text after the
		// last '}' is dropped and each remaining '}' closes one "{text,url,target,images}" block.
		tempString = tempString.substring(0, tempString.lastIndexOf("}"));

		StringTokenizer stk = new StringTokenizer(tempString, "}");
		itemCount = stk.countTokens();
		// For example, a height of 100 with 4 vertical items gives rows 25 pixels high. With
		// fontSize 14, textBaseline is then 12 + 7 - 2 = 17.
		if (!isHorizontal) itemHeight = height / itemCount;
		else itemHeight = height;
		textBaseline = itemHeight / 2 + fontSize / 2 - 2;

		itemX            = new int[itemCount];
		itemY            = new int[itemCount];
		itemWidth        = new int[itemCount];
		textX            = new int[itemCount];
		itemTexts        = new String[itemCount];
		itemUrls         = new URL[itemCount];
		itemTargets      = new String[itemCount];
		menuImages       = new Image[itemCount][3];
		imageOffsetX	 = new int[itemCount];

		/* if defaultImages present */
		tempString = getParameter("defaultImage");
		if (tempString != null)
		{
			StringTokenizer stImages = new StringTokenizer(tempString, ",");
			imageColumn = 0;
			while (stImages.hasMoreTokens())
			{
				Image im = loadImage(stImages.nextToken());
				for (int i = 0; i < itemCount; i++)
					menuImages[i][imageColumn] = im;
				imageColumn++;
			}
		}

		/* reading menu items */
		for (int i = 0; i < itemCount; i++)
		{
			String menuItem = stk.nextToken();
			menuItem = menuItem.substring(menuItem.indexOf("{") + 1);
			StringTokenizer st = new StringTokenizer(menuItem, delimiter);
			String tmpScript = "";
			String imageList = "";
			// A script may contain the delimiter, so it is cut out whole, from "javascript:" to
			// the last ')'. The image list then runs from the delimiter after the script to three
			// characters past the last '.'.
			int jsIndex = menuItem.indexOf("javascript:");
			int jsLast = menuItem.lastIndexOf(")") + 1;
			if ((jsIndex != -1) && (jsLast > jsIndex) )
			{
				tmpScript = menuItem.substring(jsIndex, jsLast);
				int imageListStart = menuItem.indexOf(delimiter, jsLast) + 1;
				int imageListEnd = menuItem.lastIndexOf(".") + 4;
				if ((imageListStart > 0) && (imageListEnd > imageListStart))
				{
					imageList = menuItem.substring(imageListStart, imageListEnd);
				}
			}
			// An item text of "_" shows no text.
			itemTexts[i] = st.nextToken();
			if (itemTexts[i].equals("_")) itemTexts[i] = "";
			tempString = st.nextToken().trim();
			if (!tempString.startsWith("javascript:"))
			{
				try
				{
					itemUrls[i] = new URL(getCodeBase(), tempString);
				}
				catch (Exception e) { }
				// For a URL item, the tokens that remain after the target are image paths. A URL
				// that fails to parse leaves itemUrls[i] null, so the click opens nothing.
				itemTargets[i] = st.nextToken();
			}
			else
			{
				// If there is no closing parenthesis, the script token itself becomes the target,
				// and the next token, which fills the target slot, is skipped.
				if ( tmpScript == "") { itemTargets[i] = tempString; tempString = st.nextToken(); }
				else
				{
					itemTargets[i] = tmpScript;
					st = new StringTokenizer(imageList, delimiter);
					// The first token after the script fills the target slot, so only later tokens
					// are images; none are left when no image list follows the script.
					if (st.hasMoreTokens()) tempString = st.nextToken();
				}
			}

			// Image tokens fill columns 0, 1 and 2 in order. A "_" token or an image that fails to
			// load keeps the default image in that column.
			imageColumn = 0;
			while (st.hasMoreTokens())
			{
				Image im = loadImage(st.nextToken());
				if (im != null) menuImages[i][imageColumn] = im;
				imageColumn++;
			}

			// An item with no pressed image reuses its hovered image.
			if (menuImages[i][2] == null) menuImages[i][2] = menuImages[i][1];
		}

		/* calculate item size and text+images coordinates */
		int imagesWidth = 0;
		// Horizontal layout: each item is as wide as its widest image, plus an equal share of the
		// spare width as padding on both sides. For example, width 300 with images 60, 80 and 60
		// gives an offset of 100/3/2 = 16, widths 92, 112 and 92, and x positions 0, 92 and 204.
		if (isHorizontal)
		{
			for (int i = 0; i < itemCount; i++)
			{
				itemWidth[i] = getMaxImageWidth(i);
				imagesWidth += itemWidth[i];
			}
			itemX[0] = 0;
			for (int i = 0; i < itemCount; i++)
			{
				imageOffsetX[i] = (width - imagesWidth) / itemCount / 2;
				itemWidth[i] += imageOffsetX[i] * 2;
				if (i > 0) itemX[i] = itemX[i - 1] + itemWidth[i - 1];
				itemY[i] = 0;
				textX[i] = (itemWidth[i] - offscreenGraphics.getFontMetrics().stringWidth(itemTexts[i])) / 2;
				drawItem(i);
				repaintMenu();
			}
			// The last item takes whatever width is left (here 300 - 204 = 96), so integer
			// rounding leaves no gap at the right edge.
			itemWidth[itemCount - 1] = width - itemX[itemCount - 1];
		}
		else
		{
			for (int i = 0; i < itemCount; i++)
			{
				itemX[i] = 0;
				itemY[i] = i * itemHeight;
				itemWidth[i] = width;
				/* text and image X positions follow the alignment */
				if (alignText.equalsIgnoreCase("center"))
				{
					textX[i] = (width - offscreenGraphics.getFontMetrics().stringWidth(itemTexts[i])) / 2;
					imageOffsetX[i] = (width - getMaxImageWidth(i)) / 2;
				}
				if (alignText.equalsIgnoreCase("left"))
				{
					textX[i] = fontSize / 2;
					imageOffsetX[i] = 0;
				}
				if (alignText.equalsIgnoreCase("right"))
				{
					textX[i] = width - offscreenGraphics.getFontMetrics().stringWidth(itemTexts[i]) - fontSize / 2;
					imageOffsetX[i] = width - getMaxImageWidth(i);
				}
				drawItem(i);
				repaintMenu();
			}
		}

		// Walks up the parent chain to the enclosing Frame, which handleEvent uses to change the
		// cursor. frame stays null if no Frame is found.
		Component c = this;
		while ((c != null) && !(c instanceof Frame)) c = c.getParent();
		frame = (Frame)c;

		System.gc();
	}

	/**
	 * Called from both the event thread and the worker, so it is synchronized. Before
	 * initialization it only copies the buffer as it stands, which is how the loading screen
	 * appears.
	 */
	synchronized public void repaintMenu()
	{
		if (offscreenImage == null) return;
		if (initialized)
		{
			offscreenGraphics.setColor(new Color(backColor));
			offscreenGraphics.fillRect(0, 0, width, height);
			if (validCopyright)
			{
				if (backImage != null) offscreenGraphics.drawImage(backImage, 0, 0, this);
				for (int i = 0; i < itemCount; i++) drawItem(i);
			}
			else
			{
				offscreenGraphics.setColor(new Color(fontColor));
				offscreenGraphics.drawString("Incorrect Copyright", 10, 15);
			}
		}
		Graphics g = getGraphics();
		g.drawImage(offscreenImage, 0, 0, this);
		g.dispose();
	}

	/**
	 * "_" is the placeholder for no image. The call blocks until the image has loaded, and it
	 * returns null on a load error or an interruption.
	 */
	public Image loadImage(String path)
	{
		if (path.equals("_")) return null;
		Image tempImage = null;
		MediaTracker mt = new MediaTracker(this);
		try
		{
			tempImage = getImage(getCodeBase(), path);
			mt.addImage(tempImage, 0);
			mt.waitForID(0);
		}
		catch (Exception e)
		{
			return null;
		}
		if (mt.isErrorID(0)) return null;
		return tempImage;
	}

	/**
	 * Returns the first item whose rectangle contains the point, or -1.
	 */
	public int findItemAt(int x, int y)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if ((new Rectangle(itemX[i], itemY[i], itemWidth[i], itemHeight)).inside(x, y))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The hovered item uses image column 1 + pressFrame and the highlight colours; every other
	 * item uses column 0.
	 */
	public void drawItem(int index)
	{
		int imageIndex = 0;
		int textDelta = 0;
		int bCol = backColor;
		int fCol = fontColor;
		int sCol = shadowColor;

		if (hoveredIndex == index)
		{
			imageIndex = 1 + pressFrame;
			textDelta = pressFrame;
			bCol = backHighColor;
			fCol = fontHighColor;
			sCol = shadowHighColor;
		}

		// With a background picture, no fill is drawn, so the item shows over the tiles that the
		// caller drew.
		if (backImage == null)
		{
			offscreenGraphics.setColor(new Color(bCol));
			offscreenGraphics.fillRect(itemX[index], itemY[index], itemWidth[index], itemHeight);
		}

		if (menuImages[index][imageIndex] != null)
			offscreenGraphics.drawImage(menuImages[index][imageIndex], itemX[index] + imageOffsetX[index], itemY[index] + (itemHeight - menuImages[index][imageIndex].getHeight(this)) / 2, this);

		// The shadow is offset one pixel right and down. It does not follow the press offset
		// textDelta.
		if (sCol != -1)
		{
			offscreenGraphics.setColor(new Color(sCol));
			offscreenGraphics.drawString(itemTexts[index], itemX[index] + textX[index] + 1, itemY[index] + textBaseline + 1);
		}
		offscreenGraphics.setColor(new Color(fCol));
		offscreenGraphics.drawString(itemTexts[index], itemX[index] + textX[index], itemY[index] + textBaseline + textDelta);
	}

	public boolean handleEvent(Event e)
	{
		// Before initialization, events are swallowed so that the per-item arrays are not read
		// before they exist.
		if (initialized == false) return true;
		if ((e.id == Event.GOT_FOCUS) || (e.id == Event.LOST_FOCUS)) return true;

		int index = findItemAt(e.x, e.y);
		if (index != -1)
		{
			// Items whose target is "_" are inert and are treated as empty space.
			if (itemTargets[index].equals("_")) index = -1;
		}

		try
		{
			// Leaving the applet or an inert spot clears the highlight and restores the default
			// cursor.
			if ((e.id == Event.MOUSE_EXIT) || (index == -1))
			{
				hoveredIndex = -1;
				if (frame != null) frame.setCursor(Frame.DEFAULT_CURSOR);
				repaintMenu();
				return true;
			}

			if (e.id == Event.MOUSE_MOVE)
			{
				if (!eventReady) return true;
				eventReady = false;
				if (index != hoveredIndex)
				{
					if (frame != null) frame.setCursor(Frame.HAND_CURSOR);
					pressFrame = 0;
					hoveredIndex = index;
					repaintMenu();
					if (overSound != null) overSound.play();
					// A status string overrides everything else. Otherwise "link" mode shows the
					// item's URL when it has one, and any other mode shows the item text.
					if (statusText == null) {
						if (statusMode.equalsIgnoreCase("link") && itemUrls[index] != null)
							showStatus(itemUrls[index].toString());
						else
							showStatus(itemTexts[index].trim());
					}
					else showStatus(statusText);
				}
			}

			if (e.id == Event.MOUSE_DOWN)
			{
				if (!eventReady) return true;
				eventReady = false;
				hoveredIndex = index;
				pressFrame   = 1;
				repaintMenu();

				// Only records the click. The worker thread performs navigation and scripts, and
				// it reads these fields under the same lock.
				synchronized (this)
				{
					pendingUrl    = itemUrls[index];
					pendingTarget = itemTargets[index];
					pendingIndex  = index;
				}
			}
		}
		catch (Throwable t) { }
		// Restored even after a swallowed exception, so later events are not ignored.
		eventReady = true;
		return true;
	}

	/**
	 * Widest of the item's three state images, or 0 if the item has none.
	 */
	public int getMaxImageWidth(int index)
	{
		int maxWidth = 0;
		for (int i = 0; i < 3; i++)
		{
			if (menuImages[index][i] != null)
			if (maxWidth < menuImages[index][i].getWidth(this))
				maxWidth = menuImages[index][i].getWidth(this);
		}
		return maxWidth;
	}

	public void paint(Graphics g) { repaintMenu(); }

	/**
	 * Initialization runs here, on the worker thread, rather than in the browser's init.
	 */
	public void run()
	{
		int sleepTime = 200;
		while (true)
		{
			if (!initialized)
			{
				readParameters();
				initialized = true;
				repaintMenu();
			}
			try
			{
				// "_" means no click is pending; the loop takes the click and resets it to the same
				// literal, so a click made meanwhile waits for the next pass.
				if (pendingTarget != "_")
				{
					String target;
					URL url;
					synchronized (this)
					{
						target = pendingTarget;
						url = pendingUrl;
						pendingTarget = "_";
					}
					repaintMenu();
					if (clickSound != null) clickSound.play();
					// Targets that begin with "javascript:" run as scripts. Any other target opens
					// the URL in that frame, and only when a URL parsed.
					if (!target.startsWith("javascript:"))
					{
						if (url != null) getAppletContext().showDocument(url, target);
					}
					else runScript(target);
					// Skips the sleep, so another waiting click is handled at once.
					continue;
				}
				Thread.sleep(sleepTime);
				// The periodic repaint redraws the whole menu every 200 ms while the applet is
				// idle.
				repaintMenu();
			}
			catch (InterruptedException e) { }
		}
	}

	Thread thread = null;
	/**
	 * The thread field keeps a single worker. initialized stays true after stop(), so a later
	 * start() resumes without re-reading parameters.
	 */
	public void start()
	{
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stop()
	{
		if (thread != null)
		{
			thread.stop();
			thread = null;
		}
	}
}
