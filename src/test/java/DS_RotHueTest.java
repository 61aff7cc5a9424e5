/*
 * Exercises the DS_RotHue applet through its fields and methods once its init has run. Each test
 * builds a gradient PNG and a page, opens it in an AppletViewer and calls init itself; start is
 * called only where the animation thread is under test. The viewer is also the applet context, so
 * tests read its status text and last shown document, and change its parameter map before calling
 * readParams again. Pointer events go straight to the applet. Every viewer opened is kept and
 * closed after the test, which stops and destroys the applet and disposes its window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each test writes a page into a temporary folder and hosts the applet in AppletViewer, as the start command does. */
@SuppressWarnings("removal")
public class DS_RotHueTest {

    /**
     * Tests that drop this parameter, or keep it without its bracketed part, expect init to block
     * with WARNING on the status line.
     */
    static final String CREDITS = "<param name=credits value='Applet by Mara Kocinocco (www.huefx-demo.example)'>";
    static final String BASE = CREDITS + "<param name=image value=source.png>";
    static final String WARNING = "Don't remove Mara Kocinocco's credits line";

    /**
     * A new folder per test holds the generated pages and images side by side.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * closeAll walks this list, so any viewer opened through open() is shut even when an assertion
     * fails.
     */
    private final List<AppletViewer> opened = new ArrayList<>();

    @After
    public void closeAll() {
        opened.forEach(AppletViewer::close);
    }

    /** An image whose pixel (x, y) is red 3x, blue 12y. */
    void image(String name, int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red is 3x shifted into bits 16-23 and blue is 12y in the low byte; for this
                // test's 80 x 10 image the largest values are 237 and 108, so neither spills into
                // another channel.
                image.setRGB(x, y, 3 * x << 16 | 12 * y);
            }
        }
        ImageIO.write(image, "png", new File(dir.getRoot(), name));
    }

    /** A page with the applet at 160 x 40 over an 80 x 10 source.png. */
    File page(String params) throws Exception {
        image("source.png", 80, 10);
        // The index is the number of viewers opened so far, so several pages in one test get
        // distinct names, such as page0 and page1 in the overlay test; source.png is rewritten
        // each time.
        File page = new File(dir.getRoot(), "page" + opened.size() + ".html");
        Files.writeString(page.toPath(), "<applet code=DS_RotHue.class width=160 height=40>" + params + "</applet>");
        return page;
    }

    DS_RotHue open(String address) throws Exception {
        AppletViewer viewer = new AppletViewer(address);
        opened.add(viewer);
        // The viewer builds the applet from the tag's code attribute, so the cast holds for these
        // pages.
        return (DS_RotHue) viewer.applet;
    }

    DS_RotHue started(String params) throws Exception {
        DS_RotHue applet = open(page(params).getPath());
        applet.init();
        return applet;
    }

    AppletViewer host(DS_RotHue applet) {
        // The viewer returns itself as the applet context, which makes this cast valid.
        return (AppletViewer) applet.getAppletContext();
    }

    static void pointer(DS_RotHue applet, int id) {
        // The event at (5, 5) is dispatched on the calling thread instead of being queued, so its
        // effects can be asserted straight after.
        applet.dispatchEvent(new MouseEvent(applet, id, 0, 0, 5, 5, 1, false));
    }

    @Test
    public void startScalesTheImageAndAnimatesUntilStopped() throws Exception {
        DS_RotHue applet = started(BASE);
        assertEquals(1, applet.state);
        assertEquals(0, applet.overlayMode);
        // 80 x 10 into 160 x 40: applet pixel (x, y) is source pixel (x / 2, y / 4)
        assertEquals(0xFF000000 | 99 << 16 | 24, applet.sourcePixels[11 * 160 + 67]);
        assertEquals(0xFF000000 | 237 << 16 | 108, applet.sourcePixels[39 * 160 + 159]);
        applet.start();
        Thread animation = applet.t;
        // Polls for up to 100 x 20 ms, two seconds, for the first rotated frame.
        for (int i = 0; i < 100 && applet.rotatedImage == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(applet.rotatedImage);
        assertEquals("RotHue started", host(applet).status);
        applet.stop();
        // Waits up to two seconds after stop for the thread captured before stopping to end.
        animation.join(2000);
        assertFalse(animation.isAlive());
    }

    @Test
    public void hueMovesRedByThirds() throws Exception {
        DS_RotHue applet = started(BASE);
        Arrays.fill(applet.sourcePixels, 0xFFFF0000);
        applet.applyHue(0);
        // Pure red comes back at 254, not 255, and the test expects a hue of 120 to carry it to
        // blue and 240 to green.
        assertEquals(0xFFFE0000, applet.pixels[0]);
        applet.applyHue(120);
        assertEquals(0xFF0000FE, applet.pixels[0]);
        applet.applyHue(240);
        assertEquals(0xFF00FE00, applet.pixels[0]);
    }

    @Test
    public void speedIsClampedAndInteractionFollowsThePointer() throws Exception {
        DS_RotHue applet = started(BASE + "<param name=interactive value=IN>");
        AppletViewer host = host(applet);
        // With no speed parameter the speed is 2; the next steps show 0 raised to 1 and 9 lowered
        // to 8.
        assertEquals(2, applet.speed);
        assertEquals(0, applet.interactiveMode);
        host.params.put("speed", "0");
        applet.readParams();
        assertEquals(1, applet.speed);
        host.params.put("speed", "9");
        applet.readParams();
        assertEquals(8, applet.speed);
        host.params.put("interactive", "out");
        applet.readParams();
        assertEquals(1, applet.interactiveMode);
        host.params.remove("interactive");
        applet.readParams();
        // A missing interactive parameter keeps the mode read last time instead of resetting it.
        assertEquals(1, applet.interactiveMode);

        host.params.put("interactive", "IN");
        host.params.put("speed", "7");
        applet.readParams();
        applet.resetAngle();
        applet.advanceRotation();
        // In mode IN the angle does not move while the pointer is outside.
        assertEquals(0, applet.angle);
        pointer(applet, MouseEvent.MOUSE_ENTERED);
        for (int i = 0; i < 52; i++) {
            applet.advanceRotation();
        }
        assertEquals(4, applet.angle); // 52 * 7 = 364: past the wrap
        pointer(applet, MouseEvent.MOUSE_EXITED);
        for (int i = 0; i < 53; i++) {
            applet.advanceRotation();
        }
        // After the pointer leaves, 53 further steps are expected to bring the angle back to 0.
        assertEquals(0, applet.angle);

        host.params.put("interactive", "spin");
        applet.readParams();
        assertEquals(2, applet.interactiveMode);
        applet.resetAngle();
        applet.advanceRotation();
        pointer(applet, MouseEvent.MOUSE_ENTERED);
        applet.advanceRotation();
        // At speed 7, one step with the pointer outside and one with it inside must give 14 in
        // spin mode.
        assertEquals(14, applet.angle);
    }

    @Test
    public void textsAreCountedToTheFirstGapAndTakeTurns() throws Exception {
        DS_RotHue applet = started(BASE
                + "<param name=overtext1 value=One><param name=overtextcol1 value=FF8000><param name=overtextspeed1 value=9>"
                + "<param name=overtext2 value=Two><param name=overtextcol2 value=F80><param name=overtextcols2 value=GGGGGG>"
                + "<param name=overtextspeed2 value=4><param name=overTextType2 value=scrollup>"
                + "<param name=overtext4 value=Four>");
        // Counting stops at the missing overtext3, so overtext4 is ignored.
        assertEquals(2, applet.overTextCount);
        assertEquals(1, applet.overlayMode);
        assertEquals(new Color(0xFF8000), applet.overTextColors[0]);
        // The three-digit colour F80 is not accepted and falls back to white, and the invalid
        // shadow GGGGGG falls back to black.
        assertEquals(Color.WHITE, applet.overTextColors[1]);
        assertEquals(Color.BLACK, applet.overTextShadowColors[1]);
        // A speed of 9 is expected to end up as 2, while 4 is kept.
        assertEquals(2, applet.overTextSpeeds[0]);
        assertEquals(4, applet.overTextSpeeds[1]);

        int width = applet.overTextWidth;
        int steps = 0;
        while (applet.overTextIndex == 0 && steps < 1000) {
            applet.drawOverText(applet.offscreenGraphics);
            steps++;
        }
        // A text starting at x 160 must pass x below minus its width; for a 30-pixel text that is
        // 96 frames.
        assertEquals((160 + width) / 2 + 1, steps); // left the area whole, at 2 pixels a frame
        assertEquals(1, applet.overTextIndex);
        // The second text scrolls up, so it starts one text height below the 40-pixel area.
        assertEquals(40 + applet.overTextHeight, applet.overTextY);
        while (applet.overTextIndex == 1 && steps < 2000) {
            applet.drawOverText(applet.offscreenGraphics);
            steps++;
        }
        assertEquals(0, applet.overTextIndex);
        // After the last counted text the index wraps to 0 and the text restarts at the right
        // edge.
        assertEquals(160, applet.overTextX);
    }

    @Test
    public void overlayIsCentredUnlessPlaced() throws Exception {
        image("over.png", 20, 10);
        DS_RotHue centred = started(BASE + "<param name=OverImage value=over.png>");
        assertEquals(2, centred.overlayMode);
        // A 20 x 10 overlay in 160 x 40 is centred at ((160 - 20) / 2, (40 - 10) / 2) = (70, 15).
        assertEquals(70, centred.overImageX);
        assertEquals(15, centred.overImageY);
        DS_RotHue placed = started(BASE + "<param name=OverImage value=over.png><param name=OverImageX value=3>"
                + "<param name=OverImageY value=4><param name=overtext1 value=Hi>");
        // Mode 3 stands for an image plus text here; explicit coordinates replace the centring.
        assertEquals(3, placed.overlayMode);
        assertEquals(3, placed.overImageX);
        assertEquals(4, placed.overImageY);
    }

    @Test
    public void pointerShowsTheLinkBoxAndClickOpensTheSite() throws Exception {
        DS_RotHue applet = started(BASE);
        AppletViewer host = host(applet);
        pointer(applet, MouseEvent.MOUSE_ENTERED);
        assertEquals("Applet by Mara Kocinocco", host.status);
        applet.paintFrame(applet.getGraphics());
        BufferedImage frame = (BufferedImage) applet.offscreenImage;
        // Around the centre (80, 20) the test expects white 64 left and 8 up, and blue 62 left and
        // 6 up.
        assertEquals(Color.WHITE.getRGB(), frame.getRGB(80 - 64, 20 - 8));
        assertEquals(Color.BLUE.getRGB(), frame.getRGB(80 - 62, 20 - 6));
        pointer(applet, MouseEvent.MOUSE_PRESSED);
        // The click opens the bracketed address from the credits in a new window.
        assertEquals("http://www.huefx-demo.example _blank", host.shown);
        pointer(applet, MouseEvent.MOUSE_EXITED);
        assertEquals("", host.status);
    }

    @Test
    public void wrongKeyOnAHostLeavesTheAppletUnregistered() throws Exception {
        // The page is served over HTTP from localhost so that its document base has a host name; a
        // file path would have none.
        File page = page(BASE + "<param name=regkey value=Xlocalhost12345678><param name=reglink value=example.org>"
                + "<param name=regstatusmsg value=Thanks>");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Serves any file from the temporary folder by its request path.
            byte[] body = Files.readAllBytes(new File(dir.getRoot(), exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            DS_RotHue applet = open("http://localhost:" + server.getAddress().getPort() + "/" + page.getName());
            applet.init();
            assertFalse(applet.registered);
            pointer(applet, MouseEvent.MOUSE_ENTERED);
            assertEquals("Thanks", host(applet).status);
            pointer(applet, MouseEvent.MOUSE_PRESSED);
            assertEquals("http://www.huefx-demo.example _blank", host(applet).shown);
        } finally {
            server.stop(0);
        }
    }

    void assertInitHangs(String params, String status) throws Exception {
        DS_RotHue applet = open(page(params).getPath());
        // init runs on a daemon thread so a blocked call cannot keep the JVM alive; one second
        // without returning counts as blocked.
        Thread init = new Thread(applet::init);
        init.setDaemon(true);
        init.start();
        init.join(1000);
        assertTrue(init.isAlive());
        assertEquals(status, host(applet).status);
        init.stop();
    }

    @Test
    public void initNeverReturnsWithoutCreditsOrImage() throws Exception {
        assertInitHangs("<param name=image value=source.png>", WARNING);
        assertInitHangs("<param name=credits value='Applet by Mara Kocinocco'><param name=image value=source.png>", WARNING);
        // A missing image leaves the status text with a trailing space.
        assertInitHangs(CREDITS + "<param name=image value=missing.png>", "Error loading image ");
    }
}
