import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;

// Each test does the host's part: the applet in a frame, its parameters from a stub, init, show,
// start and stop; what it shows is read by calling its update() on an image.
public class TextBouncerTest {
    private static final int W = 400, H = 100, WHITE = 0xffffff, RED = 0xff0000, GREEN = 0x00ff00,
                             BLUE = 0x0000ff;

    private Frame frame;
    private TextBouncer applet;

    // host: parameters from name/value pairs, init, show, start
    private void launch(String... params) {
       Map<String, String> map = new HashMap<>();
       // Pairs go name then value. A null value reads the same as an absent parameter.
       for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i+1]);
       applet = new TextBouncer();
       applet.setStub(new AppletStub() {
          public boolean isActive() { return true; }
          public URL getDocumentBase() { return null; }
          public URL getCodeBase() { return null; }
          public String getParameter(String name) { return map.get(name); }
          public AppletContext getAppletContext() { return null; }
          public void appletResize(int width, int height) { }
       });
       frame = new Frame();
       frame.setUndecorated(true);
       frame.add(applet);
       frame.setSize(W, H);
       applet.init();
       frame.setVisible(true);
       applet.start();
    }

    @After
    public void dispose() {
       // Tests that relaunch call this themselves. The last launch is disposed here.
       applet.stop();
       frame.dispose();
    }

    // the RGB pixels that the applet shows now
    private int[] shot() {
       BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
       Graphics g = img.getGraphics();
       applet.update(g);
       g.dispose();
       int[] px = img.getRGB(0, 0, W, H, null, 0, W);
       // An image of type TYPE_INT_RGB still reports opaque alpha in the top byte from getRGB.
       // Masking it off lets pixels compare equal to the 24-bit constants above.
       for (int i = 0; i < px.length; i++) px[i] &= 0xffffff;
       return px;
    }

    // leftmost x, rightmost x, count and top y of the pixels not in the background colour
    private static int[] text(int[] px, int bg) {
       // With no text pixels this stays {W, -1, 0, H}. Checks on left, right or top edges then
       // fail rather than match an empty screen.
       int[] t = {W, -1, 0, H};
       for (int i = 0; i < px.length; i++)
          if (px[i] != bg) {
             t[0] = Math.min(t[0], i % W);
             t[1] = Math.max(t[1], i % W);
             t[2]++;
             t[3] = Math.min(t[3], i / W);
          }
       return t;
    }

    private static int count(int[] px, int rgb) {
       return (int) Arrays.stream(px).filter(p -> p == rgb).count();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
       // The deadline is 20 seconds from the first poll.
       long deadline = System.currentTimeMillis() + 20000;
       while (!done.getAsBoolean()) {
          assertTrue("timed out waiting: " + what, System.currentTimeMillis() < deadline);
          Thread.sleep(1);
       }
    }

    // polls the text, as text() gives it, until done; every letter whole in the window each time
    private void whole(String what, int letterPixels, Predicate<int[]> done)
          throws InterruptedException {
       waitFor(what, () -> {
          int[] t = text(shot(), WHITE);
          // Every poll must count the same pixels as the first frame. A letter clipped at an edge
          // changes the count and fails at once instead of waiting out the deadline.
          assertEquals(what, letterPixels, t[2]);
          return done.test(t);
       });
    }

    // the text colours shown in turn, a repeat counting once, until n are seen
    private List<Integer> coloursInTurn(int n) throws InterruptedException {
       List<Integer> seen = new ArrayList<>();
       waitFor(n + " colours in turn", () -> {
          for (int p : shot())
             if (p != WHITE) {
                // Only consecutive repeats are dropped, so a colour shown again later is added
                // again.
                if (seen.isEmpty() || seen.get(seen.size()-1) != p) seen.add(p);
                // Only the first non-background pixel in scan order is taken, so one colour is
                // read per frame.
                break;
             }
          return seen.size() == n;
       });
       return seen;
    }

    // nothing changes on screen for a while
    private boolean still() throws InterruptedException {
       Thread.sleep(100);         // a frame under way when stopped ends
       int[] before = shot();
       Thread.sleep(300);
       return Arrays.equals(before, shot());
    }

    private void moves() throws InterruptedException {
       int[] before = shot();
       waitFor("text moves", () -> !Arrays.equals(before, shot()));
    }

    private void click() {
       applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED,
                                           System.currentTimeMillis(), 0, 10, 10, 1, false));
    }

    @Test
    public void showsTextInItsColoursOnBackgroundInItsFont() {
       launch("type", "3", "text", " X Y Z", "textcolor", "0xff0000", "bgcolor", "#00ff00",
              "fontname", "Serif", "fontsize", "30", "fontstyle", "2");
       // the pixels of each letter drawn alone in that font
       int glyphs = 0;
       for (char c : "XYZ".toCharArray()) {
          BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
          Graphics g = img.getGraphics();
          g.setFont(new Font("Serif", Font.ITALIC, 30));
          g.setColor(Color.red);
          g.drawString(String.valueOf(c), 50, 50);
          glyphs += count(img.getRGB(0, 0, W, H, null, 0, W), Color.red.getRGB());
       }
       int[] px = shot();
       assertTrue(glyphs > 0);
       assertEquals(glyphs, count(px, RED));
       // Every pixel that is not a letter pixel must be background, with no other shade between.
       assertEquals(W * H - glyphs, count(px, GREEN));
    }

    @Test
    public void colourRules() throws InterruptedException {
       // hex, #hex, octal, decimal; an unparsable colour repeats the previous, a missing one the last
       launch("text", "A|B|C|D|E|F", "textcolor", "0x112233|#445566|035704231|11189196|zz",
              "fps", "200", "hspeed", "20");
       // 035704231 octal and 11189196 decimal are 0x778899 and 0xaabbcc. D, E and F all show
       // 0xaabbcc, which counts once, so six strings give five colours before A's comes back.
       assertEquals(List.of(0x112233, 0x445566, 0x778899, 0xaabbcc, 0x112233), coloursInTurn(5));
       dispose();
       // an unparsable first text colour is blue, an unparsable background white
       launch("type", "3", "textcolor", "zz", "bgcolor", "zz");
       Set<Integer> shown = new HashSet<>();
       for (int p : shot()) shown.add(p);
       // Only white and blue pixels appear, nothing else.
       assertEquals(Set.of(WHITE, BLUE), shown);
    }

    @Test
    public void enteringTextComesInFromTheRightStringAfterString() throws InterruptedException {
       for (String type : new String[] {null, "2"}) {
          launch("type", type, "text", "A|B|C", "textcolor", "#ff0000|#00ff00|#0000ff",
                 "fps", "100", "hspeed", "10");
          int[][] t = new int[1][];
          // A one-element array lets the lambda hand the last text() result out.
          waitFor("text comes in", () -> (t[0] = text(shot(), WHITE))[2] > 0);
          assertTrue("comes in at x " + t[0][0], t[0][0] > W / 2);
          // The fourth colour being red shows the strings start over after the last.
          assertEquals(List.of(RED, GREEN, BLUE, RED), coloursInTurn(4));
          dispose();
       }
       // an empty string between pipes shows nothing, and the next one follows
       launch("text", "A||B", "textcolor", "#ff0000|#0000ff|#00ff00", "fps", "100", "hspeed", "10");
       // The empty string takes the blue colour, so blue never shows and green follows red.
       assertEquals(List.of(RED, GREEN, RED), coloursInTurn(3));
    }

    @Test
    public void hangingTextStartsLeftAndMovesInsideTheWindow() throws InterruptedException {
       for (String type : new String[] {"3", "4"}) {
          launch("type", type, "text", "X Y Z", "fps", "1000");
          int[] first = text(shot(), WHITE);
          assertTrue("starts at x " + first[0], first[0] < W / 4);
          // over to the right and back, every letter whole inside the window
          boolean[] right = {false};
          whole("text goes right and back", first[2],
                t -> (right[0] |= t[1] > W * 3 / 4) && t[0] < W / 4);
          dispose();
          // an empty text shows nothing, and the animation goes on
          launch("type", type, "text", "", "fps", "1000");
          assertEquals(0, text(shot(), WHITE)[2]);
          Thread.sleep(100);
          assertTrue(applet.drawThread.isAlive());
          dispose();
       }
    }

    @Test
    public void badMotionParametersFallBackAndTextStillMoves() throws InterruptedException {
       for (String name : new String[] {"fps", "hspeed", "bounce", "gravity", "randomg"})
          for (String value : new String[] {"x", "0"}) {
             // When name is "fps", the later pair overwrites the 100 given here.
             launch("type", "3", "text", "X Y Z", "fps", "100", name, value);
             int[] first = text(shot(), WHITE);
             // it moves right, falls and bounces up again, every letter whole in the window
             boolean[] fell = {false};
             whole(name + "=" + value + " moves and bounces", first[2],
                   t -> (fell[0] |= t[3] > H / 2) && t[3] < H / 4 && t[0] > first[0]);
             dispose();
          }
    }

    @Test
    public void clickFreezesAndUnfreezes() throws InterruptedException {
       launch("type", "3", "fps", "100");
       moves();
       click();
       assertTrue(still());
       click();
       moves();
       click();
       applet.start();             // the host's start leaves frozen text still
       assertTrue(still());
       click();
       moves();
    }

    @Test
    public void hostStopHaltsAndStartResumes() throws InterruptedException {
       launch("type", "3", "fps", "100");
       moves();
       applet.stop();
       assertTrue(still());
       applet.start();
       moves();
    }
}
