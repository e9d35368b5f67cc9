/*
 * Loads the bridge script once, serves it in a top page (and optionally a child frame) through a
 * MockWebConnection together with a collector of sg_frame_command_result messages, then drives it
 * by posting sg_frame_command messages and reading state back with executeJavaScript. Each test
 * calls open first, which sets page, then alternates send and js; close shuts the WebClient after
 * every test.
 */
package frame.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the script that {@link FrameBridgeScripts#loadBridgeScript} returns in an HtmlUnit page and
 * talks to it with postMessage, as a host page would.
 */
class FrameBridgeScriptsTest {
    /**
     * Every served page embeds this same text in its head, so it is loaded once; the first test
     * shows another unlisted key yields the identical script.
     */
    private static final String BRIDGE = FrameBridgeScripts.loadBridgeScript("not-listed");
    /** Collects every command result that reaches the page. */
    private static final String COLLECT = "<script>window.replies=[];window.addEventListener('message',"
            + "function(e){if(e.data&&e.data.type==='sg_frame_command_result')replies.push(e.data);});</script>";
    /**
     * Three canvases of distinct sizes show which ones a command touched; only the first has an
     * inline style, which restore must bring back while the second stays without one.
     */
    private static final String CANVASES = "<canvas width='300' height='150' style='border:1px solid'></canvas>"
            + "<canvas width='40' height='20'></canvas><canvas width='10' height='10'></canvas>";

    /**
     * JUnit makes a fresh instance per test by default, so each test gets its own client, closed
     * in close.
     */
    private final WebClient client = new WebClient();
    private HtmlPage page;

    @AfterEach
    void close() {
        client.close();
    }

    /** Serves the top page (and child.html when given) with the bridge and loads the top page. */
    private void open(String body, String child) throws Exception {
        MockWebConnection connection = new MockWebConnection();
        // The child page gets the same head, so the bridge also runs inside the frame and can
        // answer for it.
        String head = "<html><head><script>" + BRIDGE + "</script>" + COLLECT + "</head><body>";
        connection.setResponse(new URL("http://localhost/"), head + body + "</body></html>");
        if (child != null) connection.setResponse(new URL("http://localhost/child.html"), head + child + "</body></html>");
        client.setWebConnection(connection);
        page = client.getPage("http://localhost/");
        // Waiting lets the page and any iframe finish loading before commands are posted.
        client.waitForBackgroundJavaScript(200);
    }

    /** Posts a command of this action and payload to the top page and waits for the replies. */
    private void send(String action, String payload) {
        // The id is "c-" plus the action, e.g. "c-ping", which the first test checks; payload goes
        // in as raw JavaScript, so callers pass object literals.
        js("window.postMessage({type:'sg_frame_command',version:1,id:'c-" + action + "',action:'" + action
                + "',payload:" + payload + "},'*')");
        // Only the jobs due now: a repeating resize keeps its later runs for the test to wait for.
        client.waitForBackgroundJavaScriptStartingBefore(100);
    }

    /** Evaluates an expression in the top page and returns it as a string. */
    private String js(String expression) {
        // String(...) makes JavaScript do the conversion, so an array such as the sorted replies
        // in the frame test comes back comma-joined.
        return String.valueOf(page.executeJavaScript("String(" + expression + ")").getJavaScriptResult());
    }

    @Test
    void unlistedKeyGivesBridgeAloneThatAnswersOnceWhenRunTwice() throws Exception {
        // The leading newline and semicolon let the bridge follow another script through
        // ScriptTransform.inject without joining its last expression.
        assertTrue(BRIDGE.startsWith("\n;(function(){"));
        assertEquals(BRIDGE, FrameBridgeScripts.loadBridgeScript("6AC57EC62F4AAFD53F1357D4941EA5C3"));
        // The bridge runs twice here, from head and body; a single reply shows the second run adds
        // no second answer.
        open("<script>" + BRIDGE + "</script>" + CANVASES, null);
        send("ping", "{}");
        assertEquals("1", js("replies.length"));
        assertEquals("c-ping ping true", js("[replies[0].id,replies[0].action,replies[0].ok].join(' ')"));
    }

    @Test
    void listedKeyGivesTheDecodersNull() {
        // The keys differ only in letter case, so the listed lookup is case-sensitive.
        assertNull(FrameBridgeScripts.loadBridgeScript("6ac57ec62f4aafd53f1357d4941ea5c3"));
    }

    @Test
    void pingAndReportCanvasDescribeThePage() throws Exception {
        open(CANVASES, null);
        send("ping", "{}");
        send("report_canvas", "{selector:'canvas[height=\"20\"]'}");
        String first = "d.href+' '+(d.innerWidth>0)+' '+(d.innerHeight>0)+' '+d.frameCount+' '+d.canvasCount"
                + "+' '+d.first.widthAttr+'x'+d.first.heightAttr";
        // No iframe gives frameCount 0; without a selector all three canvases count and first is
        // the 300x150 one.
        assertEquals("http://localhost/ true true 0 3 300x150", js("(function(d){return " + first + "})(replies[0].data)"));
        // The selector matches only the 40x20 canvas, so the count drops to 1.
        assertEquals("report_canvas 1 40x20", js("(function(d){return replies[1].action+' '+d.canvasCount+' '"
                + "+d.first.widthAttr+'x'+d.first.heightAttr})(replies[1].data)"));
    }

    @Test
    void resizeCanvasSetsSizesUpToTheLimit() throws Exception {
        open(CANVASES, null);
        send("resize_canvas", "{width:200,height:100,maxCanvasCount:2}");
        // maxCanvasCount 2 stops after two canvases, and cssOnly defaults to true, so only style
        // sizes change while the third stays untouched.
        assertEquals("2 200 100 true", js("[replies[0].data.changed,replies[0].data.width,replies[0].data.height,"
                + "replies[0].data.cssOnly].join(' ')"));
        String sizes = "Array.prototype.map.call(document.querySelectorAll('canvas'),function(c){"
                + "return c.style.width+'/'+c.style.height+'/'+c.width+'x'+c.height}).join(' ')";
        assertEquals("200px/100px/300x150 200px/100px/40x20 //10x10", js(sizes));
        // With dpr 2 and cssOnly false the buffer becomes 50*2 by 30*2 = 100x60, and with no limit
        // all three canvases change.
        send("resize_canvas", "{width:50,height:30,dpr:2,cssOnly:false}");
        assertEquals("50px/30px/100x60 50px/30px/100x60 50px/30px/100x60", js(sizes));
    }

    @Test
    void resizeCanvasInAFrameWithChildrenIsDoneByTheLeafFrame() throws Exception {
        open("<iframe src='child.html'></iframe>", "<canvas width='8' height='8'></canvas>");
        // The top page has no canvas but one iframe, so it replies skipped while the child resizes
        // its own canvas.
        send("resize_canvas", "{width:70,height:60}");
        // The two replies may come in either order.
        assertEquals("2", js("replies.length"));
        assertEquals("1 http://localhost/child.html,not-leaf-frame 1", js("replies.map(function(r){return r.data.skipped"
                + "?r.data.reason+' '+r.data.frameCount:r.data.changed+' '+r.data.href}).sort()"));
        assertEquals("70px", js("window.frames[0].document.querySelector('canvas').style.width"));
    }

    @Test
    void resizeCanvasWithoutCanvasReportsIt() throws Exception {
        open("<p>no canvas</p>", null);
        send("resize_canvas", "{}");
        assertEquals("true canvas-not-found", js("replies[0].data.skipped+' '+replies[0].data.reason"));
    }

    @Test
    void resizeCanvasRepeatsUntilCountIsUsedOrANewerSessionStarts() throws Exception {
        open(CANVASES, null);
        // Each run of the resize dispatches one resize event; counting them does not depend on timing.
        js("window.runs=0,window.addEventListener('resize',function(){runs++})");
        send("resize_canvas", "{width:90,height:90,repeatCount:3,repeatIntervalMs:30}");
        // Three runs at 30 ms intervals all start within 300 ms.
        client.waitForBackgroundJavaScriptStartingBefore(300);
        assertEquals("3", js("runs"));
        send("resize_canvas", "{width:90,height:90,repeatCount:50,repeatIntervalMs:100}");
        // The single 20x20 resize starts a newer session; the final 20px width shows the 50-run
        // session did not overwrite it with 90.
        send("resize_canvas", "{width:20,height:20}");
        client.waitForBackgroundJavaScriptStartingBefore(300);
        assertEquals("20px", js("document.querySelector('canvas').style.width"));
    }

    @Test
    void restoreCanvasBringsBackOriginalsAndStopsRepeating() throws Exception {
        open(CANVASES, null);
        // cssOnly false changes the width and height attributes too, so restore has both to undo.
        send("resize_canvas", "{width:90,height:90,dpr:1,cssOnly:false,repeatCount:50,repeatIntervalMs:100}");
        send("restore_canvas", "{}");
        client.waitForBackgroundJavaScriptStartingBefore(300);
        // The resize answered first, so restore's reply is the second; restored 3 counts all
        // canvases, and after the wait no repeat has resized them again.
        assertEquals("restore_canvas 3", js("replies[1].action+' '+replies[1].data.restored"));
        assertEquals("border:1px solid 300x150 null 40x20", js("(function(a,b){return a.getAttribute('style')+' '+a.width+'x'"
                + "+a.height+' '+b.getAttribute('style')+' '+b.width+'x'+b.height})"
                + ".apply(null,document.querySelectorAll('canvas'))"));
    }

    @Test
    void unknownActionFailsAndOtherMessagesGetNoReply() throws Exception {
        open(CANVASES, null);
        send("zoom", "{}");
        assertEquals("zoom false unknown-action", js("[replies[0].action,replies[0].ok,replies[0].data.error].join(' ')"));
        // A wrong type or a version other than 1 gets no reply, so the count stays at the zoom
        // failure alone.
        js("window.postMessage({type:'other',version:1,id:'x',action:'ping'},'*')");
        js("window.postMessage({type:'sg_frame_command',version:2,id:'y',action:'ping'},'*')");
        client.waitForBackgroundJavaScript(200);
        assertEquals("1", js("replies.length"));
    }
}
