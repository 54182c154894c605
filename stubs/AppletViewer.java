/*
 * Stand-in for the applet's host, a browser's applet plug-in (none runs on this JDK): gives Upgrade
 * its codebase and parameters, shows it in a window and starts it as a browser does.
 * Usage: java AppletViewer <codebase URL> [name=value ...]
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletViewer implements AppletStub
{
    private final URL codeBase;
    private final Map<String, String> parameters = new HashMap<>();

    /** Takes the codebase URL, then the applet's parameters as name=value. */
    AppletViewer(String... args) throws MalformedURLException
    {
        codeBase = new URL(args[0]);
        for (int i = 1; i < args.length; i++)
        {
            String[] parameter = args[i].split("=", 2);
            parameters.put(parameter[0], parameter[1]);
        }
    }

    public static void main(String[] args) throws MalformedURLException
    {
        Upgrade applet = new Upgrade();
        applet.setStub(new AppletViewer(args));
        Frame frame = new Frame("Upgrade");
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });
        frame.add(applet);
        frame.setSize(640, 120);
        frame.setVisible(true);
        applet.init();
        applet.start();
    }

    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        return codeBase;
    }

    public URL getCodeBase()
    {
        return codeBase;
    }

    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    public AppletContext getAppletContext()
    {
        return null;
    }

    public void appletResize(int width, int height)
    {
    }
}
