/*
 * Saves base64 data from a WebView request to a file the user picks, one export at a time. open
 * checks and keeps the bytes, the reply proxy and the response object, then starts the system
 * create-document picker. finish receives the picker's result and writes the bytes on a background
 * thread. respond posts the outcome back to JavaScript and clears all kept state. A non-null reply
 * marks an export in progress.
 */
package com.renberia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.webkit.JavaScriptReplyProxy;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

final class FileExport {
    private final Activity activity; private JavaScriptReplyProxy reply; private JSONObject answer; private byte[] bytes;
    FileExport(Activity activity) { this.activity=activity; }
    synchronized void open(JSONObject req,JavaScriptReplyProxy proxy,JSONObject response) throws Exception {
        // Same limits as direct print: the encoded length is checked before decoding and the
        // decoded size after.
        if (reply!=null) throw new Exception("请先完成当前导出"); String data=req.getString("data"); if (data.length()>28_000_000) throw new Exception("文件超过 20MB"); byte[] value=Base64.decode(data,Base64.DEFAULT); if (value.length>20971520) throw new Exception("文件超过 20MB");
        // Slashes, backslashes and line breaks in the name become underscores. State is stored
        // only after every check passes, so a rejected request leaves a pending export untouched.
        String name=req.optString("name","文件").replace('/','_').replace('\\','_').replace('\r','_').replace('\n','_'); String type=req.optString("type","application/octet-stream"); bytes=value; reply=proxy; answer=response;
        // If the picker cannot start, respond reports the error and clears state, freeing the
        // slot.
        activity.runOnUiThread(() -> { try { Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType(type.isEmpty()?"application/octet-stream":type); intent.putExtra(Intent.EXTRA_TITLE,name); activity.startActivityForResult(intent,102); } catch (Exception e) { respond(false,false,"无法选择保存位置："+e.getMessage()); } });
    }
    void finish(int code,Intent data) {
        // Calls with no pending export are ignored. A non-OK result or a missing URI is reported
        // as cancelled, not as an error.
        if (reply==null) return; if (code!=Activity.RESULT_OK || data==null || data.getData()==null) { respond(false,true,null); return; }
        // Mode "wt" truncates an existing file before writing. The result is posted back on the UI
        // thread.
        Uri uri=data.getData(); new Thread(() -> { try (OutputStream out=activity.getContentResolver().openOutputStream(uri,"wt")) { if (out==null) throw new IOException("无法写入所选位置"); out.write(bytes); out.flush(); activity.runOnUiThread(() -> respond(true,false,null)); } catch (Exception e) { activity.runOnUiThread(() -> respond(false,false,"保存失败："+e.getMessage())); } },"file-export").start();
    }
    /**
     * An error replaces the result object. The finally block clears state even if postMessage
     * throws, so the next export can start.
     */
    private synchronized void respond(boolean saved,boolean cancelled,String error) { try { if (reply!=null) { if (error!=null) answer.put("error",error); else answer.put("result",new JSONObject().put("saved",saved).put("cancelled",cancelled)); reply.postMessage(answer.toString()); } } catch (Exception ignored) { } finally { bytes=null; reply=null; answer=null; } }
}
