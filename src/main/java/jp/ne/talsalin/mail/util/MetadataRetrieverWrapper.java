/*
 * Uses reflection to create an android.media.MediaMetadataRetriever and look up its methods once,
 * in the constructor. Each public method invokes one cached Method on that shared instance and
 * logs failures instead of throwing, except for the data source errors noted below. If
 * construction fails, the fields stay null, so later calls fail inside their own try blocks and
 * are only logged.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.FileDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * android.media.MediaMetadataRetriever をリフレクションで呼び出すラッパー
 */
public class MetadataRetrieverWrapper {

  /**
   * Holds the single retriever instance that every invoke targets; it is null if the constructor
   * failed.
   */
  private Object retriever;

  private Method captureFrameMethod;
  private Method extractMetadataMethod;
  private Method releaseMethod;
  private Method setDataSourceUriMethod;
  private Method setDataSourceFdMethod;
  private Method setModeMethod;

  public MetadataRetrieverWrapper() {
    try {
      // The class is found by name at run time, so this code has no compile-time reference to it.
      Class cls = Class.forName("android.media.MediaMetadataRetriever");
      Constructor ctor = cls.getConstructor();
      retriever = ctor.newInstance();

      // getDeclaredMethod needs exact parameter types. A missing method throws, which is caught
      // below, so the lookups after it are skipped and those fields stay null.
      captureFrameMethod = cls.getDeclaredMethod("captureFrame");

      extractMetadataMethod = cls.getDeclaredMethod("extractMetadata", int.class);

      releaseMethod = cls.getDeclaredMethod("release");
      setDataSourceUriMethod = cls.getDeclaredMethod("setDataSource", Context.class, Uri.class);
      setDataSourceFdMethod = cls.getDeclaredMethod("setDataSource", FileDescriptor.class);
      setModeMethod = cls.getDeclaredMethod("setMode", int.class);

    } catch (Exception e) {
      Log.e("MediaMetadataRetrieverReflect", "construct failed ", e);
    }
  }

  /**
   * {@linkplain android.media.MediaMetadataRetriever#captureFrame()}
   * を呼ぶかわりに実行しようとしています
   * 
   * 実行できない場合はnullを返却します。
   * 
   * @return {@linkplain android.graphics.Bitmap }
   */
  public Bitmap captureFrame() {
    Bitmap bitmap = null;

    try {
      // Any failure, including a null Method or a result that is not a Bitmap, leaves bitmap null.
      bitmap = (Bitmap) captureFrameMethod.invoke(retriever);
    } catch (Exception e) {
      Log.e("MediaMetadataRetrieverReflect", "captureFrame failed ", e);
    }

    return bitmap;
  }

  /**
   * setMode
   * 
   * @param mode
   */
  public void applyMode(int mode) {
    try {
      // The int mode is boxed to Integer for the reflective call.
      setModeMethod.invoke(retriever, mode);
    } catch (Exception e) {
      Log.e("MediaMetadataRetrieverReflect", "setMode " + mode + " failed ", e);
    }
  }

  /**
   * setDataSource(FileDescriptor)
   * 
   * IllegalArgumentExceptionとSecurityExceptionは送出し、それ以外はログに出す
   */
  public void applyDataSourceFd(FileDescriptor fd) {
    try {
      setDataSourceFdMethod.invoke(retriever, fd);
    } catch (IllegalArgumentException e) {
      // invoke itself throws IllegalArgumentException when the arguments do not match the method's
      // parameters.
      throw e;
    } catch (SecurityException e) {
      throw e;
    } catch (InvocationTargetException e) {
      // Exceptions thrown by setDataSource arrive wrapped in InvocationTargetException, so the
      // cause is unwrapped and callers see the original exception type.
      Throwable cause = e.getCause();
      if (cause instanceof IllegalArgumentException) {
        throw (IllegalArgumentException) cause;
      }
      if (cause instanceof SecurityException) {
        throw (SecurityException) cause;
      }
      Log.e("MediaMetadataRetrieverReflect", "setDataSource by uri " + fd + " failed ", e);
    } catch (Exception e) {
      Log.e("MediaMetadataRetrieverReflect", "setDataSource by uri " + fd + " failed ", e);
    }
  }


  /**
   * release()
   */
  public void release() {
    try {
      releaseMethod.invoke(retriever);
    } catch (Exception e) {
      Log.e("MediaMetadataRetrieverReflect", "release failed ", e);
    }
  }

}
