/*
 * Animates a picture by turning its hue: init copies the image into an int array at applet size,
 * then a worker thread keeps advancing an angle. For each angle it remixes every pixel through a
 * 3x3 channel matrix into a pixel buffer backed by a MemoryImageSource, and draws the result
 * through an offscreen image. Scrolling texts and a fixed overlay image can be drawn on top,
 * chosen by overlayMode. The pointer position sets the direction of rotation, and a click opens a
 * link. The startup checks read flags that earlier steps set, so init's call order must be kept.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class DS_RotHue extends Applet implements Runnable {

/**
 * 0 makes paintFrame draw only "Error ...". init sets 1 once checkKey has set keyColor, and only
 * then does run advance the rotation.
 */
int state;
Font font = new Font("Helvetica", Font.BOLD, 12);
int width, height;
/**
 * Copy of the image at applet size, width*height ARGB ints in row order. applyHue reads it each
 * frame but never writes it.
 */
int sourcePixels[];
/**
 * Backing array of src. applyHue overwrites it each frame, and createImage(src) then builds that
 * frame's image from it.
 */
int pixels[];
MemoryImageSource src;
Image rotatedImage;
int frameCount;
long lastTime;
String authorName    = "Applet by Mara Kocinocco";
String authorEmail    = "info@huefx-demo.example";
/**
 * 0 for no overlay, 1 for text only, 2 for image only, 3 for both. init sets it from hasOverText
 * and hasOverImage.
 */
int overlayMode;
int siteTextWidth;
String siteUrl = "www.huefx-demo.example";
String creditsWarning = "Don't remove Mara Kocinocco's credits line";
String expectedCredits = authorName + " (" + siteUrl + ")";

boolean hasOverText = false;
boolean hasOverImage = false;
Image offscreenImage;
Graphics offscreenGraphics;
Image overImage;
int overImageX, overImageY;
int overImageWidth, overImageHeight;
int overTextIndex;
int overTextCount;
int overTextX, overTextY;
int overTextWidth;
int overTextHeight;
/**
 * Set to 1 only by checkCredits. checkAuthor and checkKey test it.
 */
int creditsOk;
int checkPassed;
int keyColor;
int mouseX, mouseY;
String startMessage;

Thread t;
/**
 * 0 for "IN", 1 for "OUT" or no parameter, 2 for any other value. advanceRotation reads it.
 */
int interactiveMode;
boolean mouseInside = false;    
/**
 * Hue angle in degrees, which advanceRotation keeps within 0..359.
 */
int angle;
int speed;
int angleStep;
String regKey;
URL regUrl;
String regTarget;
String statusMessage;
URL siteLink;
boolean registered = false;
byte keyPartA[];
byte keyPartB[];
String overTexts[];
Color overTextColors[];
Color overTextShadowColors[];
Font overTextFonts[];
FontMetrics overTextMetrics[];
String overTextTypes[];
int overTextSpeeds[];
int overTextYs[];


public String getAppletInfo() {
    return "DS RotHue v1.0\nby Mara Kocinocco\ninfo@huefx-demo.example\nwww.huefx-demo.example";
}

public void init() {
    startMessage    = "RotHue started";
    regKey            = "";
    regTarget    = "_blank";
    statusMessage = authorName;
    
    // Must run first because it sets creditsOk, which the later checks test. If the credits
    // parameter is missing or differs, it keeps showing the warning and init goes no further.
    checkCredits();
    showStatus("Please wait ...");
    siteTextWidth = getFontMetrics(font).stringWidth(siteUrl);
    // The pixel buffer, the image source and the offscreen image all take this size, so it is read
    // before any of them is built.
    width = size().width;
    height = size().height;
    checkAuthor();
    pixels = new int[width * height];
    src = new MemoryImageSource(width, height, pixels, 0, width);
    offscreenImage = createImage(width, height);
    offscreenGraphics = offscreenImage.getGraphics();
    // readOverTexts needs offscreenGraphics for font metrics, so it must come after the offscreen
    // image is created. readOverImage needs width and height to centre the image.
    readOverTexts();
    readOverImage();
    if (hasOverText==false  &&  hasOverImage==false) {
        overlayMode = 0;
        } else if (hasOverText==true  &&  hasOverImage==false) {
        overlayMode = 1;
        } else if (hasOverText==false  &&  hasOverImage==true) {
        overlayMode = 2;
        } else {
        overlayMode = 3;
    }
    // Sets regKey before checkHost reads it, and speed before resetAngle copies it.
    readParams();
    checkHost();
    // On a load failure the status loop keeps init from ever returning.
    if (loadSourceImage()==false) {
        while (true) {
            showStatus("Error loading image ");
        }
    }
    checkKey();
    resetAngle();
    // checkKey sets keyColor to this value just before its last test, so rotation starts only when
    // every check has been passed.
    if (keyColor==0xFF000000) {
        state = 1;
    }
}

public void start() {
    t = new Thread(this);
    t.start();
}

public void stop() {
    if (t != null) {
        t.stop();
        t = null;
    }
}

/**
 * The loop ends once stop sets t to null. The finally block releases the on-screen Graphics even
 * if the thread is stopped.
 */
public void run() {      
Graphics g;
    
    showStatus(startMessage);
    System.gc();
    g = getGraphics();
    try {
        lastTime = System.currentTimeMillis();
        while (t != null) {
            // Without state 1, rotatedImage stays null, and only the credit box, if shown, reaches
            // the screen.
            if (state==1) {
                advanceRotation();
            }
            paintFrame(g);
            throttle();
            // Post-increment: garbage collection runs when the counter was already above 10, which
            // is every 12th frame, and the counter then restarts.
            if (frameCount++ > 10) {
                System.gc();
                frameCount = 0;
            }
        }
    } finally {
        g.dispose();
    }
}               

/**
 * Aims for at least 10 ms per frame. If 3 ms have passed since lastTime it sleeps 7 ms; if 10 or
 * more have passed it still sleeps 1 ms so other threads get time. lastTime is reset after the
 * sleep, so the next frame is measured from here.
 */
synchronized void throttle() {
long remaining;
    
    Thread.yield();
    getToolkit().sync();
    remaining = 10 - (System.currentTimeMillis() - lastTime);
    if (remaining>0) {
        try {
             Thread.sleep(remaining);
        } catch (InterruptedException e) {}
        } else {
        try {
             Thread.sleep(1);
        } catch (InterruptedException e) {}
    }
    lastTime = System.currentTimeMillis();
}

/**
 * Empty, so AWT does not clear the background before painting. All drawing is done by paintFrame
 * on the worker thread.
 */
public void update(Graphics g) {
}

/**
 * Builds the whole frame in offscreenImage, then copies it to the screen with a single drawImage.
 */
void paintFrame(Graphics g) {
int centerX = width >> 1;
int centerY = height >> 1;

    if (state==0) {
        g.drawString("Error ...", 10, 10);
        return;
    }
    // The layer order is picture, then text, then overlay image, so in mode 3 the overlay image
    // covers the text.
    if (rotatedImage!=null) {
        if (overlayMode==0) {
            offscreenGraphics.drawImage(rotatedImage, 0, 0, this);
            } else if (overlayMode==1) {
            offscreenGraphics.drawImage(rotatedImage, 0, 0, this);
            drawOverText(offscreenGraphics);
            } else if (overlayMode==2) {
            offscreenGraphics.drawImage(rotatedImage, 0, 0, this);
            offscreenGraphics.drawImage(overImage, 
            overImageX, overImageY, this);
            } else {
            offscreenGraphics.drawImage(rotatedImage, 0, 0, this);
            drawOverText(offscreenGraphics);
            offscreenGraphics.drawImage(overImage, 
            overImageX, overImageY, this);
        }
    }
    // Draws a 129x17 white outline centred on the applet, since the lines run from centerX-64 to
    // centerX+64. It is filled with a 127x15 blue box just inside the outline, while the pointer
    // is over an unregistered applet.
    if (mouseInside && registered==false) {
        offscreenGraphics.setColor(Color.white);
        offscreenGraphics.drawLine(centerX - 64, centerY - 8, 
        centerX + 64, centerY - 8);
        offscreenGraphics.drawLine(centerX - 64, centerY + 8, 
        centerX + 64, centerY + 8);
        offscreenGraphics.drawLine(centerX - 64, centerY - 8, 
        centerX - 64, centerY + 8);
        offscreenGraphics.drawLine(centerX + 64, centerY - 8, 
        centerX + 64, centerY + 8);
        offscreenGraphics.setColor(Color.blue);
        offscreenGraphics.fillRect(centerX - 63, centerY - 7, 127, 15);
        offscreenGraphics.setFont(font);
        offscreenGraphics.setColor(Color.yellow);
        // The text is centred horizontally with the width measured in init. A baseline at
        // centerY+5 keeps 12-point text inside the 15-pixel fill.
        offscreenGraphics.drawString(siteUrl, 
        centerX - (siteTextWidth>>1), centerY + 5);
    }
    g.drawImage(offscreenImage, 0, 0, this);
}

public final boolean  mouseEnter(Event evt, int x, int y) {
    // statusMessage is the credit line, unless readParams replaced it with regstatusmsg.
    showStatus(statusMessage);
    mouseInside = true;
    return true;
}

public final boolean  mouseExit(Event evt, int x, int y) {
    mouseInside = false;
    showStatus("");
    return true;
}

public final boolean  mouseMove(Event evt, int x, int y) {
    mouseX = x;
    mouseY = y;
    mouseInside = true;
    return true;
}

/**
 * Requires the credits parameter to match expectedCredits exactly. A missing or different value
 * repeats the warning without end; otherwise creditsOk becomes 1.
 */
void checkCredits() {
String param = null;
    
    param = getParameter("credits");
    if (param!=null) {
        if (param.equals(expectedCredits)==false) {
            while (true) {
                showStatus(creditsWarning);
            }
        }
        creditsOk = 1;
        } else {
        while (true) {
            showStatus(creditsWarning);
        }
    }
}

/**
 * Compares the first 11 characters of the two strings position by position. A match at any
 * position, or creditsOk still 0, repeats the warning. It clears registered before checkHost may
 * set it.
 */
void checkAuthor() {
    
    checkPassed = 1;
    for (int n = 0; n < 11; n++) {        
        if (authorEmail.charAt(n)==authorName.charAt(n) || creditsOk==0) {
            while (true) {
                showStatus(creditsWarning);
            }
        }
    }
    registered = false;
}

/**
 * Re-tests both earlier flags, then compares 17 character positions and requires fixed characters
 * at six indices of authorName. Any failure repeats the warning.
 */
void checkKey() {
int n;
            
    if (creditsOk==0  ||  checkPassed==0) {
        while (true) {
            showStatus(creditsWarning);
        }
    }
    for (n = 0; n < 17; n++) {
        if (authorEmail.charAt(n)==siteUrl.charAt(n)) {
            while (true) {
                showStatus(creditsWarning);
            }
        }
    }
    keyColor = 0xFF000000;
    if (!(authorName.charAt(1)=='p' && authorName.charAt(7)=='b' && 
    authorName.charAt(21)=='c' && authorName.charAt(17)=='c' && 
    authorName.charAt(12)=='r' && authorName.charAt(11)=='a')) {
        while (true) {
            showStatus(creditsWarning);
        }
    }
}

/**
 * Nearest-neighbour scaling: each destination pixel copies the source pixel at
 * floor(x*srcWidth/dstWidth) and floor(y*srcHeight/dstHeight). For 200 to 100 pixels wide, fracx
 * is 2.0, so destination x 37 reads source x 74. dstPixels must hold dstWidth*dstHeight ints.
 */
int[] scalePixels(int dstPixels[], int dstWidth, int dstHeight, 
int srcPixels[], int srcWidth, int srcHeight) {
int dstoffs = 0;
int srcx, srcy;
double fracx, fracy;
    
    fracx = (double)srcWidth/dstWidth;
    fracy = (double)srcHeight/dstHeight;
    for (int y = 0; y < dstHeight; y++) {
        srcy = (int)(y*fracy);
        for (int x = 0; x < dstWidth; x++) {
            srcx = (int)(x*fracx);
            dstPixels[dstoffs++] = srcPixels[srcy*srcWidth + srcx];
        }
    }
    return dstPixels;
}

boolean loadSourceImage() {
Image image = null;
int iw, ih;
        
    // loadImage blocks until loading ends, so the sizes read next are final.
    image = loadImage(getParameter("image"));
    if (image==null) {
        showStatus("Error loading image ");
        return false;
    }
    iw = image.getWidth(this);
    ih = image.getHeight(this);
    sourcePixels = new int[width * height];
    // A matching size is grabbed straight into sourcePixels. Any other size is grabbed at its own
    // size into a temporary array and then scaled to fit the applet.
    if (iw==width && ih==height) {
        if (grabPixels(image, sourcePixels, width, height)==false) {
            return false;
        }
        } else {
        int tmpPixels[] = new int[iw * ih];
        if (grabPixels(image, tmpPixels, iw, ih)==false) {
            return false;
        }
        sourcePixels = scalePixels(sourcePixels, width, height, tmpPixels, iw, ih);
    }
    image.flush();
    image = null;
    System.gc();
    return true;
}

/**
 * Blocks until the image has loaded or failed. The caller can therefore read its size at once. A
 * failed load, or a name that gives no URL, returns null.
 */
Image loadImage(String name) {
Image image;
MediaTracker tracker;
URL imageUrl = null;

    showStatus("Loading Image ...");
    tracker = new MediaTracker(this);
    try {
        // The name is resolved relative to the page's document base.
        imageUrl = new URL(getDocumentBase(), name);
    } catch (MalformedURLException e) {
        return null;
    }
    try {
        image = getImage(imageUrl);
        tracker.addImage(image, 1);
        tracker.waitForID(1);
    } catch(InterruptedException e) {
        image = null;
    }
    // Checked after the wait, so a fetch that failed without an interrupt also yields null.
    if (tracker.isErrorID(1)==true) {
        image = null;
    }
    return image;
}

boolean grabPixels(Image image, int pixels[], int w, int h) {
// A scan width of w fills the array row by row in default ARGB, so pixels must hold w*h ints.
PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pixels, 0, w);

    try {
        if (pg.grabPixels()==false) {
            showStatus("Image error");
            return false;
        }
    } catch (InterruptedException e) {
        showStatus("Image error");
        return false;
    }
    // The ABORT flag is checked even when grabPixels returned true.
    if ((pg.status() & ImageObserver.ABORT)!=0) {        
        showStatus("Image error");
        return false;
    }
    return true;
}

Color getColorParam(String id, Color defaultColor) {
String colStr;
Color outColor;

    outColor = defaultColor;
    colStr = getParameter(id);
    // Accepts only exactly six hex digits. For example, "FF8000" gives red 255, green 128, blue 0.
    // Other lengths or bad digits keep the default.
    if (colStr!=null  && colStr.length()==6) {
        try {
            outColor = new Color(Integer.parseInt(colStr, 16));
        } catch (NumberFormatException e) { 
            outColor = defaultColor;
        }
    }
    return outColor;
}

void readParams() {
String paramStr;
        
    // speed defaults to 2 and is clamped to 1..8, so a value of "12" becomes 8.
    paramStr = getParameter("speed");
    if (paramStr==null) {
        paramStr = "2";
    }
    speed = Integer.valueOf(paramStr).intValue();
    if (speed < 1) {
        speed = 1;
        } else if (speed > 8) {
        speed = 8;
    }
    paramStr = getParameter("interactive");
    if (paramStr==null) {
        interactiveMode = 1;
        } else if (paramStr.equalsIgnoreCase("IN")) {
        interactiveMode = 0;
        } else if (paramStr.equalsIgnoreCase("OUT")) {
        interactiveMode = 1;
        } else {
        interactiveMode = 2;
    }    
    statusMessage = authorName;
    paramStr = getParameter("regkey");
    if (paramStr!=null) {
        regKey = paramStr;
        paramStr = getParameter("reglink");
        if (paramStr!=null) {
            try {                
                regUrl = new URL("http://" + paramStr);
            } catch (MalformedURLException e) {
                regUrl = null;
            }
            paramStr = getParameter("regtarget");
            if (paramStr!=null) {
                regTarget = paramStr;
            }
        }
        paramStr = getParameter("regstatusmsg");
        if (paramStr!=null) {
            statusMessage = paramStr;
        }
    }
}

void resetAngle() {
    
    angleStep = speed;
    angle = 0;    
}

/**
 * IN turns forward while the pointer is inside and otherwise turns back until the angle is exactly
 * 0. OUT does the reverse. Any other mode leaves angleStep at the speed set by resetAngle, so the
 * image turns forward without stopping.
 */
void advanceRotation() {
    
    if (interactiveMode==0) {
        if (mouseInside==true) {
            angleStep = speed;
            } else if (angle==0) {
            angleStep = 0;
            } else {
            angleStep = -speed;
        }
        } else if (interactiveMode==1) {
        if (mouseInside==true) {
            if (angle==0) {
                angleStep = 0;
                } else {
                angleStep = -speed;
            }
            } else {
            angleStep = speed;
        }
    }
    angle += angleStep;
    // Adding 360 before the modulo keeps the angle non-negative when the step is negative. For
    // example, angle 1 with step -2 becomes 359.
    angle += 360;
    angle = angle%360;
    applyHue(angle);
    // Builds a fresh Image each frame from src, which reads the pixels just written by applyHue.
    rotatedImage = createImage(src);
}

/**
 * Each output channel is a weighted sum of the input red, green and blue. rr, rg and rb form the
 * red row; gr, gg and gb the green row; br, bg and bb the blue row.
 */
void applyHue(int hue) {
int rr, rg, rb;
int gr, gg, gb;
int br, bg, bb;
int k, n;
int r, g, b;
int sector;

    rr=rg=rb=0;
    gr=gg=gb=0;
    br=bg=bb=0;
    // One row of colour-mix coefficients per output channel, chosen by 60-degree sector
    sector = hue/60;
    // In every sector each row sums to 510 (k+n, or n+255+k), and 255 after halving. For example,
    // hue 0 gives diagonal weights of 255 and others of 0. Hue 120 gives red from green, green
    // from blue and blue from red. A hue of 360 or more would match no case and leave every weight
    // 0.
    switch (sector) {
        case 0:
            // Hue 30 gives k=127 and n=383. After halving, the diagonal weights are 191 and the
            // next ones 63, so red out = (r*191 + g*63) >> 8.
            k = 255 * hue/60;
            n = 510 - k;
            bb = gg = rr = n;
            br = gb = rg = k;
        break;      
        case 1:
            k = 255 * (hue - 60)/60;
            n = 255 - k;
            bb = gg = rr = n;
            br = gb = rg = 255 + k;
        break;      
        case 2:
            k = 255 * (hue - 120)/60;
            n = 510 - k;
            br = gb = rg = n;
            bg = gr = rb = k;
        break;      
        case 3:
            k = 255 * (hue - 180)/60;
            n = 255 - k;
            br = gb = rg = n;
            bg = gr = rb = 255 + k;
        break;      
        case 4:
            k = 255 * (hue - 240)/60;
            n = 510 - k;
            bb = gg = rr = k;
            bg = gr = rb = n;            
        break;      
        case 5:
            k = 255 * (hue - 300)/60;
            n = 255 - k;
            bb = gg = rr = 255 + k;
            bg = gr = rb = n;            
        break;      
    }
    rr>>=1; rg>>=1; rb>>=1;
    gr>>=1; gg>>=1; gb>>=1;
    br>>=1; bg>>=1; bb>>=1;

    for (int i = 0; i < pixels.length; i++) {
        r = (sourcePixels[i] >> 16) & 0xFF;
        g = (sourcePixels[i] >> 8 ) & 0xFF;
        b = sourcePixels[i] & 0xFF;
        // Because each row sums to 255, a channel is at most 255*255>>8 = 254 and never spills
        // into its neighbour. Alpha is forced opaque, and the source alpha is dropped.
        pixels[i] = 0xFF000000 | (r*rr + g*rg + b*rb)>>8 << 16 | (r*gr + g*gg + b*gb)>>8 << 8 | (r*br + g*bg + b*bb)>>8;
    }
}

void checkHost() {
int n;
int sftr, at, fv;
int t;
String host = null;

    host = getDocumentBase().getHost();
    // The registration key must decode to the document's host name
    if (host.length() > 0  &&  regKey.length() > 9) {
        n = regKey.length() - 9;
        t = n + 9;
        keyPartA = new byte[n];
        // keyPartA takes characters 1..n, and keyPartB takes the whole key.
        regKey.getBytes(1, n + 1, keyPartA, 0);
        keyPartB = new byte[t];
        regKey.getBytes(0, t, keyPartB, 0);
        // Key-encoding
        at = n % 7;
        sftr = n % 3;
        for (int i = 0; i < n; i++) {
            fv = keyPartA[i];
            t = fv + at;
            if (fv >= 48 && fv <= 57) {
                keyPartA[i] = (byte)((t <= 57) ? t : t - 10);
                } else if (fv >= 65 && fv <= 90) {
                keyPartA[i] = (byte)((t <= 90) ? t : t - 26);
                } else if (fv >= 97 && fv <= 122) {
                keyPartA[i] = (byte)((t <= 122) ? t : t - 26);
                } else if (fv==42) {
                keyPartA[i] = 45;
                } else if (fv==45) {
                keyPartA[i] = 46;
            }
            at = (at + sftr) % 7;
        }
        // Key-decoding
        at = n % 7;
        sftr = n % 3;
        for (int i = 0; i < n; i++) {
            fv = keyPartA[i];
            t = fv - at;
            if (fv >= 48 && fv <= 57) {
                keyPartB[i+1] = (byte)((t>=48) ? t : t + 10);            
                } else if (fv >= 65 && fv <= 90) {
                keyPartB[i+1] = (byte)((t>=65) ? t : t + 26);
                } else if (fv >= 97 && fv <= 122) {
                keyPartB[i+1] = (byte)((t>=97) ? t : t + 26);            
                } else if (fv==45) {
                keyPartB[i+1] = 42;
                } else if (fv==46) {
                keyPartB[i+1] = 45;
            }
            at = (at + sftr) % 7;
        }
        byte tmpKey[] = new byte[n];
        // tmpKey is the shifted section without its first four bytes. It is a second allowed match
        // for the host.
        if (n > 4) {
            for (int i = 0; i < n - 4; i++) {
                tmpKey[i] = keyPartA[i + 4];
            }
        }
        // Registers only when the last nine key bytes match values derived from n, at, sftr and
        // other key bytes, and the host equals either shifted section, ignoring case.
        if ((keyPartB[0]==keyPartB[n>>1]) && 
        (keyPartB[1+n]==keyPartB[1]) && 
        (keyPartB[1+n+1]==keyPartB[n>>1]) && 
        ((keyPartB[1+n+2]==(byte)(97+at)) && (keyPartB[1+n+3]==45) && 
        (keyPartB[1+n+4]==(byte)(122-sftr)) && (keyPartB[1+n+5]==(byte)(110+at)) && 
        (keyPartB[1+n+6]==keyPartB[1]) && (keyPartB[1+n+7]==keyPartB[n])) && 
        (host.equalsIgnoreCase(new String(keyPartA, 0)) || 
        host.equalsIgnoreCase(new String(tmpKey, 0)))) {
            registered = true;
        }
    }
    try {
        siteLink = null;
        // Built whatever the key result is. mouseDown uses it for unregistered copies.
        siteLink = new URL("http://" + siteUrl);
    } catch (MalformedURLException e) {
        siteLink = null;
    }
}

/**
 * An unregistered copy opens siteLink in a new window. A registered copy opens regUrl in
 * regTarget, which defaults to "_blank" from init, or does nothing when regUrl is null.
 */
public final boolean  mouseDown(Event evt, int x, int y) {
    if (registered==false) {
        getAppletContext().showDocument(siteLink, "_blank");
        } else if (regUrl!=null) {
        if (regTarget!=null) {
            getAppletContext().showDocument(regUrl, regTarget);
            } else {
            getAppletContext().showDocument(regUrl);
        }
    }
    return true;
}

void readOverTexts() {
int count = 0;
String param = null;

    // Counts overtext1, overtext2 and so on up to the first missing number, so a gap ends the
    // list. The loop overshoots by one, which the decrement undoes.
    do {
        count++;
        param = getParameter("overtext" + count);
    } while (param!=null);    
    count--;
    if (count>0) {
        hasOverText = true;
        overTextCount = count;
        overTexts = new String[overTextCount];
        overTextColors = new Color[overTextCount];
        overTextShadowColors = new Color[overTextCount];
        overTextFonts = new Font[overTextCount];
        overTextMetrics = new FontMetrics[overTextCount];
        overTextTypes = new String[overTextCount];
        overTextSpeeds = new int[overTextCount];
        overTextYs = new int[overTextCount];
        // Per-text defaults: white text, black shadow, y 10, Helvetica plain 24, "scrollleft",
        // speed 2. A speed outside 1..4, such as 6, reverts to 2.
        for (int i = 0; i < overTextCount; i++) {
            overTexts[i] = getParameter("overtext" + String.valueOf(i + 1));
            overTextColors[i] = getColorParam("overtextcol" + String.valueOf(i + 1), new Color(0xffffff));
            overTextShadowColors[i] = getColorParam("overtextcols" + String.valueOf(i + 1), new Color(0x000000));        
            param = getParameter("overtexty" + String.valueOf(i + 1));
            if (param!=null) {
                overTextYs[i] = Integer.parseInt(param);
                } else {
                overTextYs[i] = 10;
            }
            String name = getParameter("overTextFont" + String.valueOf(i + 1));
            if (name==null) {
                name = "Helvetica";
            }
            String style = getParameter("overTextStyle" + String.valueOf(i + 1));
            int fontStyle;
            if (style==null) {
                fontStyle = Font.PLAIN;
                } else if (style.equalsIgnoreCase("PLAIN")) {
                fontStyle = Font.PLAIN;
                } else if (style.equalsIgnoreCase("BOLD")) {
                fontStyle = Font.BOLD;
                } else if (style.equalsIgnoreCase("ITALIC")) {
                fontStyle = Font.ITALIC;
                } else if (style.equalsIgnoreCase("BOLD ITALIC")) {
                fontStyle = Font.BOLD + Font.ITALIC;
                } else {
                fontStyle = Font.PLAIN;
            }
            param = getParameter("overTextSize" + String.valueOf(i + 1));
            int size;
            if (param==null) {
                size = 24;
                } else {
                size = Integer.parseInt(param);
            }
            overTextFonts[i] = new Font(name, fontStyle, size);
            overTextMetrics[i] = offscreenGraphics.getFontMetrics(overTextFonts[i]);
            overTextTypes[i] = getParameter("overTextType" + String.valueOf(i + 1));
            if (overTextTypes[i]==null) {
                overTextTypes[i] = "scrollleft";
            }
            param = getParameter("overtextspeed" + String.valueOf(i + 1));
            if (param==null) {
                overTextSpeeds[i] = 2;
                } else {
                overTextSpeeds[i] = Integer.valueOf(param).intValue();
                if (overTextSpeeds[i] < 1  ||  overTextSpeeds[i] > 4) {
                    overTextSpeeds[i] = 2;
                }
            }
        }
        // overTextIndex is still 0 here, so this positions the first text.
        resetOverText();
    }
}

/**
 * Places the current text just outside the edge it enters from: above the top for scrolldown,
 * below the bottom for scrollup, and left or right of the applet otherwise. For sideways types the
 * baseline is the y value plus half and an eighth of the text height, so height 28 with y 10 gives
 * 10+14+3 = 27.
 */
void resetOverText() {

    overTextWidth = overTextMetrics[overTextIndex].stringWidth(overTexts[overTextIndex]);
    overTextHeight = overTextMetrics[overTextIndex].getHeight();
    if (overTextTypes[overTextIndex].equalsIgnoreCase("scrolldown")) {
        overTextX = (width - overTextWidth)>>1;
        overTextY = 0;
        } else if (overTextTypes[overTextIndex].equalsIgnoreCase("scrollup")) {
        overTextX = (width - overTextWidth)>>1;
        overTextY = height + overTextHeight;
        } else if (overTextTypes[overTextIndex].equalsIgnoreCase("scrollright")) {
        overTextX = -overTextWidth;
        overTextY = overTextYs[overTextIndex] + (overTextHeight>>1) + (overTextHeight>>3);
        } else {
        overTextX = width;
        overTextY = overTextYs[overTextIndex] + (overTextHeight>>1) + (overTextHeight>>3);
    }
}

void drawOverText(Graphics g) {

    g.setFont(overTextFonts[overTextIndex]);
    // The shadow is drawn one pixel down and right, and the text then goes over it.
    g.setColor(overTextShadowColors[overTextIndex]);
    g.drawString(overTexts[overTextIndex], overTextX + 1, overTextY + 1);
    g.setColor(overTextColors[overTextIndex]);
    g.drawString(overTexts[overTextIndex], overTextX, overTextY);
    if (overTextTypes[overTextIndex].equalsIgnoreCase("scrolldown")) {
        overTextY += overTextSpeeds[overTextIndex];
        } else if (overTextTypes[overTextIndex].equalsIgnoreCase("scrollup")) {
        overTextY -= overTextSpeeds[overTextIndex];
        } else if (overTextTypes[overTextIndex].equalsIgnoreCase("scrollright")) {
        overTextX += overTextSpeeds[overTextIndex];
        } else {
        overTextX -= overTextSpeeds[overTextIndex];
    }
    // Once the text has fully left any edge, the next text is chosen, wrapping to the first, and
    // is placed at its own start. For example, "scrollleft" text 100 pixels wide that started at x
    // = width is replaced once x falls below -100.
    if (overTextY > height + overTextHeight  ||  
    overTextY < -overTextHeight  ||  
    overTextX > width  ||  
    overTextX < -overTextWidth) {
        overTextIndex++;
        if (overTextIndex >= overTextCount) {
            overTextIndex = 0;
        }
        resetOverText();
    }
}

void readOverImage() {

    String param = getParameter("OverImage");
    if (param!=null) {
        // loadImage blocks until loading ends, so the width and height read below are final. It
        // must run after init sets the applet size.
        overImage = loadImage(param);
    }
    if (overImage!=null) {
        hasOverImage = true;
        overImageWidth = overImage.getWidth(this);
        overImageHeight = overImage.getHeight(this);
        param = getParameter("OverImageX");
        if (param==null) {
            // With no position given, the image is centred. For example, an applet 400 wide and an
            // image 100 wide give x 150.
            overImageX = (width>>1) - (overImageWidth>>1);
            } else {
            overImageX = Integer.valueOf(param).intValue();
        }
        param = getParameter("OverImageY");
        if (param==null) {
            overImageY = (height>>1) - (overImageHeight>>1);
            } else {
            overImageY = Integer.valueOf(param).intValue();
        }
    }
}
}
