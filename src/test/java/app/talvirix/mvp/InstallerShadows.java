package app.talvirix.mvp;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the device does with a release archive that Robolectric can't do by itself: verify its
 * signature, read its signers and install it through a session that the host answers. Registered
 * in robolectric.properties.
 */
public final class InstallerShadows {
  private InstallerShadows() {
  }

  /** Reads the archive's range with a plain read; the JVM refuses the framework's mapped buffer. */
  @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
  public static class ArchiveRange {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
        throws IOException {
      FileDescriptor file = ReflectionHelpers.getField(real, "mFd");
      long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
      ByteBuffer range = ByteBuffer.allocate(size);
      // Not closed: the descriptor is the framework's, which closes it.
      FileChannel channel = new FileInputStream(file).getChannel();
      while (range.hasRemaining()) {
        if (channel.read(range, start + range.position()) < 0) throw new IOException("Short archive");
      }
      range.flip();
      ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, range));
    }
  }

  /** The signers of an archive, as the parser found them, when none were set on the shadow. */
  @Implements(SigningInfo.class)
  public static class ArchiveSigners extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Override
    @Implementation
    protected Signature[] getApkContentsSigners() {
      Signature[] set = super.getApkContentsSigners();
      if (set != null) return set;
      Object details = ReflectionHelpers.getField(real, "mSigningDetails");
      return details == null ? null : ReflectionHelpers.callInstanceMethod(details, "getSignatures");
    }
  }

  /** Keeps what the app writes and the status receiver it commits with, for the installer's answer. */
  @Implements(PackageInstaller.Session.class)
  public static class Session extends ShadowPackageInstaller.ShadowSession {
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    public IntentSender statusReceiver;

    @Override
    @Implementation
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
      return written;
    }

    @Override
    @Implementation
    protected void commit(IntentSender statusReceiver) {
      this.statusReceiver = statusReceiver;
    }
  }
}
