/*
 * Stamps saved media with the current time. It sets the file's modification time, then rewrites
 * the EXIF date tags of images, or the creation and modification times in the mvhd and tkhd boxes
 * of MP4-style videos. update picks the path from the MIME type or the file-name extension,
 * checking video first. Failures inside the image and video paths are logged and not rethrown.
 */
package com.elvavo.knoll.internal;

import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.elvavo.knoll.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Best-effort metadata timestamp updater for saved media. */
public abstract class MediaTimestampUpdater {
  // Seconds between 1904-01-01 (MP4 time base) and 1970-01-01.
  private static final long MAC_EPOCH_OFFSET_SECONDS = 2_082_844_800L;

  public static void update(File file, String mimeType, String originalFileName) {
    if (file == null || !file.exists()) {
      return;
    }
    long now = System.currentTimeMillis();
    if (!file.setLastModified(now)) {
      LogUtil.d("SavedMediaTimestamp setLastModified skipped");
    }
    // originalFileName must be non-null; only the file and the MIME type are null-checked.
    String normalizedName = originalFileName.toLowerCase(Locale.US);
    // Either signal selects video; for example, MIME type "application/octet-stream" with name
    // "clip.MOV" still counts as video after lowercasing.
    boolean video = (!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase(Locale.US).startsWith("video/"))
        || normalizedName.endsWith(".mp4")
        || normalizedName.endsWith(".mov") || normalizedName.endsWith(".3gp")
        || normalizedName.endsWith(".webm");
    if (video) {
      updateMp4Boxes(file);
    } else if ((!TextUtils.isEmpty(mimeType) && mimeType.toLowerCase(Locale.US).startsWith("image/"))
        || normalizedName.endsWith(".jpg")
        || normalizedName.endsWith(".jpeg") || normalizedName.endsWith(".png")
        || normalizedName.endsWith(".webp")) {
      updateImageExif(file, now);
    }
  }

  private static void updateImageExif(File file, long timeMs) {
    try {
      ExifInterface exif = new ExifInterface(file.getAbsolutePath());
      SimpleDateFormat exifDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
      // EXIF date strings carry no zone, so the device's default zone is used.
      exifDate.setTimeZone(TimeZone.getDefault());
      String value = exifDate.format(new Date(timeMs));
      exif.setAttribute(ExifInterface.TAG_DATETIME, value);
      exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, value);
      exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, value);
      exif.saveAttributes();
      LogUtil.d("SavedMediaTimestamp image EXIF updated");
    } catch (Exception e) {
      LogUtil.d("SavedMediaTimestamp image EXIF skip: " + e.getMessage());
    }
  }

  private static void updateMp4Boxes(File file) {
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      int updated = patchMp4Boxes(raf, 0, raf.length());
      LogUtil.d("SavedMediaTimestamp mp4 boxes patched=" + updated);
    } catch (Exception e) {
      ExceptionLogger.log(e, new StringBuilder("SavedMediaTimestamp mp4 patch failed: "));
    }
  }

  /**
   * Walks the boxes between start and end, patching mvhd and tkhd and recursing into moov, trak
   * and mdia; returns the number of boxes patched. Each header is a 4-byte big-endian size, read
   * unsigned, followed by a 4-byte type.
   */
  public static int patchMp4Boxes(RandomAccessFile raf, long start, long end)
      throws IOException {
    int updated = 0;
    long offset = start;
    while (true) {
      long headerEnd = offset + 8;
      if (headerEnd > end) {
        return updated;
      }
      raf.seek(offset);
      long size = raf.readInt() & 0xffffffffL;
      // Size 1 means a 64-bit size follows the type, which makes the header 16 bytes; size 0 means
      // the box runs to the end of the range.
      if (size == 1) {
        if (offset + 16 > end) {
          return updated;
        }
        raf.seek(headerEnd);
        size = raf.readLong();
        headerEnd = offset + 16;
      } else if (size == 0) {
        size = end - offset;
      }
      // Any other size below the 8-byte header ends the walk. The rest of the range stays
      // unpatched.
      if (size < 8) {
        return updated;
      }
      long boxEnd = offset + size;
      // boxEnd <= offset catches a 64-bit size large enough to overflow the sum.
      if (boxEnd > end || boxEnd <= offset) {
        return updated;
      }
      byte[] typeBytes = new byte[4];
      raf.seek(offset + 4);
      raf.readFully(typeBytes);
      String type = new String(typeBytes);
      if ("mvhd".equals(type) || "tkhd".equals(type)) {
        if (size == 1) {
          headerEnd = offset + 16;
        }
        raf.seek(headerEnd);
        int version = raf.read() & 0xff;
        // These fields count seconds from 1904; for example, 1,700,000,000 Unix seconds plus
        // 2,082,844,800 gives 3,782,844,800.
        long macSeconds = (System.currentTimeMillis() / 1000L) + MAC_EPOCH_OFFSET_SECONDS;
        // Skips the 1-byte version and 3 flag bytes; the creation time and then the modification
        // time follow.
        raf.seek(headerEnd + 4);
        if (version == 0) {
          // Version 0 fields are 32-bit unsigned: the cast wraps 3,782,844,800 to a negative int,
          // but writeInt writes the same low 32 bits.
          int value = (int) macSeconds;
          raf.writeInt(value);
          raf.writeInt(value);
          updated++;
        } else if (version == 1) {
          raf.writeLong(macSeconds);
          raf.writeLong(macSeconds);
          updated++;
        }
      } else if ("moov".equals(type) || "trak".equals(type) || "mdia".equals(type)) {
        if (size == 1) {
          headerEnd = offset + 16;
        }
        updated += patchMp4Boxes(raf, headerEnd, boxEnd);
      }
      offset = boxEnd;
    }
  }

}
