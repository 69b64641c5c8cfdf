/*
 * Stand-in for the browser's JavaScript window, which no host here supplies: the window that
 * getWindow returns evaluates nothing and prints each request on standard output.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
	public static JSObject getWindow(Applet applet)
	{
		return new JSObject();
	}

	public Object eval(String script)
	{
		// Prints and returns null; a browser would run the script.
		System.out.println("eval " + script);
		return null;
	}

	public Object call(String name, Object[] args)
	{
		StringBuilder line = new StringBuilder("call " + name);
		for (Object arg : args) if (arg != null) line.append(' ').append(arg);
		System.out.println(line);
		return null;
	}
}
