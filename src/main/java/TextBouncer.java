import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.NoSuchElementException;
import java.util.Vector;

public class TextBouncer extends Applet implements Runnable
{
    private String[] txtStrings;       // text to be displayed
    private Color[] txtColors;         // colors for text
    private Color bgColor;             // background color
    private Font txtFont;              // font for the text
    private String fontName;
    private int fontSize;
    private int fontStyle;

    private int txtH;                  // text height
    private int txtN;                  // current text
    private int[] txtW, txtX, txtVX;   // width, x-pos. and horiz. speed of chars
    private double[] txtY, txtVY, txtA;// v.-pos, v.-speed, accel. of chars
    private int delay;                 // time between frames
    private int type;		       // type of bouncer
    private int hspeed;                // horizontal speed
    private double bounce;             // bounce factor (square root of percent/100)
    private int gravity;               // the lower, the stronger
    private int randomg;               // disturb gravity

    Thread drawThread = null;          // the thread that animates the text

    private boolean frozen = false;    // freeze/unfreeze
    private Dimension offD;            // properties of offscreen buffer
    private Image offI;
    private Graphics offG;

    // initialisation
    public void init() {
       int r;                 // temp. storage
       String s;              // temp. storage
       int i,j;

       // read frames per second and compute delay
       r = 0;
       s = getParameter("fps");
       try { if (s != null) r = Integer.parseInt(s); }
       catch (Exception e) { }
       // fps of 0, negative or unparsable falls back to a 75 ms delay; values above 1000 give a
       // delay of 0.
       delay = (r>0) ? (1000/r) : 75;


       // get text between |-pipes and create text-array

       s = getParameter("text");
       if (s == null) s = "Kim Sato's|TextBouncer Applet";
       Vector v = new Vector();
       i=0;
       // Empty pieces between adjacent pipes become empty strings, and so does an empty text; a
       // trailing pipe adds no extra piece.
       while(i<s.length() || v.isEmpty()){
          j = s.indexOf('|', i);
          if (j==-1) j = s.length();
          v.addElement(s.substring(i,j));
          i = j+1;
       }
       txtStrings = new String[v.size()];
       v.copyInto(txtStrings);             // Vector -> Array

       // text-colors

       v = new Vector();
       s = getParameter("textcolor");
       Color c;
       if (s!= null) {
         i=0;
         while(i<s.length()){
            j = s.indexOf('|', i);
            if (j==-1) j = s.length();
            c = decodeColor(s.substring(i,j));
            if (c != null) v.addElement(c);
            else {
               // An unparsable color repeats the previous one, or blue if it is the first.
               try { v.addElement(v.lastElement()); }
               catch (NoSuchElementException e) { v.addElement(Color.blue); }
            }
            i = j+1;
         }
       }
       // make vector same lenght as text-vector
       for (j=v.size(); j<txtStrings.length; j++) {
          try { v.addElement(v.lastElement()); }
          catch (NoSuchElementException e) { v.addElement(Color.blue); }
       }

       txtColors = new Color[v.size()];
       v.copyInto(txtColors);             // Vector -> Array

       // font
       s = getParameter("fontname");
       if (s != null) fontName = s;
       if (fontName == null) fontName = "Helvetica";        // default: Helvetica

       // background-color

       s = getParameter("bgcolor");
       if (s != null) bgColor = decodeColor(s);
       if (bgColor == null) bgColor = Color.white;

       // fontsize
       r=0;
       s = getParameter("fontsize");
       try { if (s != null) r = Integer.parseInt(s); }
       catch (Exception e) { }
       fontSize = (r>0) ? r : 14;

       // fontstyle
       r=-1;
       s = getParameter("fontstyle");
       try { if (s != null) r = Integer.parseInt(s); }
       catch (Exception e) { }
       fontStyle = (r>=0) ? r : Font.BOLD;

       // type of bouncer (default: 1)
       r=0;
       s = getParameter("type");
       try { if (s != null) r = Integer.parseInt(s); }
       catch (Exception e) { }
       type = (r>0) ? r : 1;

       // horizontal speed (default: 1)
       r=0;
       s = getParameter("hspeed");
       try { if (s != null) r = Integer.parseInt(s); }
       catch (Exception e) { }
       hspeed = (r>0) ? r : 1;

       // bounce (default: 100%)
       r=0;
       s = getParameter("bounce");
       try { if (s != null) r = Integer.parseInt(s); }
       catch (Exception e) { }
       // The stored factor is the square root of the percentage because it scales speed, and
       // bounce height goes with speed squared; e.g. 64 gives 0.8.
       bounce = (r>0) ? Math.sqrt(r/100.0) : 1.0;

       // gravity (default: 10)
       r=0;
       s = getParameter("gravity");
       try { if (s != null) r = Integer.parseInt(s); }
       catch (Exception e) { }
       gravity = (r>0) ? r : 10;

       // randomgravity (default: 0)
       r=0;
       s = getParameter("randomg");
       try { if (s != null) r = Integer.parseInt(s); }
       catch (Exception e) { }
       // randomg is made even and then incremented, so Math.random()*randomg adds 0..r/2*2 frames;
       // gravity is lowered by r/2 so the average stays near the given value.
       randomg = (r>0) ? (r/2*2) : 0;
       gravity = gravity - r/2;
       if (randomg>0) randomg++;

       // starting text
       txtN = 0;
    }

    // decode colors
    private Color decodeColor(String s){
       int i;
       try {
          if (s.startsWith("0x")) i = Integer.parseInt(s.substring(2), 16);
          else if (s.startsWith("#")) i = Integer.parseInt(s.substring(1), 16);
          else if (s.startsWith("0") && s.length()>1)
                          i = Integer.parseInt(s.substring(1), 8);
          else i = Integer.parseInt(s, 10);
        }
        catch (NumberFormatException e) {
           return null;
        }
        return new Color(i);
    }



    // start the applet
    public void start() {
       // A frozen applet stays still even when the browser restarts it.
       if (!frozen) {
          if (drawThread == null) drawThread = new Thread(this);
          drawThread.start();
       }
    }

    // stop
    public void stop() {
       // Clearing drawThread ends the run loop at its next check.
       drawThread = null;
       repaint();
    }

    // (un-)freeze on MouseDown-Event
    public boolean mouseDown(Event e, int x, int y) {
       if (frozen){
          frozen = false;
          start();
       }else {
          frozen = true;
          stop();
       }
       return true;
    }

    // draw text until we are stopped
    // (double-buffered to avoid flickering)
    public void run() {
       long time = System.currentTimeMillis();
       // Loops only while this thread is the current drawThread, so an older thread exits after
       // stop.
       while (Thread.currentThread() == drawThread){
          animateText();
          repaint();
          try {
             // Sleeps to a fixed schedule from the start time, so slow frames do not build up
             // drift; when behind, it does not sleep.
             time += delay;
             Thread.sleep(Math.max(0,time-System.currentTimeMillis()));
          } catch (InterruptedException e) {
             break;
          }
       }
    }

    // private function to calculate square of integer
    private int square(int i){
       return i*i;
    }

    // initialise text, set text-position
    private synchronized void initText() {
       int i;
       int txtLen = txtStrings[txtN].length();        // length of current text
       int x;                                         // x-pos. of current char

       // create font if necessary
       if (txtFont == null){
         txtFont = new Font(fontName,fontStyle,fontSize);
         offG.setFont(txtFont);
       }
       FontMetrics fontM = offG.getFontMetrics();                  // get font metrics
       txtH = fontM.getAscent();                      // get text-height

       txtW = new int[txtLen];
       txtX = new int[txtLen];
       txtVX = new int[txtLen];
       txtY = new double[txtLen];
       txtVY = new double[txtLen];
       txtA = new double[txtLen];

       // set start-pos. of text
       switch (type) {
        case 2:                          // entering text
        default:
          x = offD.width;
          for (i=0; i<txtLen; i++) {
             txtX[i] = x;                // position
             txtVX[i] = -hspeed;         // horiz. speed
             // The speed at the bounce-line is equal to the initial speed,
             // (vertical position 0 equals starting position).
             // v(line) = g*t(line), s(line)=0
             // s(max) = g/2 * t(max)^2
             // => g=2*v(line)^2/t(max)^2, v(line)=2*s(max)/t(max)
             txtA[i] = txtVY[i] = 2.0*(offD.height-txtH) /
                      square(gravity + (int)(Math.random()*randomg));
             txtY[i] = txtH + txtA[i];   // vertical position
             // An empty string gives zero-length arrays, so this loop does not run.
             try {
                txtW[i] = fontM.charWidth(txtStrings[txtN].charAt(i));
                x += txtW[i];
             }catch(StringIndexOutOfBoundsException e){}
          }
          break;
        case 3:                          // hanging text (jostle char-seperately)
          x = 0;
          for (i=0; i<txtLen; i++) {
             txtX[i] = x;                // position
             txtVX[i] = hspeed;          // horiz. speed
             txtA[i] = txtVY[i] = 2.0*(offD.height-txtH) /
                      square(gravity + (int)(Math.random()*randomg));
             txtY[i] = txtH + txtA[i];   // vertical position
             try {
                txtW[i] = fontM.charWidth(txtStrings[txtN].charAt(i));
                x += txtW[i];
             }catch(StringIndexOutOfBoundsException e){}
          }
          break;
        case 4:                          // hanging text (jostle char-seperately),
                                         // different horiz. speeds
          x = 0;
          for (i=0; i<txtLen; i++) {
             txtX[i] = x;                // position
             txtVX[i] = (int)(Math.random()*hspeed+1.0); // horiz. speed
             txtA[i] = txtVY[i] = 2.0*(offD.height-txtH) /
                      square(gravity + (int)(Math.random()*randomg));
             txtY[i] = txtH + txtA[i];   // vertical position
             try {
                txtW[i] = fontM.charWidth(txtStrings[txtN].charAt(i));
                x += txtW[i];
             }catch(StringIndexOutOfBoundsException e){}
          }
          break;
       }
    }

    // animate text
    private synchronized void animateText() {
       // Skips animation until update has built the buffer and set up the first text.
       if (txtFont == null) return;
       int i;

       switch(type) {
        case 2:                          // entering text
        default:
          // The text is done once its last char is fully off the left edge, or at once when it is
          // empty; the next string starts and initText swaps in arrays of a new length, so the
          // frame must end here.
          if (txtX.length == 0 || txtX[txtX.length-1] <= -txtW[txtX.length-1]) {
             txtN++;
             // Wrap to the first string after the last one.
             if (txtN == txtStrings.length) txtN = 0; // read text again
             initText();              // new start-position
             return;                  // return to prevent subscript-error
          }
          for (i=0; i<txtX.length; i++){
             txtX[i] += txtVX[i];
             // Type 1 freezes chars still to the right of the window; type 2 moves them while
             // still off screen.
             if (txtX[i] <= offD.width || type==2){
               // A char is relaunched when it is back near the top line, or when it has nearly
               // stopped above the floor; the launch is rescaled so a lower start still takes
               // about the same number of frames.
               if (txtY[i] < txtH + txtA[i] ||
                 Math.abs(txtVY[i]) < txtA[i]/4.0 &&
                 txtY[i] < offD.height - txtA[i]){
                  txtY[i] = Math.rint(txtY[i]);// stop using floating-point
                  if (bounce >= 1.0) txtY[i] = txtH;    // prevent rounding-errors
                  // new acceleration = g*s(max)/s(current) (following g*t=2*s/t (idea of s,t(max))
                  txtA[i] = txtVY[i] = 2.0*(offD.height-txtY[i]) /
                           Math.rint(square(gravity + (int)(Math.random()*randomg)) *
                           (offD.height-txtY[i]) / (offD.height - txtH));
                  txtY[i] += txtA[i];
               } else {
                  txtY[i] += txtVY[i];
                  txtVY[i] += txtA[i]; // accelerate
                  // Bounce one step early, before the char would pass the bottom edge; reversing
                  // and adding txtA back makes the bounce symmetric with the fall, and bounce
                  // below 1.0 loses energy each time.
                  if (txtY[i] >= offD.height-txtVY[i]-0.5)
                       txtVY[i] = (-txtVY[i]+txtA[i]) * bounce; // bounce
               }
             }
          }
          break;
        case 3:                          // hanging text (jostle char-seperately)
          for (i=0; i<txtX.length; i++){
             txtX[i] += txtVX[i];
             if (txtY[i] < txtH + txtA[i] ||
                 Math.abs(txtVY[i]) < txtA[i]/4.0 &&
                 txtY[i] < offD.height - txtA[i]){
                txtY[i] = (int)txtY[i];// stop using floating-point
                if (bounce >= 1.0) txtY[i] = txtH;    // prevent rounding-errors
                txtA[i] = txtVY[i] = 2.0*(offD.height-txtY[i]) /
                         Math.rint(square(gravity + (int)(Math.random()*randomg)) *
                         (offD.height-txtY[i]) / (offD.height - txtH));
                txtY[i] += txtA[i];
             } else {
                txtY[i] += txtVY[i];
                txtVY[i] += txtA[i];
                if (txtY[i] >= offD.height-txtVY[i]-0.5)
                     txtVY[i] = (-txtVY[i]+txtA[i]) * bounce;
             }
          }
          // jostle-effect at border (X)
          if (txtX.length > 0 && (txtX[0] < 0 ||
              txtX[txtX.length-1]+txtW[txtX.length-1] > offD.width)){
             for (i=0; i<txtX.length; i++) txtVX[i] *= -1;
             return;
          }
          break;
        case 4:                          // hanging text (jostle char-seperately),
                                         // different horiz. speeds
          for (i=0; i<txtX.length; i++){
             txtX[i] += txtVX[i];
             if (txtY[i] < txtH + txtA[i] ||
                 Math.abs(txtVY[i]) < txtA[i]/4.0 &&
                 txtY[i] < offD.height - txtA[i]){
                txtY[i] = (int)txtY[i];// stop using floating-point
                if (bounce >= 1.0) txtY[i] = txtH;    // prevent rounding-errors
                txtA[i] = txtVY[i] = 2.0*(offD.height-txtY[i]) /
                         Math.rint(square(gravity + (int)(Math.random()*randomg)) *
                         (offD.height-txtY[i]) / (offD.height - txtH));
                txtY[i] += txtA[i];
             } else {
                txtY[i] += txtVY[i];
                txtVY[i] += txtA[i];
                if (txtY[i] >= offD.height-txtVY[i]-0.5)
                     txtVY[i] = (-txtVY[i]+txtA[i]) * bounce;
             }
          }
          // Each char is pushed back into place if it overlaps its left neighbour or an edge, with
          // new random speeds that send the two apart.
          if (txtX.length > 0 && txtX[0] < 0) {
             txtVX[0] = (int)(Math.random()*hspeed+1.0);         // jostle-effect at border (X)
             txtX[0] = 0;
          }
          for (i=1; i<txtX.length; i++) {
             if (txtX[i] < txtX[i-1]+txtW[i-1]) {
                txtX[i] = txtX[i-1]+txtW[i-1];
                txtVX[i] = (int)(Math.random()*hspeed+1.0);
                txtVX[i-1] = -(int)(Math.random()*hspeed+1.0);
             }
          }
          if (txtX.length > 0 && txtX[txtX.length-1]+txtW[txtX.length-1] > offD.width) {
             txtVX[txtX.length-1] = -(int)(Math.random()*hspeed+1.0);
             txtX[txtX.length-1] = offD.width - txtW[txtX.length-1];
             return;
          }
          break;
       }
    }

    // draw text
    private synchronized void drawText(Graphics g) {
       int i;

       // One color per string, chosen by txtN.
       g.setColor(txtColors[txtN]);
       for (i=0; i<txtX.length; i++)
          if (txtX[i] < offD.width && txtX[i] > -txtW[i]){
             try {           // just to be sure
                g.drawString(txtStrings[txtN].substring(i,i+1),
                             txtX[i],(int)txtY[i]);
             } catch (StringIndexOutOfBoundsException e) {}
          }
    }


       // update - show reposition frame
    public synchronized void update(Graphics g) {
       // create offscreen buffer
       if (offG == null) {
          offD = size();
          offI = createImage(offD.width, offD.height);
          offG = offI.getGraphics();
          initText();
       }
       offG.setColor(bgColor);
       offG.fillRect(0, 0, offD.width, offD.height);
       // draw text
       drawText(offG);
       // copy offscreen to the screen
       g.drawImage(offI, 0, 0, this);
    }

    // paint is called on exposure too
    public void paint(Graphics g) {
       // Before the first update there is nothing to copy.
       if (offI != null) {
          g.drawImage(offI, 0, 0, this);
       }
    }

    public String getAppletInfo() {
        return "TextBouncer V1.0 by Kim Sato (kim@mail.example)";
    }

    public String[][] getParameterInfo() {
        String[][] info = {
            {"fps", "int",     "frames per second"},
            {"text", "String", "text to be displayed, seperated by '|'s"},
            {"textcolor", "String", "text colors, seperated by '|'s"},
            {"fontname", "String", "the name of the font to be used"},
            {"fontsize", "String", "the size of the font"},
            {"fontstyle", "String", "the style of the font"},
            {"bgcolor", "String", "the background color"},
            {"hspeed", "int", "the horizontal speed of the text"},
            {"bounce", "int", "bounce in percent"},
            {"gravity", "int", "the lower, the stronger"},
            {"randomg", "int", "how random the gravity is"},
            {"type", "int", "type of bouncer, from 1-4"},

        };
        return info;
    }

}
