/*
 * Stand-in for the web browser that hosts the applet; it is not part of the applet. Browsers no
 * longer run applets and JDK 17 has no appletviewer, so this plain host reads an HTML page, takes
 * its first <applet> tag and that tag's <param>s, and runs the applet in a window with a status
 * line under it. It opens no browser: showDocument() only prints the address and target.
 *
 * Usage: java -cp target/classes stubs/AppletViewer.java PAGE   (a file path or an http:// URL)
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext {

    private static final Pattern APPLET = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)(</applet\\s*>|$)");
    private static final Pattern PARAM = Pattern.compile("(?is)<param\\b([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    final URL page;
    /** Parameter names match without regard to case, as browsers did. */
    final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Applet applet;
    final Frame frame;
    final Label statusLine = new Label();
    volatile String status = "";
    volatile String shown;

    /** Reads the page, creates the applet and shows it at its size; init() and start() are left to the caller. */
    AppletViewer(String address) throws Exception {
        page = address.contains("://") ? new URL(address) : new File(address).getAbsoluteFile().toURI().toURL();
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        Matcher tag = APPLET.matcher(html);
        if (!tag.find()) {
            throw new IllegalArgumentException("no <applet> tag in " + page);
        }
        Map<String, String> attributes = attributes(tag.group(1));
        Matcher param = PARAM.matcher(tag.group(2));
        while (param.find()) {
            Map<String, String> pair = attributes(param.group(1));
            if (pair.containsKey("name")) {
                params.put(pair.get("name"), pair.getOrDefault("value", ""));
            }
        }
        String code = attributes.get("code").replaceFirst("\\.class$", "");
        Dimension size = new Dimension(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height")));
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.setPreferredSize(size);
        frame = new Frame(code);
        frame.add(applet, BorderLayout.CENTER);
        frame.add(statusLine, BorderLayout.SOUTH);
        frame.setResizable(false);
        frame.pack();
        frame.setVisible(true);
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            map.put(m.group(1), value);
        }
        return map;
    }

    /** As a browser does when the page is left. */
    void close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public static void main(String[] args) throws Exception {
        AppletViewer viewer = new AppletViewer(args[0]);
        viewer.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                viewer.close();
                System.exit(0);
            }
        });
        viewer.applet.init();
        viewer.applet.start();
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        return page;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public synchronized void showStatus(String text) {
        if (!text.equals(status)) {
            status = text;
            statusLine.setText(text);
            System.out.println("status: " + text);
        }
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        shown = url + " " + target;
        System.out.println("showDocument: " + shown);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
