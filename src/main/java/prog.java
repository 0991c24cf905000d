/*
 * An applet that runs a small comma-separated script language fetched from its code base, drawing
 * into an off-screen 640x480 buffer. loadFile reads the script into lineData, records label
 * positions and preloads images, then a worker thread loops calling progmain and repaint. Each
 * step dispatches on progJoutai: reading() splits the next line into dSplit and picks the
 * command's state, and most commands run inside progmain, but drawing, message and choice commands
 * run inside paint() and then return the state to MEMS_READING. Arguments pass through doHensu,
 * which leaves its results in the shared fields dInt and dStr, while the listeners feed keynum and
 * posX/posY.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

public class prog extends Applet implements Runnable {

    Thread myThread;
    Image myBufImg;
    Graphics myGrp;
    BufferedReader br;
    Random rnd = new Random();
    MediaTracker myMt = new MediaTracker(this);

    /**
     * Last key pressed, in script terms: digits 1-9 give 1-9, 0 gives 10, space gives KEY_SPACE
     * and anything else KEY_NO; commands that wait for keys reset it to KEY_NO once they have used
     * it.
     */
    int keynum = KEY_NO;

    static final int appWidth = 640;   // 画面の幅
    static final int appHeight = 480;  // 画面の高さ
    static final int maxInt = 100;     // 整数変数の数
    static final int maxStr = 20;      // 文字列変数の数
    static final int maxSelect = 10;   // 選択肢の数
    static final int maxLabel = 200;   // ラベルの数
    static final int maxLine = 1000;   // 命令・ラベルの数
    static final int maxPic = 100;     // 画像の数

    static final String Kaku = ".mmd"; //スクリプトファイルの拡張子

    static final int KEY_SPACE = 11;   // キーの定義
    static final int KEY_NO = -1;
    static final int KEY_LEFT = 12;
    static final int KEY_RIGHT = 13;
    static final int KEY_UP = 14;
    static final int KEY_DOWN = 15;
    /**
     * Processing states held in progJoutai: MEMS_MAIN to MEMS_EXIT are control states, and the
     * values from 100 up are the targets that funcRes maps command names to.
     */
    static final int MEMS_MAIN = 0;
    static final int MEMS_END = 1;
    static final int MEMS_READING = 2;
    static final int MEMS_EXIT = 99;
    static final int MEMS_LOADFILE = 100;
    static final int MEMS_LOADFILE_0 = 101;
    static final int MEMS_GO = 102;
    static final int MEMS_GO_0 = 103;
    static final int MEMS_MSG = 104;
    static final int MEMS_WAIT = 105;
    static final int MEMS_KEYWAIT = 106;
    static final int MEMS_LET = 107;
    static final int MEMS_INTINC = 108;
    static final int MEMS_STRINC = 109;
    static final int MEMS_DEC = 110;
    static final int MEMS_MUL = 111;
    static final int MEMS_DEV = 112;
    static final int MEMS_MOD = 113;
    static final int MEMS_AND = 114;
    static final int MEMS_XOR = 115;
    static final int MEMS_OR = 116;
    static final int MEMS_RND = 117;
    static final int MEMS_IF = 118;
    static final int MEMS_STRIF = 119;
    static final int MEMS_COLOR = 120;
    static final int MEMS_LINE = 121;
    static final int MEMS_RECT = 122;
    static final int MEMS_FILLRECT = 123;
    static final int MEMS_OVAL = 124;
    static final int MEMS_FILLOVAL = 125;
    static final int MEMS_FONT = 126;
    static final int MEMS_PIC = 127;
    static final int MEMS_SEL = 128;
    static final int MEMS_CLICK = 129;
    static final int MEMS_LENGTH = 130;
    static final int MEMS_MID = 131;
    static final int MEMS_INSTR = 132;

    /**
     * Must equal the length of both funcName and funcRes, because reading() indexes the two arrays
     * in parallel up to this count.
     */
    static final int funcNum = 44;      // 命令の数

    /**
     * Command names in the same order as funcRes, so several aliases share one state, for example
     * "/inc" and "/+" both map to MEMS_INTINC; "//" maps to MEMS_READING, so a line starting with
     * "//" does nothing.
     */
    String[] funcName = {
        "/exit","/loadfile","/go","/msg","/wait","/keywait",
        "/let","/=","/inc","/+","/strinc","/s+","/dec","/-","/mul","/*",
        "/dev","/#","/mod","/%","/and","/&","/or","/o","/xor","/x",
        "/rnd","/if","/strif","/sif","/color",
        "/line","/rect","/fillrect","/oval","/filloval","/font","/pic",
        "/sel","/click","/length","/mid","/instr","//"
        };  // 命令名
    int[] funcRes = {
        MEMS_EXIT,MEMS_LOADFILE_0,MEMS_GO_0,MEMS_MSG,MEMS_WAIT,MEMS_KEYWAIT,
        MEMS_LET,MEMS_LET,MEMS_INTINC,MEMS_INTINC,MEMS_STRINC,MEMS_STRINC,
        MEMS_DEC,MEMS_DEC,MEMS_MUL,MEMS_MUL,MEMS_DEV,MEMS_DEV,MEMS_MOD,MEMS_MOD,
        MEMS_AND,MEMS_AND,MEMS_OR,MEMS_OR,MEMS_XOR,MEMS_XOR,MEMS_RND,
        MEMS_IF,MEMS_STRIF,MEMS_STRIF,MEMS_COLOR,
        MEMS_LINE,MEMS_RECT,MEMS_FILLRECT,MEMS_OVAL,MEMS_FILLOVAL,MEMS_FONT,MEMS_PIC,
        MEMS_SEL,MEMS_CLICK,MEMS_LENGTH,MEMS_MID,MEMS_INSTR,MEMS_READING
        };  // 対応する処理状態

    /**
     * Script integer variables #00-#99; they start at 0.
     */
    int[] intData = new int[maxInt];     // 整数の値
    /**
     * Script string variables $00-$19; they start as null, and appending a null to a StringBuffer,
     * as doMsg and doStrInc do, yields the text "null".
     */
    String[] strData = new String[maxStr];  // 文字列の値
    String[] selName = new String[maxSelect];  // 選択肢の名前
    String[] selLabel = new String[maxSelect];  // 選択肢のラベル
    String[] labelName = new String[maxLabel];  // ラベルの名前
    /**
     * Index into lineData of each label's own line; doGo puts lnum there and readData's
     * pre-increment then resumes on the line after the label.
     */
    int[] labelPoint = new int[maxLabel];  // ラベルのポイント
    /**
     * One entry per kept script line, with blank and ";" lines dropped and double quotes removed;
     * the [eof] line is stored too.
     */
    String[] lineData = new String[maxLine];  // スクリプト中の各行
    String[] picName = new String[maxPic];  // 画像の名前
    Image[] myImg = new Image[maxPic];  // 画像 

    /**
     * Fields of the current line split at every comma; readData resets all 30 to "" first, so
     * missing arguments read as empty strings.
     */
    String[] dSplit = new String[30];   // スクリプト行を分割した際の内容
    /**
     * Integer output of doHensu; paired with dStr, both are reset on every call, so only the one
     * matching the argument's type is meaningful.
     */
    int dInt;   // 一時的な整数
    int waitTimer;  // ウェイトの設定時間
    /**
     * Set by errmsg; while it is 1 the key listener discards every key.
     */
    int errflag = 0;  // エラーが起こっているかどうかのフラグ(1:エラー）
    String dStr;  // 一時的な文字列
    String scrFile;  // スクリプトファイルの名前
    String goLabel;  // ジャンプ先のラベル名
    String pLabel;  // 直前に通過したラベルの名前
    int posX = -1;  // マウスクリックのX座標（-1:クリックなし）
    int posY = -1;  // マウスクリックのY座標
    int progJoutai;  // 現在の処理状態
    /**
     * Sub-step counter for commands that span several loop passes (doKeywait, doSel); readData and
     * reading() reset it to 0 so each new command starts at step 0.
     */
    int cnt; //  関数ごとの一時的カウンタ
    int cntTimer = 0;
    /**
     * Index of the line last read; readData increments it before reading, so it always points at
     * the current line.
     */
    int lnum;  // 命令・ラベルの現在地
    int picnum;  // 画像の数
    int lblnum;  // ラベルの数
    int selnum;  // 選択肢の数
    int fontSize;  // フォントサイズ

    /**
     * Sets up the buffer and input listeners and leaves the interpreter in MEMS_LOADFILE with
     * goLabel "init", so the first run step loads the file named by the FileName parameter
     * (extension added later) and jumps to the label *init.
     */
    public void init() {
        setBackground(Color.black);
        myBufImg = createImage(appWidth,appHeight);
        myGrp = myBufImg.getGraphics();
        myGrp.clearRect(0,0,appWidth,appHeight);
        myGrp.setColor(Color.white);
        this.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                switch(e.getKeyCode()){
                // Zero maps to 10 rather than 0; doSel never has more than 9 choices, so the 0 key
                // never picks a choice.
                case KeyEvent.VK_0:case KeyEvent.VK_NUMPAD0:
                    keynum = 10;
                    break;
                case KeyEvent.VK_1:case KeyEvent.VK_NUMPAD1:
                    keynum = 1;
                    break;
                case KeyEvent.VK_2:case KeyEvent.VK_NUMPAD2:
                    keynum = 2;
                    break;
                case KeyEvent.VK_3:case KeyEvent.VK_NUMPAD3:
                    keynum = 3;
                    break;
                case KeyEvent.VK_4:case KeyEvent.VK_NUMPAD4:
                    keynum = 4;
                    break;
                case KeyEvent.VK_5:case KeyEvent.VK_NUMPAD5:
                    keynum = 5;
                    break;
                case KeyEvent.VK_6:case KeyEvent.VK_NUMPAD6:
                    keynum = 6;
                    break;
                case KeyEvent.VK_7:case KeyEvent.VK_NUMPAD7:
                    keynum = 7;
                    break;
                case KeyEvent.VK_8:case KeyEvent.VK_NUMPAD8:
                    keynum = 8;
                    break;
                case KeyEvent.VK_9:case KeyEvent.VK_NUMPAD9:
                    keynum = 9;
                    break;
                case KeyEvent.VK_SPACE:
                    keynum = KEY_SPACE;
                    break;
                default:
                    keynum = KEY_NO;
                    break;
                }
                // After an error, key input is ignored so no waiting command can resume.
                if (errflag == 1) { keynum = KEY_NO; }
            }
        });
        this.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){
            }
            // The position is recorded on release and kept until checkRect consumes it with a hit.
            public void mouseReleased(MouseEvent e){
                posX = e.getX();
                posY = e.getY();
            }
        });
        myGrp.setFont(new Font("Default",Font.PLAIN,16));
        lnum = 0;
        picnum = 0;
        lblnum = 0;
        fontSize = 16;
        scrFile = this.getParameter("FileName");
        goLabel = "init";
        progJoutai = MEMS_LOADFILE;
    }

    /**
     * Creates a worker only when none is registered; requestFocus lets the key listener receive
     * presses.
     */
    public void start() {
        if (myThread == null) {
            myThread = new Thread(this);
            myThread.start();
        }
        this.requestFocus();
    }

    public void stop() {
        // Clearing myThread makes the run loop of the current worker end after its current pass.
        myThread = null;
    }

    public void run() {
        Thread thisThread = Thread.currentThread();
        // Loops while this thread is still the registered worker, with no sleep: each pass
        // performs one state step and requests a repaint.
        while (myThread == thisThread) {
            progmain();
            repaint();
        }
    }

    /**
     * Drawing commands run here because progmain leaves their states untouched; the worker keeps
     * spinning until this method draws into the buffer and sets MEMS_READING, after which the
     * whole buffer is copied to the screen.
     */
    public void paint(Graphics g) {
        switch(progJoutai){
        case MEMS_MSG:
            doMsg();
            break;
        case MEMS_LINE:
            doLine();
            break;
        case MEMS_RECT:
            doRect();
            break;
        case MEMS_FILLRECT:
            doFillRect();
            break;
        case MEMS_OVAL:
            doOval();
            break;
        case MEMS_FILLOVAL:
            doFillOval();
            break;
        case MEMS_PIC:
            doPic();
            break;
        case MEMS_SEL:
            doSel();
            break;
        default:
            break;
        }
        g.drawImage(myBufImg,0,0,this);
    }

    public void update(Graphics g) {
        // Goes straight to paint without the default clearing of the component, since the buffer
        // image covers the whole area anyway.
        paint(g);
    }

    /**
     * Blocks the calling thread for n milliseconds; an interruption simply ends the sleep early.
     */
    public void wait(int n) {
        try { Thread.sleep(n); }
        catch (InterruptedException e) {}
    }

    /**
     * Hit test on a half-open box: with x=10 and w=20, posX 10 to 29 hits and 30 misses. A hit
     * resets posX/posY to -1 so one click triggers only one jump.
     */
    public boolean checkRect(int x,int y,int w,int h) {
        boolean ret;

        if (posX >= x && posX < x+w && posY >= y && posY < y+h) {
            ret = true;
            posX = -1;
            posY = -1;
        } else {
            ret = false;
        }
        return ret;
    }

    public void progmain() {
        // プログラムメインループ
        switch(progJoutai){
        case MEMS_LOADFILE:
            loadFile();
            break;
        case MEMS_LOADFILE_0:
            loadFile_0();
            break;
        case MEMS_READING:
            reading();
            break;
        case MEMS_GO:
            doGo();
            break;
        case MEMS_GO_0:
            doGo_0();
            break;
        case MEMS_MSG:
            break;
        case MEMS_WAIT:
            doWait();
            break;
        case MEMS_KEYWAIT:
            doKeywait();
            break;
        case MEMS_LET:
            doLet();
            break;
        case MEMS_INTINC:
            doIntInc();
            break;
        case MEMS_STRINC:
            doStrInc();
            break;
        case MEMS_DEC:
            doDec();
            break;
        case MEMS_MUL:
            doMul();
            break;
        case MEMS_DEV:
            doDev();
            break;
        case MEMS_MOD:
            doMod();
            break;
        case MEMS_AND:
            doAnd();
            break;
        case MEMS_OR:
            doOr();
            break;
        case MEMS_XOR:
            doXor();
            break;
        case MEMS_RND:
            doRnd();
            break;
        case MEMS_IF:
            doIf();
            break;
        case MEMS_STRIF:
            doStrIf();
            break;
        case MEMS_COLOR:
            doColor();
            break;
        case MEMS_LINE:
            break;
        case MEMS_RECT:
            break;
        case MEMS_FILLRECT:
            break;
        case MEMS_OVAL:
            break;
        case MEMS_FILLOVAL:
            break;
        case MEMS_FONT:
            doFont();
            break;
        case MEMS_PIC:
            break;
        case MEMS_SEL:
            break;
        case MEMS_CLICK:
            doClick();
            break;
        case MEMS_LENGTH:
            doLength();
            break;
        case MEMS_MID:
            doMid();
            break;
        case MEMS_INSTR:
            doInstr();
            break;
        case MEMS_EXIT:
            showStatus("スクリプトは終了しました。");
            // No case handles MEMS_END, so the interpreter stops advancing while the thread keeps
            // looping.
            progJoutai = MEMS_END;
            break;
        }
    }

    /**
     * Advances to the next line and splits it at every comma, with no escaping, so the line may
     * contain at most 30 fields. For example "/msg,Hi,10,20" gives dSplit[0]="/msg", [1]="Hi",
     * [2]="10", [3]="20" and "" after that.
     */
    public void readData() {
        int i,j,k;

        // データを読んで、 (カンマ)で分けてくれる
        k = 0;
        for (j = 0; j < 30; j++) {
            dSplit[j] = "";
        }
        lnum++;
        String str = lineData[lnum];
        while (str.indexOf(",") > -1) {
            i = str.indexOf(",");
            dSplit[k] = str.substring(0,i);
            str = str.substring(i+1);
            k++;
        }
        dSplit[k] = str;
        cnt = 0;
    }

    /**
     * Handles "/loadfile,name,label": the name has no extension, and after loading, execution
     * jumps to the given label.
     */
    public void loadFile_0() {
        scrFile = dSplit[1];
        goLabel = dSplit[2];
        progJoutai = MEMS_LOADFILE;
    }

    /**
     * Runs on the worker thread itself: it clears the label and image tables, reads the script
     * until a line equal to [eof] (any case), so the file must contain one, waits for the images,
     * then, unless a read or limit error stopped it, sets MEMS_GO to jump to goLabel, and
     * registers a new worker.
     */
    public void loadFile() {
        int i,j;
        int flag,flag2;
        int l,p;
        String str;

        // ファイルを読み込む
        flag = 0;
        flag2 = 0;
        l = 0;
        p = 0;
        for (j = 0; j < maxLabel; j++) {
            labelName[j] = "";
            labelPoint[j] = -1;
        }
        for (j = 0; j < maxPic; j++) {
            picName[j] = "";
        }
        // 画像をいったん全て解放する
        if (picnum > 0) {
            // Takes the images of the previous script off the tracker so waitForID waits only for
            // this file's images.
            for (j = 0; j < picnum; j++) {
                myMt.removeImage(myImg[j],0);
            }
        }
        // Reading starts at index 0 and stores lines consecutively, so lineData and labelPoint
        // refer to kept lines only.
        lnum = 0;
        showStatus("ファイル読み込み中です。しばらくお待ちください...");
        // Unregisters the current worker; the start() call at the end then creates a fresh one,
        // and this thread's run loop ends once this call returns.
        stop();
        try {
            URL url = new URL(this.getCodeBase(),new StringBuffer().
                append(scrFile).append(Kaku).toString());
            br = new BufferedReader(new InputStreamReader(url.openStream()));
            // ここからテキスト読み出し
            while (flag == 0 && errflag == 0) {
                str = br.readLine();
                if (str == null) { throw new IOException("[eof]の行がありません。"); }
                // Blank lines and lines starting with ";" are skipped without taking a lineData
                // slot.
                if ( str.equals("") || str.substring(0,1).equals(";") ) {
                    // 空行とコメント行はとばす
                    continue;
                }
                // " (半角ダブルクォート)は消す
                while (str.indexOf("\"") > -1) {
                    i = str.indexOf("\"");
                    str = new StringBuffer().append(str.substring(0,i)).
                        append(str.substring(i+1)).toString();
                }
                // データをlineDataに格納
                lineData[lnum] = str;
                if (str.toLowerCase().equals("[eof]")) {
                    flag = 1;
                }
                // A line "*name" registers the label "name" at the current index; the label line
                // itself stays in lineData.
                if (str.substring(0,1).equals("*")) {
                    // ラベルのデータをラベルテーブルに登録する
                    labelName[l] = lineData[lnum].substring(1);
                    labelPoint[l] = lnum;
                    l++;
                    if (l >= maxLabel) {
                        errmsg(new StringBuffer().append("ラベルは1ファイル内に ").
                            append(maxLabel).append("個までです。").toString());
                    }
                }
                // readData pre-increments lnum, so stepping back first makes it split the line
                // just stored, and the increment below then moves on.
                lnum--;
                readData();
                // 画像をロード
                if (dSplit[0].equals("/pic")) {
                    dStr = dSplit[1];
                    flag2 = 0;
                    // Each image file is queued only once per script, however many /pic lines use
                    // it.
                    if (p > 0) {
                        for (i = 0; i < p; i++) {
                            if (dStr.equals(picName[i])) {
                                flag2 = 1;
                            }
                        }
                    }
                    if (flag2 == 0) {
                        picName[p] = dSplit[1];
                        // Images are fetched relative to the code base under the exact name
                        // written in the script, which is also the key doPic looks them up by.
                        myImg[p] = getImage(getCodeBase(),dSplit[1]);
                        myMt.addImage(myImg[p],0);
                        p++;
                        if (p >= maxPic) {
                            errmsg(new StringBuffer().append("画像は1ファイル内に ").
                                append(maxPic).append("枚までです。").toString());
                        }
                    }
                }
                lnum++;
                if (lnum >= maxLine) {
                    // すべての命令数・ラベル数の合計 
                    errmsg(new StringBuffer().
                        append("命令・ラベルは1ファイル内に合計 ").
                        append(maxLine).append("個までです。").toString());
                }
            }
        } catch (IOException e) {
            errmsg(new StringBuffer().append("例外 - ").append(e).toString());
        } finally {
            try { if (br != null) { br.close(); } }
            catch (IOException e) {}
        }
        // メディアのロードが完了するまで待つ
        try { myMt.waitForID(0); }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 各種情報をセットする
        lblnum = l;
        picnum = p;
        lnum = 0;
        i = 0;
        j = 0;
        // A load error keeps MEMS_END and its message; MEMS_GO is set before the new worker starts
        // so that worker cannot run loadFile a second time.
        if (errflag == 0) {
            showStatus("");
            progJoutai = MEMS_GO;
        }
        start();
    }

    public void doGo_0() {
        goLabel = dSplit[1];
        progJoutai = MEMS_GO;
    }

    /**
     * Searches every label without stopping early, so with duplicate names the last one wins; lnum
     * is set to the label line and reading() resumes just after it.
     */
    public void doGo() {
        int i,j;
        boolean flag;

        // goする
        flag = false;
        i = 0;
        j = 0;
        for (j = 0; j < lblnum; j++) {
            if (goLabel.equals(labelName[j])) {
                pLabel = goLabel;
                lnum = labelPoint[j];
                flag = true;
            }
        }
        progJoutai = MEMS_READING;
        if (flag == false) {
            errmsg(new StringBuffer().append("*").append(goLabel).
                append("というラベルは存在しません。").toString());
        }
    }

    /**
     * Runs one line: a "*" line records pLabel and continues, a "/" line is matched to a command,
     * lowercased first so command names ignore case, and any other line is skipped since the state
     * stays MEMS_READING.
     */
    public void reading() {
        int k;
        boolean flag;

        // ファイルを解釈して、それぞれの処理状態に送る
        readData();
        if (dSplit[0].substring(0,1).equals("*")) {
            // ラベルを通過した場合
            pLabel = dSplit[0].substring(1);
        }
        if (dSplit[0].substring(0,1).equals("/")) {
            // 命令を見つけた場合
            dSplit[0] = dSplit[0].toLowerCase();
            flag = false;
            for (k = 0; k < funcNum; k++) {
                if (dSplit[0].equals(funcName[k])) {
                    progJoutai = funcRes[k];
                    flag = true;
                }
            }
            if (flag == false) {
                errmsg(new StringBuffer().append("").append(dSplit[0]).
                    append("という命令は存在しません。").toString());
            }
        }
        // Reaching [eof] during execution ends the script.
        if (dSplit[0].toLowerCase().equals("[eof]")) {
            progJoutai = MEMS_EXIT;
        }
        cnt = 0;
    }

    /**
     * Shows the message in the status bar and halts the interpreter by moving to MEMS_END, which
     * no state handler advances from.
     */
    public void errmsg(String s) {
        showStatus(new StringBuffer().append("エラー: ").append(s).toString());
        errflag = 1;
        progJoutai = MEMS_END;
    }

    /**
     * Converts one argument. Mode 0 puts the variable number of "#nn" or "$nn" in dInt (for "#05",
     * 5). Mode 1 gives a value: "#05" reads intData[5] into dInt, "$02" reads strData[2] into
     * dStr, text starting with a digit or '-' is parsed into dInt ("-3" gives -3), and anything
     * else is copied to dStr. Mode 2 copies the text unchanged.
     */
    public void doHensu(String s,int mode) {
        int k,n;
        String str,dataSt;
        boolean flag;

        // 引数コンバートサブルーチン
        k = 0;
        dInt = 0;
        dStr = "";
        if (mode == 2) {
            //  modeが2の場合はそのままの引数の中身を返す
            dStr = s;
        } else {
            dataSt = "0123456789-";
            if ( s.substring(0,1).equals("#") ) {
                // 整数配列変数
                n = Integer.parseInt(s.substring(1));
                if (mode == 0) {
                    // 値ではなく、変数そのものの番地を返す
                    dInt = n;
                } else {
                    dInt = intData[n];
                }
            } else if ( s.substring(0,1).equals("$") ) {
                // 文字列配列変数
                n = Integer.parseInt(s.substring(1));
                if (mode == 0) {
                    // 値ではなく、変数そのものの番地を返す
                    dInt = n;
                } else {
                    dStr = strData[n];
                }
            } else {
                str = s.substring(0,1);
                flag = false;
                // Checks the first character against each of the 11 characters of dataSt.
                for (k = 0; k <= 10; k++) {
                    if ( (dataSt.substring(k,k+1) ).equals(str) ) {
                        // 整数値の場合
                        dInt = Integer.parseInt(s);
                        flag = true;
                    }
                }
                if (flag == false) {
                    // 文字列値の場合
                    dStr = s;
                }
            }
        }
    }

    /**
     * Handles "/msg,text,x,y", called from paint. Each reference must be exactly three characters,
     * a marker and two digits; string references are expanded first, so a string variable holding
     * "#07" is expanded in the second pass. Example: "HP:#03" with intData[3]=42 draws "HP:42"
     * with its baseline at (x,y).
     */
    public void doMsg() {
        int i,k;
        String str,varStr;

        // 画面に文字表示する
        doHensu(dSplit[1],2);
        str = dStr;
        while (str.indexOf("$") > -1) {
            // "$nn"で文字列変数の内容を埋め込む
            i = str.indexOf("$");
            doHensu(str.substring(i,i+3),1);
            varStr = dStr;
            str = new StringBuffer().append(str.substring(0,i)).
                append(varStr).append(str.substring(i+3)).toString();
        }
        while (str.indexOf("#") > -1) {
            // "#00"～"#99"で整数を指定
            i = str.indexOf("#");
            doHensu(str.substring(i,i+3),1);
            k = dInt;
            str = new StringBuffer().append(str.substring(0,i)).
                append(k).append(str.substring(i+3)).toString();
        }
        doHensu(dSplit[2],1);
        i = dInt;
        doHensu(dSplit[3],1);
        k = dInt;
        myGrp.drawString(str,i,k);
        progJoutai = MEMS_READING;
    }

    /**
     * Handles "/wait,ms": the worker thread sleeps, so no further script steps run meanwhile.
     */
    public void doWait() {
        // 待つ
        doHensu(dSplit[1],1);
        waitTimer = dInt;
        wait(waitTimer);
        progJoutai = MEMS_READING;
        cnt = 0;
    }

    /**
     * Two-step wait: step 0 clears keynum so earlier presses don't count, then step 1 polls on
     * each loop pass until space is pressed.
     */
    public void doKeywait() {
        // キー待ちする
        switch(cnt){
        case 0:
            showStatus("スペースキーを押すと再開します...");
            keynum = KEY_NO;
            cnt = 1;
            break;
        case 1:
            if (keynum == KEY_SPACE) {
                keynum = KEY_NO;
                progJoutai = MEMS_READING;
                showStatus("");
            }
            break;
        }
    }

    /**
     * Handles "/let,target,value": a target starting with "#" stores dInt, and any other target is
     * treated as a string variable and stores dStr; the index must be within that array's size or
     * the script stops with an error.
     */
    public void doLet() {
        int i;

        // 代入命令
        progJoutai = MEMS_READING;
        doHensu(dSplit[1],0);
        i = dInt;
        if (dSplit[1].substring(0,1).equals("#")) {
            if (i >= 0 && i < maxInt) {
                doHensu(dSplit[2],1);
                intData[i] = dInt;
            } else {
                errmsg(new StringBuffer().append(dSplit[1]).
                    append("は存在しない変数です。#00～#").append(maxInt-1).
                    append("で指定してください。").toString());
            }
        } else {
            if (i >= 0 && i < maxStr) {
                doHensu(dSplit[2],1);
                strData[i] = dStr;
            } else {
                errmsg(new StringBuffer().append(dSplit[1]).
                    append("は存在しない変数です。$00～$").append(maxStr-1).
                    append("で指定してください。").toString());
            }
        }
    }

    /**
     * Handles "/inc,#dest,a,b", storing a+b; the destination is taken by number (mode 0) and the
     * operands by value, so "/inc,#01,#01,1" adds one to #01.
     */
    public void doIntInc() {
        int m,x,y;

        // 整数足し算
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        x = dInt;
        doHensu(dSplit[3],1);
        y = dInt;
        intData[m] = x+y;
        progJoutai = MEMS_READING;
    }

    /**
     * Handles "/strinc,$dest,a,b" by concatenation; numeric operands end up in dInt, not dStr, so
     * "/s+,$00,$00,12" appends nothing.
     */
    public void doStrInc() {
        int m;
        String x,y;

        // 文字列連結
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        x = dStr;
        doHensu(dSplit[3],1);
        y = dStr;
        strData[m] = new StringBuffer().append(x).append(y).toString();
        progJoutai = MEMS_READING;
    }

    public void doDec() {
        int x,y,m;

        // 整数引き算
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        x = dInt;
        doHensu(dSplit[3],1);
        y = dInt;
        intData[m] = x-y;
        progJoutai = MEMS_READING;
    }

    public void doMul() {
        int x,y,m;

        // 整数掛け算
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        x = dInt;
        doHensu(dSplit[3],1);
        y = dInt;
        intData[m] = x*y;
        progJoutai = MEMS_READING;
    }

    /**
     * Java integer division truncates toward zero (7/2 is 3, -7/2 is -3), and a zero divisor
     * throws ArithmeticException.
     */
    public void doDev() {
        int x,y,m;

        // 整数割り算
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        x = dInt;
        doHensu(dSplit[3],1);
        y = dInt;
        intData[m] = x/y;
        progJoutai = MEMS_READING;
    }

    /**
     * The remainder takes the sign of the dividend: -7 % 3 gives -1.
     */
    public void doMod() {
        int x,y,m;

        // 整数のあまり
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        x = dInt;
        doHensu(dSplit[3],1);
        y = dInt;
        intData[m] = x%y;
        progJoutai = MEMS_READING;
    }

    public void doAnd() {
        int x,y,m;

        // 整数ANDを取る
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        x = dInt;
        doHensu(dSplit[3],1);
        y = dInt;
        intData[m] = x&y;
        progJoutai = MEMS_READING;
    }

    public void doOr() {
        int x,y,m;

        // 整数ORを取る
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        x = dInt;
        doHensu(dSplit[3],1);
        y = dInt;
        intData[m] = x|y;
        progJoutai = MEMS_READING;
    }

    public void doXor() {
        int x,y,m;

        // 整数XORを取る
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        x = dInt;
        doHensu(dSplit[3],1);
        y = dInt;
        intData[m] = x^y;
        progJoutai = MEMS_READING;
    }

    /**
     * Handles "/rnd,#dest,min,max" with both ends included: for min 1 and max 6, nextInt()%6 lies
     * in -5..5, its absolute value in 0..5, and adding 1 gives 1..6.
     */
    public void doRnd() {
        int x,y,m;

        // 整数乱数
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        x = dInt;
        doHensu(dSplit[3],1);
        y = dInt;
        intData[m] = Math.abs(rnd.nextInt()%(y-x+1))+x;
        progJoutai = MEMS_READING;
    }

    /**
     * Handles "/if,a,op,b,labelTrue,labelFalse": the chosen label is jumped to, and "//" in its
     * place means go on with the next line. An operator not listed leaves le empty, which jumps to
     * a label with an empty name or stops with an error if there is none. Example:
     * "/if,#02,>=,10,win,//".
     */
    public void doIf() {
        int x,y;
        String str;
        String lx;

        // 整数if文
        doHensu(dSplit[1],1);
        x = dInt;
        str = dSplit[2];
        doHensu(dSplit[3],1);
        y = dInt;
        doHensu(dSplit[4],1);
        lx = dStr;
        doHensu(dSplit[5],1);
        String ly = dStr;
        String le = "";
        if (str.equals("==") || str.equals("=")) {
            if (x == y) {
                le = lx;
            } else {
                le = ly;
            }
        }
        if (str.equals("!=") || str.equals("<>")) {
            if (x != y) {
                le = lx;
            } else {
                le = ly;
            }
        }
        if (str.equals("<")) {
            if (x < y) {
                le = lx;
            } else {
                le = ly;
            }
        }
        if (str.equals(">")) {
            if (x > y) {
                le = lx;
            } else {
                le = ly;
            }
        }
        if (str.equals("<=") || str.equals("=<")) {
            if (x <= y) {
                le = lx;
            } else {
                le = ly;
            }
        }
        if (str.equals(">=") || str.equals("=>")) {
            if (x >= y) {
                le = lx;
            } else {
                le = ly;
            }
        }

        if (!le.equals("//")) {
            goLabel = le;
            progJoutai = MEMS_GO;
        } else {
            progJoutai = MEMS_READING;
        }
    }

    /**
     * String form of /if, supporting only equality and inequality; a different operator gives the
     * same empty-label outcome as in doIf.
     */
    public void doStrIf() {
        String x,y,str;
        String lx,ly,le;

        // 文字列if文
        le = "";
        doHensu(dSplit[1],1);
        x = dStr;
        str = dSplit[2];
        doHensu(dSplit[3],1);
        y = dStr;
        doHensu(dSplit[4],1);
        lx = dStr;
        doHensu(dSplit[5],1);
        ly = dStr;
        if (str.equals("==") || str.equals("=")) {
            if (x.equals(y)) {
                le = lx;
            } else {
                le = ly;
            }
        }
        if (str.equals("!=") || str.equals("<>")) {
            if (!x.equals(y)) {
                le = lx;
            } else {
                le = ly;
            }
        }
        if (!le.equals("//")) {
            goLabel = le;
            progJoutai = MEMS_GO;
        } else {
            progJoutai = MEMS_READING;
        }
    }

    /**
     * Sets the colour for later drawing and text; java.awt.Color rejects components outside 0-255
     * with IllegalArgumentException.
     */
    public void doColor() {
        int r,g,b;

        // 色
        doHensu(dSplit[1],1);
        r = dInt;
        doHensu(dSplit[2],1);
        g = dInt;
        doHensu(dSplit[3],1);
        b = dInt;
        myGrp.setColor(new Color(r,g,b));
        progJoutai = MEMS_READING;
    }

    /**
     * Drawing commands from here to doFillOval run inside paint and draw into the buffer with the
     * current colour.
     */
    public void doLine() {
        int x1,y1,x2,y2;

        // 線引く
        doHensu(dSplit[1],1);
        x1 = dInt;
        doHensu(dSplit[2],1);
        y1 = dInt;
        doHensu(dSplit[3],1);
        x2 = dInt;
        doHensu(dSplit[4],1);
        y2 = dInt;
        myGrp.drawLine(x1,y1,x2,y2);
        progJoutai = MEMS_READING;
    }

    public void doRect() {
        int x,y,w,h;

        doHensu(dSplit[1],1);
        x = dInt;
        doHensu(dSplit[2],1);
        y = dInt;
        doHensu(dSplit[3],1);
        w = dInt;
        doHensu(dSplit[4],1);
        h = dInt;
        myGrp.drawRect(x,y,w,h);
        progJoutai = MEMS_READING;
    }

    public void doFillRect() {
        int x,y,w,h;

        doHensu(dSplit[1],1);
        x = dInt;
        doHensu(dSplit[2],1);
        y = dInt;
        doHensu(dSplit[3],1);
        w = dInt;
        doHensu(dSplit[4],1);
        h = dInt;
        myGrp.fillRect(x,y,w,h);
        progJoutai = MEMS_READING;
    }

    public void doOval() {
        int x,y,w,h;

        doHensu(dSplit[1],1);
        x = dInt;
        doHensu(dSplit[2],1);
        y = dInt;
        doHensu(dSplit[3],1);
        w = dInt;
        doHensu(dSplit[4],1);
        h = dInt;
        myGrp.drawOval(x,y,w,h);
        progJoutai = MEMS_READING;
    }

    public void doFillOval() {
        int x,y,w,h;

        doHensu(dSplit[1],1);
        x = dInt;
        doHensu(dSplit[2],1);
        y = dInt;
        doHensu(dSplit[3],1);
        w = dInt;
        doHensu(dSplit[4],1);
        h = dInt;
        myGrp.fillOval(x,y,w,h);
        progJoutai = MEMS_READING;
    }

    /**
     * Handles "/font,name,style,size": style 0-3 selects plain, bold, italic or bold-italic, other
     * values give plain; fontSize is kept for doSel's line spacing.
     */
    public void doFont() {
        String s;
        int i,j,k;

        // フォントを設定します
        doHensu(dSplit[1],1);
        s = dStr;
        doHensu(dSplit[2],1);
        k = dInt;
        doHensu(dSplit[3],1);
        j = dInt;
        i = 0;
        switch(k){
        case 0:
            i = Font.PLAIN;
            break;
        case 1:
            i = Font.BOLD;
            break;
        case 2:
            i = Font.ITALIC;
            break;
        case 3:
            i = Font.BOLD | Font.ITALIC;
            break;
        default:
            i = Font.PLAIN;
        }
        myGrp.setFont(new Font(s,i,j));
        fontSize = j;
        progJoutai = MEMS_READING;
    }

    /**
     * Handles "/pic,file,x,y": draws the preloaded image whose name matches exactly, and draws
     * nothing when no name matches.
     */
    public void doPic() {
        int j,x,y;
        String s;

        // 画像を表示します
        doHensu(dSplit[1],1);
        s = dStr;
        doHensu(dSplit[2],1);
        x = dInt;
        doHensu(dSplit[3],1);
        y = dInt;
        for (j = 0; j < picnum; j++) {
            if (s.equals(picName[j])) {
                myGrp.drawImage(myImg[j],x,y,this);
                j = maxPic;  // forループから抜ける
            }
        }
        progJoutai = MEMS_READING;
    }

    /**
     * Handles "/sel,name1,label1,...,//,//,x,y", running in paint. Step 0 reads pairs until a
     * "//","//" pair, or stops after 9 choices with the coordinates following the 9th pair
     * directly, then lists the choices. Step 1 checks on each repaint for a digit key from 1 to
     * selnum and jumps to that choice's label.
     */
    public void doSel() {
        int i,j,k;
        String s;
        boolean flag;

        // 選択肢を表示します
        switch(cnt){
        case 0:
            // 選択肢データの読み込み
            for (i = 0; i < maxSelect; i++) {
                selName[i] = "";
                selLabel[i] = "";
            }
            i = 0;
            k = 0;
            flag = false;
            while (flag == false) {
                // データの読み込み
                doHensu(dSplit[i*2+1],1);
                s = dStr;
                doHensu(dSplit[i*2+2],1);
                // Index of the x field if this pair ends the list: for
                // "/sel,Go,a,Stay,b,//,//,20,300" the loop stops at i=2, so k=7 reads x=20 and
                // y=300.
                k = i*2+3;
                if ( s.equals("//") && (dStr).equals("//") ) {
                    flag = true;  // //が出てきたらループを終了
                } else {
                    selName[i] = s;
                    selLabel[i] = dStr;
                    i++;
                    if (i == maxSelect-1) {
                        flag = true;
                        k = i*2+1;
                    }
                }
            }
            selnum = i;
            // 表示座標の読み込み
            doHensu(dSplit[k],1);
            i = dInt;
            doHensu(dSplit[k+1],1);
            j = dInt;
            // 選択肢の表示だけする
            for (k = 0; k < selnum; k++) {
                // Lines are spaced 6/5 of the font size apart, 19 pixels for size 16 with integer
                // division.
                myGrp.drawString(new StringBuffer().
                    append("").append(k+1).append(":").
                    append(selName[k]).toString(),i,j+k*(fontSize*6/5));
            }
            keynum = KEY_NO;
            showStatus(new StringBuffer().
                append("1から").append(selnum).append("までのキーを押すと再開します。").toString());
            cnt = 1;
            break;
        case 1:
            if (keynum >= 1 && keynum <= selnum) {
                // 数字キーが押されたら
                goLabel = selLabel[keynum-1];
                keynum = KEY_NO;
                progJoutai = MEMS_GO;
            }
            break;
        }
    }

    /**
     * Handles "/click,x,y,w,h,label" without blocking: it jumps only if an unconsumed click lies
     * in the box, otherwise continues, so scripts loop back to poll.
     */
    public void doClick() {
        int x,y,w,h;
        String str;

        // クリックされたかどうかのチェック
        doHensu(dSplit[1],1);
        x = dInt;
        doHensu(dSplit[2],1);
        y = dInt;
        doHensu(dSplit[3],1);
        w = dInt;
        doHensu(dSplit[4],1);
        h = dInt;
        doHensu(dSplit[5],1);
        str = dStr;
        if (checkRect(x,y,w,h)) {
            goLabel = str;
            progJoutai = MEMS_GO;
        } else {
            progJoutai = MEMS_READING;
        }
    }

    /**
     * Handles "/length,#dest,text"; a numeric argument leaves dStr empty and so gives 0.
     */
    public void doLength() {
        int m,l;

        // 文字数を求める
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        l = dStr.length();
        intData[m] = l;
        progJoutai = MEMS_READING;
    }

    /**
     * Handles "/mid,$dest,text,start,len" with a 1-based start, where len 0 means to the end:
     * "HELLO",2,3 takes substring(1,4), giving "ELL". Positions beyond the text throw
     * StringIndexOutOfBoundsException.
     */
    public void doMid() {
        int m,l,x;
        String str,midStr;

        // 文字列切り出し
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        str = dStr;
        doHensu(dSplit[3],1);
        x = dInt;
        doHensu(dSplit[4],1);
        l = dInt;
        if (l == 0) {
            midStr = str.substring(x-1);
        } else {
            midStr = str.substring(x-1,x+l-1);
        }
        strData[m] = midStr;
        progJoutai = MEMS_READING;
    }

    /**
     * Handles "/instr,#dest,text,search", storing a 1-based position or 0 when not found:
     * "HELLO","L" gives indexOf 2, stored as 3.
     */
    public void doInstr() {
        int m;
        String str;

        // 文字列検索
        doHensu(dSplit[1],0);
        m = dInt;
        doHensu(dSplit[2],1);
        str = dStr;
        doHensu(dSplit[3],1);
        intData[m] = str.indexOf(dStr)+1;
        progJoutai = MEMS_READING;
    }
}
