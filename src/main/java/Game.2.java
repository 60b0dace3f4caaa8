/*
 * Builds the game's canvas and sets it up before the first frame: it fills every per-instance
 * field, loads the fixed text tables, switches to full screen, publishes itself and its display
 * metrics through static fields, and then calls setState. The static fields hold one value for the
 * whole program, so each new Game replaces the values an earlier one stored. The constructor runs
 * its steps in a fixed order: full-screen mode comes before the size is read, and instance, the
 * screen size and the font metrics are all set before setState runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主Canvas，实现 Runnable，持有字体、屏幕尺寸等静态引用。
 * 采用单例模式（instance）。
 */
public final class Game extends Canvas implements Runnable {

    /**
     * Null until a Game is constructed; the constructor copies its argument here.
     */
    public static MIDlet midlet = null;
    /**
     * Set by the constructor before setState is called, so code reached from that call can already
     * reach this canvas through Game.instance.
     */
    public static Game instance = null;
    /**
     * Read once in the constructor and cast from int to short, so it keeps that first value even
     * if the canvas is later resized.
     */
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    /**
     * The constructor replaces this with one fixed system font, and charWidth and lineHeight are
     * measured from it.
     */
    public static Font font = null;
    /**
     * Kept as a byte, so a glyph wider than 127 pixels would wrap to a negative value.
     */
    public static byte charWidth = 0;
    public static byte lineHeight = 0;
    /**
     * Stays null through construction; the constructor never assigns it.
     */
    public static Hero[] players = null;
    public byte phase;
    public int cursorX;
    public int cursorY;
    /**
     * Starts at a fixed 240 whatever the measured screen width is.
     */
    private int panelWidth;
    private int timer;
    private int elapsed;
    private int stepCount;
    int[] values;
    private short scrollX;
    private short scrollY;
    private short scrollStep;
    private boolean busy;
    private boolean ready;
    private byte step;
    private Image barImage;
    private Image copyrightImage;
    private Image backImage;
    private int introTicks;
    private short animFrame;
    private short animTick;
    byte mode;
    public boolean running;
    private String[] aboutTexts;
    private String[] descList;
    private int aboutLine;
    private int visibleLines;
    private String[] storyTexts;
    private String[] goalTexts;
    private String[] controlHelpTexts;
    private int helpLineCount;
    private Widget widget;
    private String[] uploadPromptTexts;
    private String[] uploadDoneTexts;
    private String[] passwordLines;
    private String[] creditNames;
    private String[] endingTexts;
    /**
     * The credit fields start as counters at 0, with creditLength at 300 and creditStep at 30, so
     * 300 / 30 = 10 steps of that size fit in the length.
     */
    private int creditScroll;
    private int creditTick;
    private int creditLength;
    private int creditStep;
    private int creditOffset;
    private Image creditImage;
    private int summaryScroll;
    /**
     * Allocated with one slot in the constructor, so it is non-null from the start.
     */
    private long[] timeStamps;
    private String[] summaryTexts;
    private String[] wrappedLines;
    /**
     * Starts false; the constructor sets nothing that changes it.
     */
    private boolean summaryDone;
    private String prologueText;
    /**
     * Allocated empty in the constructor, so it is non-null from construction on.
     */
    private StringBuffer textBuffer;
    /**
     * Both cell dimensions start at 22, so a keyboard cell starts out square.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Row and column start at 0, the first cell of the character grid.
     */
    private int keyRow;
    private int keyColumn;
    /**
     * Holds 40 single-character cells: the ten digits, the letters A to T, two non-ASCII cells,
     * the letters U to Z, and two more non-ASCII cells, so each two-cell label sits inside the
     * letter sequence.
     */
    private String[] charTable;

    /**
     * Takes the MIDlet that owns this canvas and stores it in the static midlet field.
     */
    public Game(MIDlet midlet) {
        short[] keyBindingsAttack = {(short) 200, (short) 6, (short) 4, (short) 200, (short) 19, (short) 2, (short) 201, (short) 23, (short) 3, (short) 201, (short) 9, (short) 17, (short) 202, (short) 0, (short) 25, (short) 202, (short) 20, (short) 25};
        short[] keyBindingsMove = {(short) 100, (short) 12, (short) 3, (short) 100, (short) 19, (short) 8, (short) 101, (short) 9, (short) 10, (short) 101, (short) 5, (short) 29, (short) 102, (short) 9, (short) 23, (short) 102, (short) 13, (short) 26};
        short[] keyBindingsSpecial = {(short) 0, (short) 13, (short) 6, (short) 1, (short) 13, (short) 6, (short) 2, (short) 13, (short) 6};
        phase = 0;
        cursorX = 0;
        cursorY = 0;
        panelWidth = 240;
        timer = 0;
        elapsed = 0;
        stepCount = 0;
        values = null;
        scrollX = 0;
        scrollY = 0;
        scrollStep = 0;
        busy = false;
        ready = false;
        step = 0;
        barImage = null;
        copyrightImage = null;
        backImage = null;
        introTicks = 0;
        animFrame = 0;
        animTick = 0;
        mode = 0;
        // The only boolean the constructor starts as true; busy, ready and summaryDone all start
        // false.
        running = true;
        // Seventeen entries, with empty strings as blank lines; aboutLine starts at 0, the first
        // entry.
        aboutTexts = new String[]{"\u6606\u4ed1\u5947\u4fa0\u4f20\u4e8c", "1.0.0",
                "\u6837\u4f8b\u6e38\u620f\u7248\u6743\u6240\u6709\uff0c",
                "\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\u3002",
                "\u6837\u4f8b\u6e38\u620f\u662f\u6837\u4f8b\u516c\u53f8\u65d7",
                "\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c\u3002", "", "\u6837\u4f8b\u516c\u53f8",
                "(Nasdaq: EXMP)", "\u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b",
                "\u95e8\u6237\u548c\u4e2d\u56fd\u9886\u5148\u76842.5",
                "G\u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546", "www.games.example",
                "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-0000000", "service@games.example", ""};
        descList = null;
        aboutLine = 0;
        // Starts at 9, fewer than the 17 entries of aboutTexts.
        visibleLines = 9;
        // storyTexts and goalTexts each hold four pre-split lines instead of one long string.
        storyTexts = new String[]{"\u8bb2\u8ff0\u4e86\u7ea0\u7ed3\u5728\u6606\u4ed1\u4ed9",
                "\u5883\u4e0e\u5996\u754c\u4e4b\u95f4\uff0c\u8d2f\u7a7f",
                "\u51e1\u4eba\u4e0e\u5996\u602a\u4e24\u4ee3\u6069\u6028", "\u60c5\u4ec7\u7684\u6545\u4e8b\u3002"};
        goalTexts = new String[]{"\u63a7\u5236\u4e3b\u89d2\u5e26\u9886\u961f\u53cb\u6218",
                "\u5996\u9b54\uff0c\u95ef\u8ff7\u5bab\uff0c\u62ef\u6551",
                "\u6606\u4ed1\uff0c\u63a2\u6c42\u4e3b\u89d2\u8eab\u4e16", "\u4e4b\u8c1c\u3002"};
        // Twenty-nine pre-split entries, with one empty string between the two groups of lines and
        // one at the end.
        controlHelpTexts = new String[]{"\u7cfb\u7edf\u754c\u9762", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a",
                "\u5411\u4e0a\u9009\u62e9", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a",
                "\u5411\u4e0b\u9009\u62e9", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a",
                "\u5411\u5de6\u9009\u62e9", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a",
                "\u5411\u53f3\u9009\u62e9", "\u5de6\u8f6f\u952e/\u4e94\u5411\u64cd\u7eb5\u6746\u952e\u7684",
                "\u786e\u8ba4\u952e/\u6570\u5b57\u952e5\uff1a\u786e\u5b9a", "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de", "",
                "\u6e38\u620f\u754c\u9762", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a",
                "\u5411\u4e0a\u79fb\u52a8", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a",
                "\u5411\u4e0b\u79fb\u52a8", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a",
                "\u5411\u5de6\u79fb\u52a8", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a",
                "\u5411\u53f3\u79fb\u52a8", "\u4e94\u5411\u64cd\u7eb5\u6746\u952e\u7684\u786e\u8ba4\u952e",
                "/\u6570\u5b57\u952e5 \uff1a", "\u89e6\u53d1\u673a\u5173\u6216\u5f00\u542f\u5bf9\u8bdd",
                "#\u952e\uff1a\u5f00\u542f/\u5173\u95ed\u5730\u56fe",
                "\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u4e3b\u83dc\u5355",
                "\u53f3\u8f6f\u952e\uff1a\u8c03\u51fa\u89d2\u8272\u83dc\u5355", ""};
        // Starts at 8, well below the 29 entries in controlHelpTexts, so it is not the table's
        // length.
        helpLineCount = 8;
        widget = null;
        // Both upload tables are fixed arrays of pre-split lines; passwordLines starts null
        // instead.
        uploadPromptTexts = new String[]{"", "\u4e0a\u4f20\u901a\u5173\u8bb0\u5f55\u5c31\u80fd\u5728",
                "\u300a\u6606\u4ed1\u5947\u4fa0\u4f20-\u4e0b\u7bc7\u300b",
                "\u4f7f\u7528\u8be5\u8bb0\u5f55\u7ee7\u7eed\u6e38\u620f", "", "\u662f\u5426\u4e0a\u4f20\uff1f"};
        uploadDoneTexts = new String[]{"\u8bb0\u5f55\u4e0a\u4f20\u6210\u529f\uff0c\u8bf7\u7262\u8bb0",
                "\u4ee5\u4e0b\u7684\u5bc6\u7801\uff0c\u7528\u4e8e\u5728",
                "\u300a\u6606\u4ed1\u5947\u4fa0\u4f20-\u4e0b\u7bc7\u300b", "\u4e0b\u8f7d\u60a8\u7684\u8bb0\u5f55\u3002"};
        passwordLines = null;
        // Contains runs of empty strings that act as blank lines between groups of names.
        creditNames = new String[]{"\u6e38\u620f\u8bbe\u8ba1", "\u6210\u5458A", "", "\u7a0b\u5e8f\u8bbe\u8ba1",
                "\u6210\u5458B", "\u6210\u5458C", "\u6210\u5458D", "\u6210\u5458E", "", "\u7f8e\u672f\u8bbe\u8ba1",
                "\u6210\u5458F", "\u6210\u5458G", "\u6210\u5458H", "", "\u6e38\u620f\u6d4b\u8bd5",
                "\u6210\u5458I", "\u6210\u5458J", "", "\u5de5\u5177", "Cartoonedit", "new2DmapEdit", "",
                "\u611f\u8c22", "\u6210\u5458K", "\u6210\u5458L", "\u6210\u5458M", "\u6210\u5458N",
                "\u5bf9\u9879\u76ee\u7684\u5927\u529b\u5e2e\u52a9", "",
                "\u5f00\u53d1\u5de5\u4f5c\u5ba4\u603b\u7ecf\u7406", "\u6210\u5458O", "", "\u76d1\u5236", "\u6210\u5458P", "", "", "", "",
                "", "\u5236\u4f5c\u4eba", "\u6210\u5458H"};
        endingTexts = new String[]{"\u300a\u6606\u4ed1\u5947\u4fa0\u4f20\u2014\u2014\u4e0a\u7bc7\u300b",
                "\u5230\u6b64\u7ed3\u675f\uff0c", "\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002", "\u8bf7\u4f7f\u7528",
                "\u300a\u6606\u4ed1\u5947\u4fa0\u4f20\u2014\u2014\u4e0b\u7bc7\u300b",
                "\u7ee7\u7eed\u8fdb\u884c\u6545\u4e8b\u3002"};
        creditScroll = 0;
        creditTick = 0;
        creditLength = 300;
        creditStep = 30;
        creditOffset = 0;
        creditImage = null;
        summaryScroll = 0;
        // summaryScroll starts at 0; summaryTexts below holds pre-split lines, unlike
        // prologueText.
        timeStamps = new long[1];
        summaryTexts = new String[]{"\u524d\u60c5\u63d0\u8981", "\u7687\u752b\u9e9f\u53d7\u638c\u95e8\u6240\u6258\uff0c",
                "\u4e0e\u7f8e\u5973\u6e29\u96c5\u67f3\u83f2\u70df\uff0c",
                "\u524d\u5f80\u5996\u754c\u7684\u6700\u6df1\u5904\uff0c", "\u5bfb\u627e\u5996\u738b\u88ad\u65e5\uff0c",
                "\u5bfb\u8bbf\u6606\u4ed1\u4eba\u95f4\u7b49\u5730\uff0c",
                "\u51fa\u73b0\u5996\u6c14\u7684\u6700\u7ec8\u7f18\u7531\u3002",
                "\u800c\u6b64\u4e8b\u4ef6\u7684\u80cc\u540e\u2026\u2026",
                "\u795e\u79d8\u4eba\u7269\u661f\u797a\u7684\u8eab\u4efd\uff1b",
                "\u5996\u738b\u90aa\u6076\u76ee\u7684\uff1b",
                "\u8fd8\u6709\u4e8b\u4ef6\u6700\u7ec8\u7684\u5143\u51f6\uff1b",
                "\u5373\u5c06\u4e3a\u60a8\u5c55\u5f00\u2026\u2026"};
        wrappedLines = null;
        summaryDone = false;
        // Stored as one unbroken string with no line breaks; wrappedLines above starts null, not
        // as an empty array.
        prologueText = "\u8fd1\u65e5\uff0c\u6606\u4ed1\u5927\u96fe\u5f25\u6f2b\uff0c\u6c14\u8c61\u5f02\u5e38\uff0c\u9884\u793a\u6606\u4ed1\u5c06\u6709\u5927\u7684\u52ab\u96be\u3002\u7f16\u5916\u5f1f\u5b50\u7687\u752b\u9e9f\uff0c\u81ea\u5e7c\u5728\u6606\u4ed1\u7531\u517b\u7236\u65b9\u826e\u629a\u517b\u957f\u5927\uff0c\u6574\u65e5\u6e38\u624b\u597d\u95f2\u3002\u4e00\u65e5\u5728\u5c71\u4e0b\u8bc6\u5f97\u5c06\u519b\u5973\u513f\u6e29\u96c5\uff0c\u5f97\u77e5\u5979\u6b32\u524d\u5f80\u6606\u4ed1\u62dc\u89c1\u5e08\u7236\u5e38\u9707\u957f\u8001\uff0c\u4fbf\u4e00\u540c\u524d\u5f80\u3002\u4e8c\u4eba\u89c1\u5230\u638c\u95e8\u6e05\u9633\uff0c\u5f97\u77e5\u6e05\u9633\u5df2\u6d3e\u5e38\u9707\u5e26\u9886\u5f1f\u5b50\u4e0b\u5c71\u63a2\u660e\u5404\u79cd\u5f02\u8c61\u7f18\u7531\uff0c\u7687\u752b\u9e9f\u3001\u6e29\u96c5\u4e8c\u4eba\u968f\u5373\u8ffd\u8d76\u5e38\u9707\uff0c\u9014\u4e2d\u9047\u5230\u6e29\u67d4\u7684\u67f3\u83f2\u70df\uff0c\u4e09\u4eba\u76f8\u4f34\u6765\u5230\u77ff\u6d1e\u4e2d\uff0c\u53d1\u73b0\u5e38\u9707\u53ca\u5f1f\u5b50\u4e2d\u4e86\u4e13\u95e8\u9488\u5bf9\u6606\u4ed1\u5f1f\u5b50\u7684\u7634\u6c14\uff0c\u5e38\u9707\u4e34\u7ec8\u524d\u8bf4\u51fa\u4e86\u8fd9\u662f\u4e0e\u6606\u4ed1\u6709\u6781\u6df1\u51a4\u4ec7\u7684\u5b64\u72ec\u957f\u8001\uff0c\u52fe\u7ed3\u5996\u738b\u88ad\u65e5\u8bbe\u4e0b\u7684\u9634\u8c0b\u3002\u7687\u752b\u9e9f\u8fd4\u56de\u6606\u4ed1\uff0c\u628a\u4ece\u5996\u754c\u670b\u53cb\u661f\u797a\u90a3\u91cc\u5f97\u77e5\u7684\u5168\u90e8\u544a\u77e5\u638c\u95e8\u6e05\u9633\uff0c\u6e05\u9633\u5f97\u77e5\u5996\u738b\u88ad\u65e5\u6b63\u5728\u6253\u901a\u9b54\u754c\u58c1\u8981\u6bc1\u706d\u6606\u4ed1\u7684\u6d88\u606f\uff0c\u65e0\u5948\u53ea\u80fd\u6d3e\u51fa\u8fd9\u4e2a\u4e0d\u52a1\u6b63\u4e1a\u7684\u975e\u6606\u4ed1\u5f1f\u5b50\u53bb\u963b\u6b62\u5b64\u72ec\u548c\u88ad\u65e5\u7684\u9634\u8c0b\u3002\u7687\u752b\u9e9f\u3001\u6e29\u96c5\u3001\u67f3\u83f2\u70df\u4e09\u4eba\u518d\u6b21\u6765\u5230\u4e86\u77ff\u6d1e\u4e2d\uff0c\u9762\u5bf9\u5371\u9669\u7687\u752b\u9e9f\u7a81\u7136\u4e0d\u7531\u63a7\u5236\u7684\u53d8\u6362\u6210\u4e86\u72fc\u8eab\u2026\u2026";
        textBuffer = new StringBuffer();
        cellWidth = 22;
        cellHeight = 22;
        keyRow = 0;
        keyColumn = 0;
        // 输入键盘的字符表（含删除、发送）
        charTable = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H",
                "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "\u5220", "\u9664", "U", "V", "W", "X", "Y",
                "Z", "\u53d1", "\u9001"};
        // Runs before getWidth and getHeight so that the size stored in screenWidth and
        // screenHeight is taken after the switch to full screen, not in normal mode.
        setFullScreenMode(true);
        // Assigned before any other step that can run outside this object, so that setState at the
        // end already finds the canvas published here.
        instance = this;
        Game.midlet = midlet;
        // The two getters return ints, and the short casts keep only the low 16 bits.
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        int flag = 1;
        // In MIDP terms these arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_LARGE, and
        // Font.getFont returns a shared instance for that combination.
        font = Font.getFont(0, 0, 8);
        // Measures one CJK ideograph, so charWidth is the advance of a full-width character and
        // not of a narrow Latin one.
        charWidth = (byte) font.charWidth('\u56fd');
        // Font.getHeight in MIDP includes the spacing between lines, so it is the distance from
        // one text line to the next.
        lineHeight = (byte) font.getHeight();
        byte b = 51;
        // The last step of construction, run only after every field, the static references and the
        // font metrics have been set, and called with the value 51.
        setState(b);
    }

}
