/*
 * Serves one cached file, verified-update.apk, read-only to callers that open a content URI whose
 * path is /tv-morph.apk. Any other path or any mode other than "r" gets FileNotFoundException, and
 * getType names a package archive only for that path. Query, insert, delete and update do nothing
 * and return null or zero.
 */
package local.tvmorph.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Gives the system installer read-only access to the staged, verified update. */
public final class UpdateProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }
  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    // Only the one staged file is served, and never for writing.
    if (!"/tv-morph.apk".equals(u.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(u.toString());
    // The file is looked up on every open, so if nothing is in the cache directory
    // ParcelFileDescriptor.open throws FileNotFoundException to the caller.
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "verified-update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri u) { return "/tv-morph.apk".equals(u.getPath()) ? "application/vnd.android.package-archive" : null; }
  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
