/*
 * Each test writes a short script into a temporary code base and runs the real prog in the
 * launcher's frame, then waits (bounded) for the status line or prog's fields to show the result.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test replaces the shared launcher and prog through run, and close runs again after the
 * test, so only the applet from the last run is still open when the test ends.
 */
public class progTest {

    /**
     * Exact status text that ended() waits for as the sign that the script ran to its end.
     */
    static final String ENDED = "スクリプトは終了しました。";

    /**
     * A new folder per test serves as both code base and document base, so script and image files
     * never leak between tests.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    launcher l;
    prog p;

    /**
     * The name is given without the .mmd extension, the same way the script refers to it in
     * /loadfile and the launcher passes it as FileName.
     */
    void write(String name,String text) throws Exception {
        Files.writeString(new File(dir.getRoot(),name + ".mmd").toPath(),text);
    }

    /**
     * The script is always saved as main and opened under that name; closing first matters when
     * one test calls run several times in a loop.
     */
    void run(String script) throws Exception {
        close();
        write("main",script);
        l = launcher.open(dir.getRoot().getPath(),"main");
        p = l.applet;
    }

    /**
     * The null check covers tests that fail before run; stop is called before dispose, matching
     * the launcher's own window-closing handler but without exiting the JVM.
     */
    @After public void close() {
        if (l != null) {
            p.stop();
            l.frame.dispose();
        }
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 seconds), then checks once more, so a condition
     * that turns true at the last moment still passes; on failure the message includes the current
     * status line.
     */
    void waitFor(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) { Thread.sleep(20); }
        assertTrue("timed out; status: " + l.status.getText(),c.getAsBoolean());
    }

    void ended() throws Exception { waitFor(() -> ENDED.equals(l.status.getText())); }

    void waitState(int state) throws Exception {
        waitFor(() -> p.progJoutai == state && p.cnt == 1);
    }

    /**
     * Calls each key listener directly on the test thread instead of posting to the AWT event
     * queue, and sends only KEY_PRESSED.
     */
    void key(int code) {
        for (KeyListener k : p.getKeyListeners()) {
            k.keyPressed(new KeyEvent(p,KeyEvent.KEY_PRESSED,0,0,code,KeyEvent.CHAR_UNDEFINED));
        }
    }

    /**
     * Sends only a release with a click count of 1, which is all the click test needs.
     */
    void release(int x,int y) {
        for (MouseListener m : p.getMouseListeners()) {
            m.mouseReleased(new MouseEvent(p,MouseEvent.MOUSE_RELEASED,0,0,x,y,1,false));
        }
    }

    /**
     * The mask drops the alpha byte, so pure red reads as 0xff0000 and an untouched pixel reads as
     * 0.
     */
    int pixel(int x,int y) { return ((BufferedImage) p.myBufImg).getRGB(x,y) & 0xffffff; }

    /**
     * With the comment and blank line skipped, *init sits at index 1; quotes are removed, so "a"b
     * becomes ab; the lines before *init and after [EOF] never run, so #01 and #02 stay 0.
     */
    @Test public void loadsFromInitSkippingCommentsAndQuotes() throws Exception {
        run("/let,#02,1\n; comment\n\n*init\n/let,#00,\"5\"\n/let,$00,\"a\"b\n[EOF]\n/let,#01,9\n");
        ended();
        assertEquals("*init",p.lineData[1]);
        assertEquals(5,p.intData[0]);
        assertEquals("ab",p.strData[0]);
        assertEquals(0,p.intData[1]);
        assertEquals(0,p.intData[2]);
    }

    /**
     * Trace: /go skips #00; 3>=2 jumps to b, skipping #01; 3<2 is false, so // falls through and
     * sets #02; 1!=1 is false, so control goes to c, past *bad; ab<>ab is false, so #04 is set.
     */
    @Test public void goIfAndSif() throws Exception {
        run("*init\n/go,a\n/let,#00,99\n*a\n/if,3,>=,2,b,//\n/let,#01,99\n*b\n"
            + "/if,3,<,2,bad,//\n/let,#02,1\n/if,1,!=,1,bad,c\n*bad\n/let,#03,99\n/exit\n*c\n"
            + "/sif,ab,==,ab,d,bad\n*d\n/sif,ab,<>,ab,bad,//\n/let,#04,1\n[eof]\n");
        ended();
        assertArrayEquals(new int[] {0,0,1,0,1},Arrays.copyOf(p.intData,5));
    }

    /**
     * Control never returns to main after /loadfile, so #00 stays 1; the *skip line in sub is
     * passed over, so #01 stays 0.
     */
    @Test public void loadfileJumpsToLabelInSecondScript() throws Exception {
        write("sub","*skip\n/let,#01,99\n*go\n/let,#02,7\n[eof]\n");
        run("*init\n/let,#00,1\n/loadfile,sub,go\n/let,#00,99\n[eof]\n");
        ended();
        assertArrayEquals(new int[] {1,0,7},Arrays.copyOf(p.intData,3));
    }

    /**
     * Expected values: 7+5=12, 7-10=-3, 7*-3=-21, 7/2=3 (truncated), 7%4=3, 12&10=8, 12|10=14,
     * 12^10=6; a /rnd result outside 3..5 would jump to *bad and end the script with #12 below
     * 200.
     */
    @Test public void integerCommands() throws Exception {
        run("*init\n/let,#00,7\n/=,#01,-3\n/inc,#02,#00,5\n/+,#03,#00,#01\n/-,#04,#00,10\n"
            + "/mul,#05,#00,#01\n/dev,#06,#00,2\n/mod,#07,#00,4\n/and,#08,12,10\n/or,#09,12,10\n"
            + "/xor,#10,12,10\n*r\n/rnd,#11,3,5\n/if,#11,<,3,bad,//\n/if,#11,>,5,bad,//\n"
            + "/+,#12,#12,1\n/if,#12,<,200,r,//\n[eof]\n*bad\n[eof]\n");
        ended();
        assertArrayEquals(new int[] {7,-3,12,4,-3,-21,3,3,8,14,6},Arrays.copyOf(p.intData,11));
        assertTrue(p.intData[11] >= 3 && p.intData[11] <= 5);
        assertEquals(200,p.intData[12]);
    }

    /**
     * /mid counts from 1, and a length of 0 takes the rest of the string; /instr gives the 1-based
     * position of the first match (L in HELLO is 3) and 0 when there is no match.
     */
    @Test public void stringCommands() throws Exception {
        run("*init\n/let,$00,HELLO\n/s+,$01,$00,$00\n/length,#00,$00\n/mid,$02,$00,2,3\n"
            + "/mid,$03,$00,3,0\n/instr,#01,$00,L\n/instr,#02,$00,Z\n[eof]\n");
        ended();
        assertEquals("HELLOHELLO",p.strData[1]);
        assertEquals("ELL",p.strData[2]);
        assertEquals("LLO",p.strData[3]);
        assertArrayEquals(new int[] {5,3,0},Arrays.copyOf(p.intData,3));
    }

    /**
     * The literal text W88 and the expanded $00#00 must give identical pixels 100 rows apart;
     * every lit pixel must be red, and a glyph taller than 20 rows shows that size 40 was used.
     */
    @Test public void msgExpandsVariablesInColourAndFont() throws Exception {
        run("*init\n/color,255,0,0\n/font,Default,1,40\n/let,#00,88\n/let,$00,W\n"
            + "/msg,W88,10,50\n/msg,$00#00,10,150\n[eof]\n");
        ended();
        int lit = 0,top = 100,bottom = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 300; x++) {
                assertEquals(pixel(x,y),pixel(x,y + 100));
                if (pixel(x,y) != 0) {
                    assertEquals(0xff0000,pixel(x,y));
                    lit++;
                    top = Math.min(top,y);
                    bottom = Math.max(bottom,y);
                }
            }
        }
        assertTrue(lit > 0);
        assertTrue("font size not applied",bottom - top > 20);
    }

    /**
     * Outline shapes light their edges and leave their centres at 0, while the filled shapes light
     * their centres; (50,30) lies off the line and stays 0.
     */
    @Test public void shapesDrawIntoBuffer() throws Exception {
        run("*init\n/color,0,255,0\n/line,0,10,99,10\n/rect,110,0,40,40\n/fillrect,160,0,40,40\n"
            + "/oval,210,0,40,40\n/filloval,260,0,40,40\n[eof]\n");
        ended();
        assertArrayEquals(new int[] {0xff00,0xff00,0,0xff00,0xff00,0,0xff00,0},
            new int[] {pixel(50,10),pixel(110,20),pixel(130,20),pixel(180,20),pixel(230,0),
                pixel(230,20),pixel(280,20),pixel(50,30)});
    }

    /**
     * The red image drawn from a file name written in the script appears at 101,101; the same
     * image named through $00 leaves 201,201 at 0.
     */
    @Test public void picDrawsListedImageOnly() throws Exception {
        BufferedImage img = new BufferedImage(4,4,BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) { img.setRGB(i % 4,i / 4,0xff0000); }
        ImageIO.write(img,"png",new File(dir.getRoot(),"red.png"));
        ImageIO.write(img,"png",new File(dir.getRoot(),"unlisted.png"));
        run("*init\n/pic,red.png,100,100\n/let,$00,unlisted.png\n/pic,$00,200,200\n[eof]\n");
        ended();
        assertEquals(0xff0000,pixel(101,101));
        assertEquals(0,pixel(201,201));
    }

    /**
     * The 200 ms pause gives a wrongly accepted key time to let the script resume and set #01.
     */
    @Test public void waitAndKeywaitHoldsUntilSpace() throws Exception {
        run("*init\n/wait,50\n/let,#00,1\n/keywait\n/let,#01,1\n[eof]\n");
        waitState(prog.MEMS_KEYWAIT);
        assertEquals("スペースキーを押すと再開します...",l.status.getText());
        assertEquals(1,p.intData[0]);
        key(KeyEvent.VK_1);
        Thread.sleep(200);
        assertEquals(0,p.intData[1]);
        key(KeyEvent.VK_SPACE);
        ended();
        assertEquals(1,p.intData[1]);
    }

    /**
     * With two choices only the digits 1 and 2 count; 3 leaves prog in the selection state.
     */
    @Test public void selJumpsOnDigitOfAChoice() throws Exception {
        run("*init\n/sel,A,a,B,b,//,//,10,100\n*a\n/let,#00,1\n/exit\n*b\n/let,#00,2\n[eof]\n");
        waitState(prog.MEMS_SEL);
        assertEquals("1から2までのキーを押すと再開します。",l.status.getText());
        key(KeyEvent.VK_3);
        Thread.sleep(200);
        assertEquals(prog.MEMS_SEL,p.progJoutai);
        key(KeyEvent.VK_2);
        ended();
        assertEquals(2,p.intData[0]);
    }

    /**
     * A release at 30,30 is outside the 20x20 box, so the loop keeps counting at least five more
     * times without jumping to *hit.
     */
    @Test public void clickJumpsOnlyOnReleaseInsideBox() throws Exception {
        run("*init\n*loop\n/+,#00,#00,1\n/click,0,0,20,20,hit\n/go,loop\n*hit\n/let,#01,1\n[eof]\n");
        waitFor(() -> p.intData[0] > 5);
        release(30,30);
        int n = p.intData[0];
        waitFor(() -> p.intData[0] > n + 5);
        assertEquals(0,p.intData[1]);
        release(5,5);
        ended();
        assertEquals(1,p.intData[1]);
    }

    /**
     * Each case runs a fresh applet; after the error, Space must not resume, keynum must stay
     * KEY_NO, and the line after the bad command never runs.
     */
    @Test public void errorsStopScriptAndIgnoreKeys() throws Exception {
        String[][] cases = {
            {"/foo","/fooという命令は存在しません。"},
            {"/go,nowhere","*nowhereというラベルは存在しません。"},
            {"/let,#100,1","#100は存在しない変数です。#00～#99で指定してください。"},
            {"/let,$20,a","$20は存在しない変数です。$00～$19で指定してください。"}};
        for (String[] c : cases) {
            run("*init\n" + c[0] + "\n/let,#00,1\n[eof]\n");
            waitFor(() -> p.progJoutai == prog.MEMS_END && p.errflag == 1);
            assertEquals("エラー: " + c[1],l.status.getText());
            key(KeyEvent.VK_SPACE);
            Thread.sleep(100);
            assertEquals(prog.MEMS_END,p.progJoutai);
            assertEquals(prog.KEY_NO,p.keynum);
            assertEquals(0,p.intData[0]);
        }
    }
}
