/*
 * Stand-in for the browser that hosted applets, which no host here still does on Java 17: it reads
 * a page's first <applet> tag and its <param> tags, shows the applet in a window of the tag's size,
 * calls init() and start(), and prints what a browser would show in its status bar or open.
 * Usage: AppletViewer <page file or URL>
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext
{
	static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	final URL documentBase;
	final Map<String, String> parameters = new HashMap<>();
	final Frame frame = new Frame();
	Applet applet;

	public static void main(String[] args) throws Exception
	{
		AppletViewer viewer = new AppletViewer(args[0]);
		viewer.frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				viewer.applet.stop();
				viewer.applet.destroy();
				System.exit(0);
			}
		});
	}

	/** Opens the page, shows its applet and starts it; the program goes on when it returns. */
	public AppletViewer(String page) throws Exception
	{
		documentBase = page.matches("[a-zA-Z][\\w+.-]+:.*") ? new URL(page) : new File(page).getAbsoluteFile().toURI().toURL();
		String html;
		try (InputStream in = documentBase.openStream())
		{
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher tag = APPLET.matcher(html);
		if (!tag.find()) throw new IllegalArgumentException("no <applet> tag in " + page);
		Map<String, String> attributes = attributes(tag.group(1));
		Matcher param = PARAM.matcher(tag.group(2));
		while (param.find())
		{
			Map<String, String> p = attributes(param.group(1));
			if (p.containsKey("name")) parameters.put(p.get("name").toLowerCase(), p.getOrDefault("value", ""));
		}

		applet = (Applet)Class.forName(attributes.get("code").replaceFirst("\\.class$", "")).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height"))));
		frame.setTitle(page);
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	static Map<String, String> attributes(String text)
	{
		Map<String, String> map = new HashMap<>();
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find())
		{
			String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			map.put(m.group(1).toLowerCase(), value);
		}
		return map;
	}

	// AppletStub

	public boolean isActive() { return true; }

	public URL getDocumentBase() { return documentBase; }

	public URL getCodeBase()
	{
		try
		{
			return new URL(documentBase, ".");
		}
		catch (Exception e)
		{
			return documentBase;
		}
	}

	public String getParameter(String name) { return parameters.get(name.toLowerCase()); }

	public AppletContext getAppletContext() { return this; }

	/**
	 * Ignores the request, while a browser's stub resizes the applet; here the window keeps the
	 * tag's size.
	 */
	public void appletResize(int width, int height) { }

	// AppletContext

	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }

	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

	/**
	 * Gives null for every name, where a browser returns the named applet on the same page.
	 */
	public Applet getApplet(String name) { return null; }

	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }

	public void showDocument(URL url) { showDocument(url, "_self"); }

	/**
	 * Prints the request instead of loading the URL into the target as a browser does.
	 */
	public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }

	public void showStatus(String status) { System.out.println("status " + status); }

	public void setStream(String key, InputStream stream) { }

	/**
	 * Always null, ignoring setStream, which in AppletContext keeps the stream under its key.
	 */
	public InputStream getStream(String key) { return null; }

	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
