/*
 * Keeps each owner's pending chat messages for an origin in an encrypted file in the no-backup
 * directory. storage derives the file name from a tag of the normalized origin and the owner. read
 * decrypts and parses the JSON array, and write serializes and encrypts it through
 * SessionStoragePlugin. list, put and remove are synchronized on the plugin instance, so their
 * read-modify-write cycles never interleave. put validates the entry, replaces an entry with the
 * same id or appends a new one, and caps the list at 100 entries.
 */
package app.talvirix.mvp;

import app.talvirix.outbox.DeliveryOutbox;

import annotation.PluginName;

import android.util.AtomicFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PluginName(name = "ChatOutbox")
public final class ChatOutboxPlugin extends Plugin {
  /**
   * Accepts only a whole string shaped as 8-4-4-4-12 hexadecimal groups, in any letter case.
   */
  private static final Pattern MESSAGE_ID = Pattern.compile(
    "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}", Pattern.CASE_INSENSITIVE);
  /**
   * The cap limits new ids only; replacing an existing id still works at 100.
   */
  private static final int MAX_PENDING = 100;

  private AtomicFile storage(PluginCall call) throws URISyntaxException, NoSuchAlgorithmException {
    String owner = call.getString("owner", "");
    // Owner must be 1 to 100 characters; the exception reaches the caller's catch and becomes a
    // rejection.
    if (owner.isEmpty() || owner.length() > 100) throw new IllegalArgumentException("Invalid owner");
    String normalized = DeliveryOutbox.normalizeOrigin(getContext(), call.getString("origin", ""));
    // The newline separates origin from owner inside the tagged text, and the file name carries
    // the tag instead of the raw owner.
    String scope = DeliveryOutbox.tokenTag(normalized + "\n" + owner);
    return new AtomicFile(new File(getContext().getNoBackupFilesDir(), "chat-" + scope));
  }

  private JSONArray read(AtomicFile file) throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    try {
      byte[] encrypted = file.readFully();
      byte[] clear = SessionStoragePlugin.decrypt(encrypted);
      return new JSONArray(new String(clear, StandardCharsets.UTF_8));
    } catch (FileNotFoundException missing) {
      return new JSONArray();
    }
  }

  private void write(AtomicFile file, JSONArray entries) throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    byte[] clear = entries.toString().getBytes(StandardCharsets.UTF_8);
    SessionStoragePlugin.writeEncrypted(file, clear);
  }

  private int indexOf(JSONArray entries, String id) {
    for (int index = 0; index < entries.length(); index++) {
      JSONObject entry = entries.optJSONObject(index);
      // Returns the first entry whose id matches exactly.
      if (id.equals(entry.optString("id"))) return index;
    }
    return -1;
  }

  private boolean validField(JSONObject entry, String key, int maximum) {
    String value = entry.optString(key);
    // Whitespace-only values fail; the length check uses the untrimmed value, so a 501-character
    // text fails the limit of 500.
    return !value.trim().isEmpty() && value.length() <= maximum;
  }

  @PluginMethod
  public synchronized void list(PluginCall call) {
    try {
      JSObject result = new JSObject();
      result.put("entries", read(storage(call)));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("No se pudieron abrir los mensajes pendientes.");
    }
  }

  @PluginMethod
  public synchronized void put(PluginCall call) {
    try {
      JSObject object = call.getObject("entry", null);
      // A missing id reads as an empty string, which fails the pattern.
      if (object == null || !MESSAGE_ID.matcher(object.optString("id")).matches()
          || !validField(object, "orderId", 100) || !validField(object, "to", 100)
          || !validField(object, "text", 500) || !validField(object, "at", 40)) {
        call.reject("El mensaje no es válido.");
        return;
      }
      JSONObject entry = object;
      AtomicFile file = storage(call);
      JSONArray entries = read(file);
      int index = indexOf(entries, entry.getString("id"));
      if (index < 0 && entries.length() >= MAX_PENDING) {
        call.reject("Hay demasiados mensajes pendientes. Intenta cuando se recuperen los envíos.");
        return;
      }
      // A new id goes at position length, which appends it; an existing id is overwritten in
      // place, keeping its order.
      entries.put(index < 0 ? entries.length() : index, entry);
      write(file, entries);
      call.resolve();
    } catch (Exception error) {
      call.reject("No se pudo guardar el mensaje pendiente.");
    }
  }

  @PluginMethod
  public synchronized void remove(PluginCall call) {
    try {
      AtomicFile file = storage(call);
      JSONArray entries = read(file);
      int index = indexOf(entries, call.getString("id", ""));
      // An unknown or empty id skips the write and still resolves, so repeated removals succeed.
      if (index >= 0) {
        entries.remove(index);
        write(file, entries);
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("No se pudo retirar el mensaje pendiente.");
    }
  }
}
