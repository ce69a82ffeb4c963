/*
 * Stores the session token encrypted and exposes set, get and clear to the page. key() loads or
 * creates one AES-256 GCM key in the Android keystore. writeEncrypted seals bytes under that key
 * and writes the IV followed by the cipher text atomically, and decrypt splits them back apart.
 * currentToken, decrypt and writeEncrypted are static and take a Context or file, so native code
 * outside the plugin can read the token and seal its own files with the same key.
 */
package app.talvirix.mvp;

import app.talvirix.outbox.OrderNotices;

import annotation.PluginName;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the signed-in session for native code. The token, the delivery outbox and the chat outbox
 * are stored encrypted with one AES-GCM key kept in the Android keystore; each file holds the
 * 12-byte IV followed by the cipher text.
 */
@PluginName(name = "SessionStorage")
public final class SessionStoragePlugin extends Plugin {
  private static final String KEY_ALIAS = "talvirix-session";
  /**
   * decrypt reads this many leading bytes as the IV; for example, a 5-byte token is stored as 12
   * IV bytes, then 5 cipher bytes, then a 16-byte tag, 33 bytes in all.
   */
  private static final int IV_BYTES = 12;

  private static AtomicFile sessionFile(Context context) {
    // Lives in no-backup storage, so automatic backup does not copy it.
    return new AtomicFile(new File(context.getNoBackupFilesDir(), "session"));
  }

  /**
   * synchronized so two threads that find no key at the same time cannot both generate one under
   * the alias.
   */
  private static synchronized SecretKey key() throws IOException, InvalidAlgorithmParameterException,
      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
      CertificateException {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore instance must be loaded, with null parameters, before its entries can be
    // read.
    store.load(null);
    // The existing key is reused, so files sealed earlier stay readable; a key is generated only
    // when the alias is absent.
    if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    return generator.generateKey();
  }

  /**
   * Null when no session is stored.
   */
  public static String currentToken(Context context) throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException {
    try {
      // readFully throws FileNotFoundException when neither the file nor its backup exists, which
      // maps to no session; any other failure, including a failed tag check, propagates.
      return new String(decrypt(sessionFile(context).readFully()), StandardCharsets.UTF_8);
    } catch (FileNotFoundException missing) {
      return null;
    }
  }

  public static byte[] decrypt(byte[] stored) throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException {
    // Only a file shorter than the IV is stopped here; 12 to 27 bytes pass this check but fail in
    // doFinal, since the 16-byte tag is missing.
    if (stored.length < IV_BYTES) throw new IOException("Truncated file");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The IV comes from the first 12 bytes; the 128-bit tag length matches what encryption
    // produced.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, stored, 0, IV_BYTES));
    // doFinal checks the tag and throws if any byte of IV or cipher text changed.
    return cipher.doFinal(stored, IV_BYTES, stored.length - IV_BYTES);
  }

  public static void writeEncrypted(AtomicFile file, byte[] clear) throws IOException,
      InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
      NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The keystore picks a fresh random IV for every encryption.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // The IV chosen at init is needed to decrypt, so it is stored in front of the cipher text.
    byte[] iv = cipher.getIV();
    byte[] sealed = cipher.doFinal(clear);
    // copyOf allocates the full length with the IV at the front, and arraycopy fills the rest.
    byte[] stored = Arrays.copyOf(iv, iv.length + sealed.length);
    System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
    // AtomicFile writes a new file and swaps it in at finishWrite, so a failed write leaves the
    // previous content readable.
    FileOutputStream output = file.startWrite();
    try {
      output.write(stored);
      file.finishWrite(output);
    } catch (IOException error) {
      // failWrite discards the partial file; the rethrow lets the caller reject.
      file.failWrite(output);
      throw error;
    }
  }

  @PluginMethod
  public void set(PluginCall call) {
    String token = call.getString("token", "");
    // A missing or empty token is rejected before anything is written.
    if (token.isEmpty()) {
      call.reject("La sesión no es válida.");
      return;
    }
    try {
      // Replaces any earlier session.
      writeEncrypted(sessionFile(getContext()), token.getBytes(StandardCharsets.UTF_8));
      call.resolve();
    } catch (Exception error) {
      call.reject("No se pudo guardar la sesión en el teléfono.");
    }
  }

  @PluginMethod
  public void get(PluginCall call) {
    try {
      JSObject result = new JSObject();
      String token = currentToken(getContext());
      // JSObject.NULL makes the page receive an explicit null when no session is stored.
      result.put("token", token == null ? JSObject.NULL : token);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("No se pudo leer la sesión.");
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // AtomicFile.delete removes the file and its backup, so get afterwards resolves a null token.
    sessionFile(getContext()).delete();
    OrderNotices.unregister(getContext());
    call.resolve();
  }
}
