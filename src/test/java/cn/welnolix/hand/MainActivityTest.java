/*
 * Drives MainActivity under Robolectric and talks to its local HTTP command service the way the
 * page does: it posts {cmd, data} JSON and checks code and msg in gzip-compressed replies. Each
 * test starts from a deleted database and builds the activity, and the @After step closes the
 * serial link before destroying the activity. The commands covered are SQLite, files, CSV export,
 * system calls, vibration and the serial link. serialRoundTrip is one command sequence that the
 * TCP, pseudo-terminal and CH340 transports must all answer identically.
 */
package cn.welnolix.hand;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import cn.welnolix.hand.utils.Serial;
import cn.welnolix.hand.utils.X5WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Deleting this file before every test makes each start a first start, which must recreate it.
     */
    private static final File DB = new File("/data/data/cn.welnolix.hand/data.db");
    /**
     * Null when no activity is running, so destroy skips cleanup.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void firstStart() {
        DB.getParentFile().mkdirs();
        DB.delete();
    }

    @After
    public void destroy() {
        if (controller == null) return;
        Serial.close();
        controller.destroy();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static HttpURLConnection connect(String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:15923/request").openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Origin", "null");
        return connection;
    }

    private static JSONObject post(String body) throws Exception {
        HttpURLConnection connection = connect("POST");
        connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // The reply must be gzip-compressed, since it is always read through GZIPInputStream.
        try (InputStream is = new GZIPInputStream(connection.getInputStream())) {
            return JSON.parseObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject request(String cmd, Object data) throws Exception {
        JSONObject body = new JSONObject();
        body.put("cmd", cmd);
        body.put("data", data);
        return post(body.toJSONString());
    }

    private static Object ok(String cmd, Object data) throws Exception {
        JSONObject answer = request(cmd, data);
        // The whole answer serves as the failure text, so a refused call shows its msg.
        assertEquals(answer.toJSONString(), 200, answer.getIntValue("code"));
        return answer.get("msg");
    }

    private static void refused(String msg, String cmd, Object data) throws Exception {
        JSONObject answer = request(cmd, data);
        // 101 marks every refused command, and msg carries the reason.
        assertEquals(101, answer.getIntValue("code"));
        assertEquals(msg, answer.getString("msg"));
    }

    private static void protocol(String config) throws Exception {
        // The config is placed inside single quotes, so it must contain no quote;
        // protocol("{\"xy\":\"udp\"}") runs UPDATE settings SET config='{"xy":"udp"}' WHERE
        // name='protocol'.
        ok("sqlite_exec", "UPDATE settings SET config='" + config + "' WHERE name='protocol'");
    }

    private static JSONObject send(String hex, int timeout, String end) {
        JSONObject data = new JSONObject();
        data.put("hex", hex);
        data.put("timeout", timeout);
        data.put("end", end);
        return data;
    }

    //对端：收到什么就回什么
    private static void echo(InputStream is, OutputStream os) {
        // Runs until the peer's stream ends or fails, so it needs no shutdown.
        new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                int len;
                while ((len = is.read(buffer)) > 0) os.write(buffer, 0, len);
            } catch (Exception ignored) {
            }
        }).start();
    }

    //open, status, send 等到 end, 取出缓存, close
    private static void serialRoundTrip() throws Exception {
        ok("serial_open", null);
        // A second open while connected is refused rather than reopened.
        refused("已打开，请先关闭", "serial_open", null);
        assertEquals(true, ok("serial_status", null));
        // With no end, the 300 ms timeout bounds the wait; the echoed byte comes back as
        // upper-case spaced hex.
        assertEquals("05 ", ok("serial_send", send("05", 300, null)));
        // Input hex may be lower case while replies are upper case; end "03 0A" matches the echo's
        // last two bytes within the 3000 ms limit.
        assertEquals("01 03 0A ", ok("serial_send", send("01 03 0a", 3000, "03 0A")));
        // Timeout 0 with an empty end must return exactly the two earlier echoes in order and none
        // of this call's own bytes, so earlier replies stay collected until read this way.
        assertEquals("05 01 03 0A ", ok("serial_send", send("6A 77 6A 6A 67 73", 0, "")));
        ok("serial_close", null);
        assertEquals(false, ok("serial_status", null));
    }

    @Test
    public void startCopiesDatabaseServesItAndStopsOnDestroy() throws Exception {
        start();
        // A fresh start must create the database, since firstStart deleted it.
        assertTrue(DB.exists());
        JSONArray rows = (JSONArray) ok("sqlite_query", "SELECT * FROM settings");
        // The first settings row is the default link, xy ch340 at 9600 baud, which
        // serialCh340LoopsBack relies on.
        assertEquals("{\"xy\":\"ch340\",\"btl\":9600}", rows.getJSONObject(0).getString("config"));

        controller.destroy();
        // Cleared so that @After does not destroy the activity a second time.
        controller = null;
        try {
            // A refused connection shows that destroy stops the HTTP service.
            post("{\"cmd\":\"get_ip\"}");
            fail("service still answers");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void backKeyReloadsIndex() {
        MainActivity activity = start();
        activity.onBackPressed();
        X5WebView webview = activity.findViewById(R.id.webview);
        // Back reloads index.html with a numeric query appended.
        assertTrue(webview.getUrl(), webview.getUrl().matches("file:///android_asset/html/index\\.html\\?\\d+"));
    }

    @Test
    public void failedDatabaseOpenMessagesPage() {
        // A directory at the database path makes opening the database fail.
        assertTrue(DB.mkdir());
        MainActivity activity = start();
        // Lets work posted to the main looper run before the page is checked.
        shadowOf(getMainLooper()).idle();
        X5WebView webview = activity.findViewById(R.id.webview);
        // Calling onPageFinished directly marks the view loaded and flushes the messages queued
        // before it.
        webview.getWebViewClient().onPageFinished(webview, webview.getUrl());
        assertEquals("onCmd({\"cmd\":\"message.error\",\"data\":\"打开数据库失败\"})",
                shadowOf((android.webkit.WebView) webview.getView()).getLastEvaluatedJavascript());
    }

    @Test
    public void serviceAnswersPreflightUnknownAndMalformed() throws Exception {
        start();
        HttpURLConnection connection = connect("OPTIONS");
        // The OPTIONS preflight must answer 200 with CORS headers that allow origin null.
        assertEquals(200, connection.getResponseCode());
        assertEquals("null", connection.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("*", connection.getHeaderField("Access-Control-Allow-Headers"));
        assertEquals("*", connection.getHeaderField("Access-Control-Allow-Methods"));

        refused("未知操作", "nothing", null);
        // Truncated JSON still gets a JSON answer with code 101.
        assertEquals(101, post("{\"cmd\":").getIntValue("code"));

        //别的网页、别的机器不能调用
        HttpURLConnection site = connect("POST");
        site.setRequestProperty("Origin", "https://example.com");
        site.setDoOutput(true);
        site.getOutputStream().write("{\"cmd\":\"get_ip\"}".getBytes(StandardCharsets.UTF_8));
        // A foreign Origin is rejected with HTTP 403.
        assertEquals(403, site.getResponseCode());
        try {
            // Connecting to port 15923 on the device's own network address must be refused, so the
            // service answers on loopback only.
            new Socket((String) ok("get_ip", null), 15923).close();
            fail("service answers the network");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void sqlite() throws Exception {
        start();
        ok("sqlite_exec", "INSERT INTO names VALUES (7, '一号')");
        // Query results come back as arrays of objects with every value as a string, here id "7".
        assertEquals(JSON.parse("[{\"id\":\"7\",\"name\":\"一号\"}]"), ok("sqlite_query", "SELECT * FROM names"));
        assertEquals("一号", ((JSONObject) ok("sqlite_queryRow", "SELECT name FROM names")).getString("name"));
        // A queryRow with no matching row is refused.
        refused("没有行数据", "sqlite_queryRow", "SELECT * FROM names WHERE id = 8");
        // queryValue returns the first column of the first row.
        assertEquals("7", ok("sqlite_queryValue", "SELECT id, name FROM names"));
    }

    @Test
    public void files() throws Exception {
        start();
        JSONObject data = new JSONObject();
        // Paths are relative, and a missing parent folder such as new is created on write.
        data.put("path", "new/a.txt");
        data.put("content", "温度 20");
        ok("file_write", data);
        assertEquals("温度 20", ok("file_read", "new/a.txt"));
        // length counts UTF-8 bytes: 温度 is two three-byte characters, plus a space and two digits,
        // 9 in all.
        assertEquals(9, ((JSONObject) ok("file_info", "new/a.txt")).getIntValue("length"));
        refused("文件不存在", "file_read", "none.txt");
        refused("文件不存在", "file_info", "none.txt");
    }

    @Test
    public void excelExportsRangeToCsv() throws Exception {
        start();
        JSONObject range = new JSONObject();
        range.put("time1", 100);
        range.put("time2", 200);
        // With no rows yet, the export is refused.
        refused("没有点位数据", "excel_0x01", range);

        ok("sqlite_exec", "INSERT INTO names VALUES (1, 'A'), (2, 'B')");
        // The rows at 50 and 300 fall outside 100..200 and must be left out.
        ok("sqlite_exec", "INSERT INTO temps VALUES (50, 1, 1.5), (50, 2, 2.5), (100, 1, 20.5), (100, 2, 21.5), (200, 1, 22.5), (200, 2, 23.5), (300, 1, 9.5), (300, 2, 9.5)");
        String path = (String) ok("excel_0x01", range);
        assertTrue(path.endsWith("/output/data.csv"));
        // Both bounds are inclusive, each name becomes a column, and the file has no trailing
        // newline.
        assertEquals("时间,A,B\n100,20.5,21.5\n200,22.5,23.5", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    @Test
    public void systemCommands() throws Exception {
        start();
        assertTrue(((String) ok("get_ip", null)).matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(ok("get_serial", null) instanceof JSONArray);

        long time = 1900000000000L;
        // set_time answers true, and the shadow clock must then report exactly this millisecond
        // value.
        assertEquals(true, ok("set_time", time));
        assertEquals(time, ShadowSystem.currentTimeMillis());
    }

    @Test
    public void beepVibrates50ms() throws Exception {
        MainActivity activity = start();
        ok("beep", null);
        // The beep command must drive the vibrator for 50 ms.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void serialTcpAndErrors() throws Exception {
        start();
        // Sending before any open is refused.
        refused("通信未打开", "serial_send", send("01", 100, ""));
        protocol("{\"xy\":\"udp\"}");
        // An xy value with no matching transport makes serial_open refuse.
        refused("未知协议", "serial_open", null);
        // Port 0 picks a free port, bound on loopback with a backlog of one; try-with-resources
        // closes it after the round trip.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            protocol("{\"xy\":\"tcp\",\"ip\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}");
            // accept blocks, so it runs on its own thread while the test thread opens the link.
            new Thread(() -> {
                try {
                    Socket peer = server.accept();
                    echo(peer.getInputStream(), peer.getOutputStream());
                } catch (Exception ignored) {
                }
            }).start();
            serialRoundTrip();
        }
    }

    @Test
    public void serialRtuOverPseudoTerminal() throws Exception {
        start();
        // socat links two raw pseudo terminals, A for the app and B for the echoing peer; socat
        // must be installed on the host.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/tmp/hand-ttyA", "pty,raw,echo=0,link=/tmp/hand-ttyB").start();
        try {
            File peer = new File("/tmp/hand-ttyB");
            // Waits up to 100 × 50 ms, 5 s in all, for socat to create the link.
            for (int i = 0; i < 100 && !peer.exists(); i++) Thread.sleep(50);
            echo(new FileInputStream(peer), new FileOutputStream(peer));
            protocol("{\"xy\":\"rtu\",\"path\":\"/tmp/hand-ttyA\",\"btl\":9600}");
            serialRoundTrip();
        } finally {
            // Stops socat even when the round trip fails.
            socat.destroy();
        }
    }

    @Test
    public void serialCh340LoopsBack() throws Exception {
        start();
        // The fresh database selects CH340, and the CH34xUARTDriver here returns written bytes on
        // read, so no peer is needed.
        serialRoundTrip();
    }
}
