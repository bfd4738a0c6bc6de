package com.renberia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import com.renberia.stubs.ImageService;
import com.renberia.stubs.Page;
import com.renberia.stubs.WeChat;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * start returns early once the server is running, so it starts once per JVM. Lifetime is
     * static, so it is set back to 600 seconds here after a test that made it negative.
     */
    @Before
    public void startService() throws Exception {
        ImageService.start();
        ImageService.lifetime = 600;
    }

    /**
     * Sends a bare request with only an id and an action. The action is pasted into the JSON
     * unescaped, so it must be a plain word.
     */
    static JSONObject ask(Activity activity, String action) throws Exception {
        return new JSONObject(Page.ask(activity, "{\"id\":\"1\",\"action\":\"" + action + "\"}"));
    }

    @Test
    public void refusesWithoutWechat() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("手机未安装微信", ask(activity, "openWechat").getString("error"));
        assertEquals("请先安装微信", ask(activity, "wechatImagesStart").getString("error"));
    }

    @Test
    public void opensWechatAndReceivesTheImagesPickedInTheMiniProgram() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        WeChat.install(activity);
        assertTrue(ask(activity, "openWechat").getJSONObject("result").getBoolean("opened"));
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(ask(activity, "wechatImagesStart").getJSONObject("result").getBoolean("opened"));
        // The first launch WeChat recorded is parsed with a leading slash so that its id and
        // ticket query parameters can be read.
        Uri launch = Uri.parse("/" + WeChat.LAUNCHES.get(0));
        JSONObject task = ImageService.TASKS.get(launch.getQueryParameter("id"));
        // The upload token ends with "+/=", so this also checks that those characters survive the
        // trip through the launch query.
        assertEquals(task.getString("upload_token"), launch.getQueryParameter("ticket"));
        // Before any pick, the task only reports waiting.
        assertTrue(ask(activity, "wechatImagesPending").getJSONObject("result").getBoolean("waiting"));
        File first = folder.newFile("a.jpg"), second = folder.newFile("b.png");
        Files.write(first.toPath(), new byte[]{1, 2, 3});
        Files.write(second.toPath(), new byte[]{4, 5});
        WeChat.pick(Arrays.asList(first, second));
        JSONArray files = ask(activity, "wechatImagesPending").getJSONObject("result").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("a.jpg", files.getJSONObject(0).getString("name"));
        assertEquals("image/jpeg", files.getJSONObject(0).getString("type"));
        // The file bytes come back Base64 encoded; flag 0 is Base64.DEFAULT.
        assertArrayEquals(new byte[]{4, 5}, Base64.decode(files.getJSONObject(1).getString("data"), 0));
        // Starting again is refused while picked images wait to be acknowledged.
        assertEquals("请先返回 App 接收上次选择的图片", ask(activity, "wechatImagesStart").getString("error"));
        // Acknowledging deletes the task on the service, after which pending reports an empty list
        // and no waiting flag.
        assertTrue(ask(activity, "wechatImagesAck").getJSONObject("result").getBoolean("saved"));
        assertFalse(ImageService.TASKS.containsKey(launch.getQueryParameter("id")));
        JSONObject after = ask(activity, "wechatImagesPending").getJSONObject("result");
        assertEquals(0, after.getJSONArray("files").length());
        assertFalse(after.has("waiting"));
    }

    @Test
    public void endsATaskWhoseImagesPassTwentyMegabytesSoANewOneCanStart() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        WeChat.install(activity);
        ask(activity, "wechatImagesStart");
        File[] images = new File[5];
        // Five files of 5 MiB total 26,214,400 bytes, over the 20 MB limit that the error names.
        for (int i = 0; i < 5; i++) Files.write((images[i] = folder.newFile(i + ".jpg")).toPath(), new byte[5 * 1024 * 1024]);
        WeChat.pick(Arrays.asList(images));
        assertEquals("图片合计超过20MB，请重新选择", ask(activity, "wechatImagesPending").getString("error"));
        // The oversize error ends the task, so a new start opens WeChat again instead of being
        // refused for unreceived images.
        assertTrue(ask(activity, "wechatImagesStart").getJSONObject("result").getBoolean("opened"));
    }

    @Test
    public void answersExpiredForAnOutdatedTask() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        WeChat.install(activity);
        // A negative lifetime gives each new task an expiry one second before its creation, so the
        // first poll finds it expired.
        ImageService.lifetime = -1;
        ask(activity, "wechatImagesStart");
        assertTrue(ask(activity, "wechatImagesPending").getJSONObject("result").getBoolean("expired"));
    }
}
