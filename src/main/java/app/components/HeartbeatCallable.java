/*
 * Runs one of three background jobs on a target object, chosen by kind. Kind 0 drains the
 * HeartbeatController's stored log into a JSON payload, gzips it and returns it as URL-safe Base64
 * text. Kind 1 records the current user agent with the current time. Any other kind wraps the
 * target in a JsReplyProxyHolder. Both heartbeat branches lock the controller, so they cannot
 * interleave with each other or with its synchronized getStatus.
 */
package app.components;

import android.util.Base64;
import android.util.Base64OutputStream;

import app.webview.JsReplyProxyHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import agent.HeartbeatInfo;

public final class HeartbeatCallable implements Callable {

  public final int kind;
  public final Object target;

  public HeartbeatCallable(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Appends one heartbeat while holding the controller's lock and returns null, because Callable
   * must return a value.
   */
  private Object recordHeartbeat() {
    HeartbeatController controller = (HeartbeatController)target;
    synchronized(controller) {

                    HeartbeatLog log=(HeartbeatLog)controller.storage.get();
                    long now=System.currentTimeMillis();
                    log.record(((HeartbeatInfo)controller.heartbeatProvider.get()).getUserAgent(), now);
                    return null;
                }
  }

  @Override
  public Object call() throws IOException, JSONException {
    try {
      switch (kind) {
      case 0:
        HeartbeatController controller = (HeartbeatController)target;
        synchronized(controller){

                            HeartbeatLog log=(HeartbeatLog)controller.storage.get();
                            ArrayList<HeartbeatEntry> list=log.getEntries();
                            // The log is cleared inside the same lock that read it, so a heartbeat
                            // recorded meanwhile waits for the next payload.
                            log.clear();
                            JSONArray heartbeats=new JSONArray();
                            for(int i=0;i<list.size();++i)
                            {
                                HeartbeatEntry entry=list.get(i);
                                JSONObject entryJson=new JSONObject();
                                // Each entry becomes an object holding the agent string and its
                                // dates as an array, and the entries are collected under
                                // "heartbeats" next to a version field.
                                entryJson.put("agent", entry.userAgent);
                                entryJson.put("dates", new JSONArray(entry.dates));
                                heartbeats.put(entryJson);
                            }
                            JSONObject payload=new JSONObject();
                            payload.put("heartbeats", heartbeats);
                            payload.put("version", "2");
                            ByteArrayOutputStream output=new ByteArrayOutputStream();
                            // Bytes go through gzip first and then through Base64 using the
                            // URL-safe alphabet, with no '=' padding and no line breaks.
                            Base64OutputStream base64=new Base64OutputStream(output, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                            try {
                                GZIPOutputStream gzip=new GZIPOutputStream(base64);
                                try {
                                    gzip.write(payload.toString().getBytes("UTF-8"));
                                }catch(Throwable throwable) {
                                    try {
                                        gzip.close();
                                    }catch(Throwable suppressed) {
                                        throwable.addSuppressed(suppressed);
                                    }
                                    throw throwable;
                                }
                                // Closing gzip writes its trailer into base64. base64 must be
                                // closed after that so it emits its final group before the output
                                // is read.
                                gzip.close();
                            }catch(Throwable throwable) {
                                try {
                                    base64.close();
                                }catch(Throwable suppressed) {
                                    throwable.addSuppressed(suppressed);
                                }
                                throw throwable;
                            }
                            base64.close();
                            // Base64 output is ASCII, so decoding it as UTF-8 gives the same text.
                            return output.toString("UTF-8");
                        }
        
      case 1:

        return recordHeartbeat();

      
      }
      // Reached only for kinds other than 0 and 1.
      return new JsReplyProxyHolder((JsReplyProxyBoundaryInterface)target);
    }
    catch( Throwable thrown  ) { throw rethrow( thrown ); }
  }

  /**
   * The generic cast is erased at runtime, so any Throwable, checked or not, leaves call
   * unchanged. The RuntimeException return type only lets the caller write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown  )throws T {
    throw ( T )  thrown ;
  }
}
