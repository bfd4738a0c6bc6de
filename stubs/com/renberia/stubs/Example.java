/*
 * The start example: runs MainActivity under Robolectric, the phone here, and plays the page and
 * the phone's other apps. Run it with stubs/start; README.md lists its options.
 */
package com.renberia.stubs;

import android.content.Context;
import android.content.Intent;

import com.renberia.app.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        System.setProperty("example.args", String.join("\n", args));
        Result result = new JUnitCore().run(Example.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("example.args", "").split("\n")));
        List<File> shared = new ArrayList<>(), images = new ArrayList<>();
        List<String> messages = new ArrayList<>(), printers = new ArrayList<>();
        File photo = null, saveTo = null;
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.equals("--share")) shared.add(new File(args.get(++i)));
            else if (arg.equals("--photo")) photo = new File(args.get(++i));
            else if (arg.equals("--save")) saveTo = new File(args.get(++i));
            else if (arg.equals("--printer")) printers.add(args.get(++i));
            else if (arg.equals("--wechat")) images.add(new File(args.get(++i)));
            else if (!arg.isEmpty()) messages.add(arg);
        }
        Intent launch = shared.isEmpty() ? new Intent(Intent.ACTION_MAIN) : SharingApp.share(shared.toArray(new File[0]));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Phone phone = new Phone(activity);
        phone.photo = photo;
        phone.saveTo = saveTo;
        for (String printer : printers) phone.printer(printer.substring(0, printer.indexOf('=')), printer.substring(printer.indexOf('=') + 1));
        if (!images.isEmpty()) { ImageService.start(); WeChat.install(activity); }
        int picked = 0;
        ShadowPrintSpooler spooler = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String message : messages) {
            // "-" reads further messages from standard input, one a line, until it ends.
            for (String line = message.equals("-") ? input.readLine() : message; line != null; line = message.equals("-") ? input.readLine() : null) {
                List<String> replies = Page.post(activity, line, true);
                if (!Page.await(replies, 120_000, phone)) throw new AssertionError("no reply to " + line);
                System.out.println(replies.get(0));
                for (String name : spooler.documents.keySet()) {
                    File file = new File(System.getProperty("example.root"), "target/spooled-" + name.replaceAll("[^A-Za-z0-9.-]", "_") + ".pdf");
                    Files.write(file.toPath(), spooler.documents.get(name));
                    System.out.println("spooler received: " + file);
                }
                spooler.documents.clear();
                // The user picks the images in each mini program that the app opened.
                for (; picked < WeChat.LAUNCHES.size(); picked++) WeChat.pick(images);
            }
        }
    }
}
