/*
 * Stores saved accounts as a JSON array string under "accounts" and the active id under "active".
 * It builds an Xtream for the active account on first need and reuses it until the active id
 * changes, and every catalog call (categories, list, details, epg, playback) goes through that
 * instance. connect either re-authenticates a saved account and activates it, or adds a new one.
 * Imported playlists are written to files/playlists/<uuid>.m3u and become m3u accounts through the
 * same add path. History and progress are read for the current viewer profile.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.*;

/**
 * The page's library: saved accounts (private prefs "tvmorph-accounts"), one Xtream for the active
 * account so its caches live on, history, progress and imported playlist files. One per process;
 * safe from any thread.
 */
final class IptvStore {
  /**
   * 8 << 20 is 8,388,608 bytes (8 MiB), the cap on imported playlists before they are saved.
   */
  static final int PLAYLIST_LIMIT = 8 << 20;
  private static IptvStore instance;
  private final Context c;
  /**
   * This is the cached client for the active account. xtreamId records which account it was built
   * for, and both are cleared when that account is removed.
   */
  private Xtream xtream; private String xtreamId = "";
  private IptvStore(Context c) { this.c = c; }
  /** Kept per application context, so a process holds exactly one store. */
  static synchronized IptvStore get(Context context) { Context app = context.getApplicationContext(); if (instance == null || instance.c != app) instance = new IptvStore(app); return instance; }
  private SharedPreferences prefs() { return c.getSharedPreferences("tvmorph-accounts", Context.MODE_PRIVATE); }
  /**
   * Each call parses a fresh array, so changes to it are kept only when written back with
   * putString.
   */
  private synchronized JSONArray saved() throws JSONException { return new JSONArray(prefs().getString("accounts", "[]")); }
  synchronized String activeId() { return prefs().getString("active", ""); }
  /**
   * This is the viewer profile that keys history and progress, or "default" when none is set.
   */
  private String profile() { return UiSettings.prefs(c).getString("viewerId", "default"); }
  /**
   * This is a linear search by id. An unknown id throws an IOException with a localized message,
   * which the callers pass on to the page.
   */
  private JSONObject find(String id) throws Exception {
    JSONArray a = saved(); for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
    throw new IOException(UiSettings.text(c, "الحساب غير موجود.", "Account not found."));
  }
  /**
   * The result holds only id, name and type, so the stored config never reaches the account list
   * or removal answers.
   */
  private static JSONObject brief(JSONObject a) throws JSONException { return new JSONObject().put("id", a.getString("id")).put("name", a.optString("name")).put("type", a.optString("type")); }
  private synchronized Xtream xtream() throws Exception {
    String id = activeId();
    if (id.isEmpty()) throw new IOException(UiSettings.text(c, "لا يوجد حساب متصل. أضف حسابًا أولًا.", "No account is connected. Add an account first."));
    // When the active id differs from the cached one, a new Xtream is built and the old one's
    // caches are dropped.
    if (xtream == null || !id.equals(xtreamId)) { xtream = new Xtream(find(id).getJSONObject("config")); xtreamId = id; }
    return xtream;
  }

  /** A named saved account is re-checked before it becomes active; a failure keeps the previous one. */
  JSONObject connect(JSONObject data) throws Exception {
    String id = data.optString("accountId");
    // auth runs before activate, so if it throws, "active" and the cached client stay on the
    // previous account.
    if (!id.isEmpty()) { Xtream x = new Xtream(find(id).getJSONObject("config")); return activate(id, x, x.auth()); }
    return add(new Xtream(data), data.optString("name"), data.optString("type"), UUID.randomUUID().toString());
  }
  // The config is saved after auth, which may record the provider's HTTP profile in it.
  private JSONObject add(Xtream x, String name, String type, String id) throws Exception {
    JSONObject auth = x.auth();
    // The name falls back to the provider's name and then to "My TV". Any type other than m3u or
    // portal is stored as "xtream", so "" becomes "xtream".
    JSONObject account = new JSONObject().put("id", id).put("name", name.isEmpty() ? auth.optString("name", "My TV") : name).put("type", type.equals("m3u") || type.equals("portal") ? type : "xtream").put("config", x.config);
    // The read, append and write run under the lock so that two concurrent adds cannot overwrite
    // each other's account.
    synchronized (this) { prefs().edit().putString("accounts", saved().put(account).toString()).apply(); }
    return activate(id, x, auth);
  }
  /**
   * This writes the new active id, caches the client, and adds accountId to the auth object it
   * returns.
   */
  private synchronized JSONObject activate(String id, Xtream x, JSONObject auth) throws JSONException { prefs().edit().putString("active", id).apply(); xtream = x; xtreamId = id; return auth.put("accountId", id); }
  synchronized JSONObject accounts() throws Exception {
    JSONArray a = saved(), out = new JSONArray(); String active = activeId();
    // Each saved account is reported briefly, with an active flag matched against the stored
    // active id.
    for (int i = 0; i < a.length(); i++) out.put(brief(a.getJSONObject(i)).put("active", a.getJSONObject(i).getString("id").equals(active)));
    return new JSONObject().put("accounts", out).put("active", active);
  }
  JSONObject removeAccount(String accountId) throws Exception {
    JSONObject removed;
    synchronized (this) {
      // find throws first for an unknown id, so nothing is written.
      removed = brief(find(accountId)); JSONArray a = saved(), kept = new JSONArray();
      for (int i = 0; i < a.length(); i++) if (!a.getJSONObject(i).getString("id").equals(accountId)) kept.put(a.getJSONObject(i));
      SharedPreferences.Editor e = prefs().edit().putString("accounts", kept.toString());
      // Removing the active account also clears the cached client, so the next catalog call fails
      // with "no account".
      if (accountId.equals(activeId())) { e.remove("active"); xtream = null; xtreamId = ""; }
      e.apply();
    }
    // The activity is told after the lock is released.
    IptvActivity.savedAccountRemoved(removed); return removed;
  }
  private File playlist(String id) { return new File(new File(c.getFilesDir(), "playlists"), id + ".m3u"); }
  // Only a store-made id names a file, so the page can't point outside the playlist folder.
  JSONObject removePlaylistFile(String accountId) throws Exception { return new JSONObject().put("removed", accountId.matches("[0-9a-f-]+") && playlist(accountId).delete()); }
  JSONObject accountInfo(JSONObject data) throws Exception {
    // An empty accountId means the active account.
    String id = data.optString("accountId"); if (id.isEmpty()) id = activeId();
    // The active account reuses the cached client. Any other account gets a client built just for
    // this call, and the active account does not change.
    return (id.equals(activeId()) ? xtream() : new Xtream(find(id).getJSONObject("config"))).auth().put("accountId", id);
  }
  synchronized JSONObject summary() throws Exception {
    String id = activeId();
    // "account" is JSON null when no account is active.
    return new JSONObject().put("account", id.isEmpty() ? JSONObject.NULL : brief(find(id))).put("connected", !id.isEmpty()).put("profileId", profile());
  }

  JSONObject categories(String kind) throws Exception { return new JSONObject().put("rows", xtream().categories(kind)); }
  /** limit > 0 asks for a category preview; kind "episodes" gives a series' episodes. */
  JSONObject list(JSONObject data) throws Exception {
    Xtream x = xtream(); String kind = data.optString("kind", "live"), category = data.optString("category");
    // Episodes are looked up by series id, and the category is ignored.
    if (kind.equals("episodes")) return new JSONObject().put("rows", x.episodes(data.optString("id")));
    // A preview returns the client's own object, without the total added below.
    if (data.optInt("limit") > 0) return x.preview(kind, category, data.optInt("limit"));
    // The total is the row count of the full list.
    JSONArray rows = x.list(kind, category); return new JSONObject().put("rows", rows).put("total", rows.length());
  }
  JSONObject details(JSONObject data) throws Exception { return xtream().details(data); }
  JSONObject epg(String id) throws Exception { return xtream().epg(id); }
  /**
   * This is a no-op until a client for the active account has been built.
   */
  synchronized void refresh() { if (xtream != null) xtream.clearMetadata(); }
  String playback(JSONObject item) throws Exception { return xtream().resolveStream(item); }
  String originalStream(JSONObject item) throws Exception { return xtream().originalStream(item); }
  JSONObject history() throws Exception { return new JSONObject().put("items", PlaybackHistory.list(c, profile())); }
  /** Only items with a saved position are answered, keyed "kind:id". */
  JSONObject progress(JSONArray items) throws Exception {
    JSONObject out = new JSONObject(); String account = PlaybackMemory.account(c, profile());
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject o = items.optJSONObject(i); if (o == null) continue;
      // The returned array holds the position at index 0 and the duration at index 1.
      long[] p = PlaybackMemory.get(c, PlaybackMemory.key(account, o.optString("kind"), o.optString("id")));
      // A position of 0 counts as no saved position, so that item is left out.
      if (p[0] > 0) out.put(o.optString("kind") + ":" + o.optString("id"), new JSONObject().put("position", p[0]).put("duration", p[1]));
    }
    return new JSONObject().put("items", out);
  }

  private IOException tooLarge() { return new IOException(UiSettings.text(c, "القائمة أكبر من الحجم المسموح (8 ميغابايت).", "The playlist is over the supported size limits (8 MiB).")); }
  JSONObject importPlaylistText(String text, String name) throws Exception {
    // The size is measured in UTF-8 bytes, not characters: 5 million Arabic letters take 10
    // million bytes and are rejected.
    byte[] b = text.getBytes(StandardCharsets.UTF_8); if (b.length > PLAYLIST_LIMIT) throw tooLarge(); return importBytes(b, name);
  }
  JSONObject importPlaylist(Uri uri, String name) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[65536];
    // The size is checked after every chunk, so a large stream stops at most 64 KiB past the
    // limit.
    try (InputStream in = c.getContentResolver().openInputStream(uri)) { for (int n; (n = in.read(buf)) > 0;) { out.write(buf, 0, n); if (out.size() > PLAYLIST_LIMIT) throw tooLarge(); } }
    return importBytes(out.toByteArray(), name);
  }
  // The file is named after the new account's id; it is deleted again if the account can't connect.
  private JSONObject importBytes(byte[] b, String name) throws Exception {
    // mkdirs creates the playlists folder on the first import.
    String id = UUID.randomUUID().toString(); File f = playlist(id); f.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(f)) { out.write(b); }
    if (name.isEmpty()) name = "M3U";
    // The same UUID names the file and the account, which is the id format removePlaylistFile
    // accepts.
    try { return add(new Xtream(new JSONObject().put("type", "m3u").put("name", name).put("server", "file:" + id + ".m3u").put("playlistFile", f.getAbsolutePath())), name, "m3u", id); }
    catch (Exception e) { f.delete(); throw e; }
  }
}
