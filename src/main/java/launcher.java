/*
 * Stand-in for the applet host: no applet viewer runs on this JDK, so this launcher does the
 * browser's part for prog and no more. It serves a folder as the code base and the document base,
 * hands the script name to prog as the FileName parameter, and shows the status line under the
 * 640x480 applet area. Usage: java launcher <folder> <script name without .mmd>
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
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class launcher implements AppletStub, AppletContext {

    URL base;  // コードベース（末尾は/）
    String fileName;  // FileNameパラメータ
    Frame frame;
    Label status = new Label();  // ステータス行
    prog applet;

    public static void main(String[] args) throws Exception {
        open(args[0],args[1]);
    }

    /**
     * Shows the frame first, since init calls createImage, which returns null on a component
     * that is not displayable; then runs init and start as a browser would.
     */
    static launcher open(String dir,String name) throws Exception {
        launcher l = new launcher();
        l.base = new File(dir).getAbsoluteFile().toURI().toURL();
        l.fileName = name;
        l.applet = new prog();
        l.applet.setStub(l);
        l.applet.setPreferredSize(new Dimension(prog.appWidth,prog.appHeight));
        l.frame = new Frame(name);
        l.frame.add(l.applet,BorderLayout.CENTER);
        l.frame.add(l.status,BorderLayout.SOUTH);
        l.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                l.applet.stop();
                System.exit(0);
            }
        });
        l.frame.pack();
        l.frame.setVisible(true);
        l.applet.init();
        l.applet.start();
        return l;
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) {
        return "FileName".equals(name) ? fileName : null;
    }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width,int height) {}

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) {}
    public void showDocument(URL url,String target) {}
    public void showStatus(String s) { status.setText(s); }
    public void setStream(String key,InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
