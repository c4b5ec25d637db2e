package io.chay.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in for the phone's gallery, MediaStore's provider: each inserted image is a row (its
 * values) and a file (its bytes); update, delete and opening the file for writing work on them.
 */
public class GalerieMediaStore extends ContentProvider {
  public final Map<Uri, ContentValues> lignes = new LinkedHashMap<>();
  private long dernier;

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues valeurs) {
    Uri element = ContentUris.withAppendedId(uri, ++dernier);
    lignes.put(element, new ContentValues(valeurs));
    return element;
  }

  @Override
  public synchronized int update(Uri uri, ContentValues valeurs, String selection, String[] arguments) {
    // Selection and arguments are ignored in this stub, and only an exact item URI matches.
    ContentValues ligne = lignes.get(uri);
    if (ligne == null) return 0;
    ligne.putAll(valeurs);
    return 1;
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] arguments) {
    fichier(uri).delete();
    return lignes.remove(uri) != null ? 1 : 0;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!lignes.containsKey(uri)) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(fichier(uri), ParcelFileDescriptor.parseMode(mode));
  }

  /** The bytes of an image in the gallery. */
  public byte[] octets(Uri uri) throws IOException {
    return Files.readAllBytes(fichier(uri).toPath());
  }

  private File fichier(Uri uri) {
    return new File(getContext().getCacheDir(), "galerie-" + uri.getLastPathSegment());
  }

  @Override
  public Cursor query(Uri uri, String[] colonnes, String selection, String[] arguments, String ordre) {
    // Always null here, while MediaStore's provider returns a cursor.
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
