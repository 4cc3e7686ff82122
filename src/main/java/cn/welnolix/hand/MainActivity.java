/*
 * Hosts the app's web page and the local services the page calls. onCreate starts an HttpService
 * on loopback, asks for storage permission, copies the bundled SQLite file out of the assets when
 * it is missing, loads the asset page and opens that file through Sqlite. The static mainActivity
 * reference is how Message, Serial and the serial drivers reach the UI thread and the WebView.
 * onDestroy closes the database and stops the server.
 */
package cn.welnolix.hand;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.welnolix.hand.bean.CmdResponse;
import cn.welnolix.hand.utils.HttpService;
import cn.welnolix.hand.utils.Sqlite;
import cn.welnolix.hand.utils.X5WebView;

import com.alibaba.fastjson.JSON;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.WebChromeClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {

    /**
     * Entry page inside the APK assets; onCreate loads it as is, while back press and initTbs
     * append a millisecond timestamp.
     */
    private final String url = "file:///android_asset/html/index.html";
    private X5WebView webview;
    HttpService httpService;
    /**
     * Set in onCreate and read by Message, Serial and XYCh340, often from non-UI threads, to post
     * work to the UI thread; it is null until the first onCreate.
     */
    public static Activity mainActivity;

    //验证腾讯 x5 环境
    private void initTbs(){
        QbSdk.setDownloadWithoutWifi(true);
        //X5内核加载状态监听，可以获得是否启动了内核
        QbSdk.setTbsListener(new TbsListener() {
            @Override public void onDownloadFinish(int i) { Toast.makeText(getApplicationContext(),"内核下载完成 :"+i,Toast.LENGTH_SHORT).show();}
            @Override public void onInstallFinish(int i) { Toast.makeText(getApplicationContext(),"内核安装完成 :"+i,Toast.LENGTH_SHORT).show();}
            @Override public void onDownloadProgress(int i) { Toast.makeText(getApplicationContext(),"内核下载进度 :"+i,Toast.LENGTH_SHORT).show();}
        });
        //初始化X5环境
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override public void onCoreInitFinished() {}
            @Override public void onViewInitFinished(boolean b) {
                webview.setWebChromeClient(new WebChromeClient(){
                    @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        Log.e("console.message", consoleMessage.message());
                        return super.onConsoleMessage(consoleMessage);
                    }
                });
                // b is true when the X5 kernel loaded; the timestamp makes each load a distinct
                // URL (index.html?<millis>) so a cached copy is not reused.
                if(b){
                    //x5内核加载完成
                    webview.loadUrl(url + "?" + System.currentTimeMillis());
                }else{
                    //Android原生内核
                    webview.loadUrl("http://debugtbs.qq.com");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // httpService is assigned in onCreate before start is tried, so it is set here even when
        // the server failed to start.
        Sqlite.close();
        httpService.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //禁止自动锁屏
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Assigned before the server starts, because handlers such as serial_open reach XYCh340,
        // which uses this reference.
        mainActivity = this;

        //启动http服务
        httpService = new HttpService(15923, this);
        System.out.println("服务启动中");
        // A start failure is only logged; the page still loads, but its requests to the server are
        // not answered.
        try {
            httpService.start();
            System.out.println("服务启动完成");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.out.println("服务启动错误");
        }

        webview = findViewById(R.id.webview);
        //无滚动条
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);


        //文件权限
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED){
            System.out.println("ok");
        }else{
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }


        //数据库
        String dbPath = "/data/data/" + getPackageName() + "/data.db";
        // The database lives in the app's private data directory and is seeded from
        // assets/db/data.db only when that file is absent, so later changes survive restarts.
        File file = new File(dbPath);
        //不存在就复制
        if (!file.exists()) {
            try (FileOutputStream fos = new FileOutputStream(dbPath);
                 InputStream is = getAssets().open("db/data.db")) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1)
                    fos.write(buffer, 0, len);
            }catch (Exception e){
                //不留下不完整的数据库
                file.delete();
                e.printStackTrace();
                System.out.println("复制数据库失败");
            }
        }


        webview.loadUrl(url);

        // Sqlite.open returns true at once if a handle is already open, so a recreated activity
        // reuses it.
        if(!Sqlite.open(dbPath)){
            new Message("打开数据库失败").error();
        }
    }


    //隐藏退出
    @Override
    public void onBackPressed() {
        // Back never leaves the activity; it reloads the entry page with a fresh timestamp.
        webview.loadUrl(url + "?" + System.currentTimeMillis());
    }


    //消息提示
    public static class Message {

        private final String msg;

        Message(String msg) {
            this.msg = msg;
        }

        /**
         * Wraps the text as a CmdResponse with cmd message.<type> and hands its JSON to the
         * WebView's send on the UI thread; e.g. new Message("x").error() sends cmd message.error
         * with data x.
         */
        private void m(String type) {
            CmdResponse cmdr = new CmdResponse();
            cmdr.setCmd("message."+type);
            cmdr.setData(msg);
            MainActivity activity = (MainActivity) mainActivity;
            activity.runOnUiThread(() -> activity.webview.send(JSON.toJSONString(cmdr)));
        }

        public void warning() {
            m("warning");
        }

        public void info() {
            m("info");
        }

        public void success() {
            m("success");
        }

        public void error() {
            m("error");
        }
    }
}
