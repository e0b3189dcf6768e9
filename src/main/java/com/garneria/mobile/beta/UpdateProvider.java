/*
 * Serves one downloaded APK, read-only, through a content URI. Every access goes through file,
 * which checks the URI and the file before any type, stream or row is returned. insert, update and
 * delete all throw UnsupportedOperationException.
 */
package com.garneria.mobile.beta;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
  private File file(Uri u){if(u==null||!"content".equals(u.getScheme())||!getContext().getPackageName().concat(".update").equals(u.getAuthority())||!"/app.apk".equals(u.getPath())||u.getQuery()!=null||u.getFragment()!=null)throw new IllegalArgumentException();File f=AppInstaller.file(getContext());if(!f.isFile()||f.length()>33554432L||System.currentTimeMillis()-f.lastModified()>172800000L)throw new IllegalArgumentException();return f;}
  @Override public boolean onCreate(){return true;}
  /**
   * Calls file first, so a bad URI or a stale or missing file throws instead of returning a type.
   */
  @Override public String getType(Uri u){file(u);return"application/vnd.android.package-archive";}
  @Override public Uri insert(Uri u,ContentValues v){throw new UnsupportedOperationException();}
  @Override public int update(Uri u,ContentValues v,String s,String[] a){throw new UnsupportedOperationException();}
  /**
   * Only mode "r" is accepted; "w" or "rw" gets FileNotFoundException.
   */
  @Override public ParcelFileDescriptor openFile(Uri u,String mode)throws FileNotFoundException{if(!"r".equals(mode))throw new FileNotFoundException();return ParcelFileDescriptor.open(file(u),ParcelFileDescriptor.MODE_READ_ONLY);}
  /**
   * A null projection defaults to name and size. Unrecognized columns get null, and the single row
   * reports the fixed name Store-update.apk.
   */
  @Override public Cursor query(Uri u,String[] c,String s,String[] a,String o){File f=file(u);if(c==null)c=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};MatrixCursor r=new MatrixCursor(c);Object[] v=new Object[c.length];for(int i=0;i<c.length;i++)v[i]=OpenableColumns.DISPLAY_NAME.equals(c[i])?"Store-update.apk":OpenableColumns.SIZE.equals(c[i])?Long.valueOf(f.length()):null;r.addRow(v);return r;}
  @Override public int delete(Uri u,String s,String[] a){throw new UnsupportedOperationException();}
}
