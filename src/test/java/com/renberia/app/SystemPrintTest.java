package com.renberia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.renberia.stubs.Page;
import com.renberia.stubs.ShadowPrintSpooler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class SystemPrintTest {
    /**
     * Builds a print request as the page sends it. NO_WRAP keeps the Base64 on one line, and the
     * name given here is the key the tests later look up in spooler.documents.
     */
    static String print(byte[] data) throws Exception {
        return new JSONObject().put("id", "1").put("action", "print").put("name", "报告").put("data", Base64.encodeToString(data, Base64.NO_WRAP)).toString();
    }

    @Test
    public void spoolsThePdfAndAnswersItsState() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowPrintSpooler spooler = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        byte[] pdf = DirectPrintTest.pdf(1);
        JSONObject result = new JSONObject(Page.ask(activity, print(pdf))).getJSONObject("result");
        assertTrue(result.getBoolean("submitted"));
        assertEquals(1, spooler.documents.size());
        assertArrayEquals(pdf, spooler.documents.get("报告"));
        String status = new JSONObject().put("id", "2").put("action", "printStatus").put("jobId", result.getString("jobId")).toString();
        // 2 is PrintJobInfo.STATE_QUEUED, which the spooler sets once the adapter's write has
        // finished.
        assertEquals(2, new JSONObject(Page.ask(activity, status)).getJSONObject("result").getInt("state"));
        // An id the app never issued must be answered with an unknown flag, not an error.
        assertTrue(new JSONObject(Page.ask(activity, "{\"id\":\"3\",\"action\":\"printStatus\",\"jobId\":\"x\"}")).getJSONObject("result").getBoolean("unknown"));
    }

    @Test
    public void answersCancelledJobsAndRefusesWhatIsNotAPdf() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowPrintSpooler spooler = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        // The flag is consumed by the next print call, so only this job is cancelled, before
        // layout, and nothing reaches documents.
        spooler.cancelNext = true;
        JSONObject result = new JSONObject(Page.ask(activity, print(DirectPrintTest.pdf(1)))).getJSONObject("result");
        assertTrue(result.getBoolean("cancelled"));
        assertEquals(0, spooler.documents.size());
        // A payload of only "%PD" must be refused with an error field in place of a result.
        assertEquals("无效 PDF", new JSONObject(Page.ask(activity, print("%PD".getBytes()))).getString("error"));
    }
}
