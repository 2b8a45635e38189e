package local.tvmorph.tv;

import android.util.JsonReader;
import android.util.JsonToken;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Streams a provider's JSON array row by row, so a large catalog is never held as text. */
final class ProviderCatalog {
  interface Mapper { JSONObject map(JSONObject row) throws JSONException; }
  static final class Result { JSONArray rows = new JSONArray(); int total; boolean complete; }
  /** maxRows 0 keeps every mapped row; rows the mapper returns null for are neither kept nor counted. */
  static Result read(InputStream in, int maxRows, Mapper mapper) throws Exception {
    JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8)); reader.setLenient(true);
    Result result = new Result();
    if (reader.peek() != JsonToken.BEGIN_ARRAY) throw new IOException("المزوّد لم يرجع قائمة صالحة.");
    reader.beginArray();
    // Once maxRows rows are kept, reading stops at the next element, so total is then only a lower
    // bound and complete stays false.
    while (reader.hasNext()) {
      if (maxRows > 0 && result.rows.length() >= maxRows) return result;
      Object value = value(reader);
      JSONObject row = value instanceof JSONObject ? mapper.map((JSONObject) value) : null;
      if (row != null) { result.rows.put(row); result.total++; }
    }
    result.complete = true; return result;
  }
  static Object value(JsonReader r) throws IOException, JSONException {
    switch (r.peek()) {
      case BEGIN_OBJECT: { JSONObject o = new JSONObject(); r.beginObject(); while (r.hasNext()) o.put(r.nextName(), value(r)); r.endObject(); return o; }
      case BEGIN_ARRAY: { JSONArray a = new JSONArray(); r.beginArray(); while (r.hasNext()) a.put(value(r)); r.endArray(); return a; }
      case BOOLEAN: return r.nextBoolean();
      case NULL: r.nextNull(); return JSONObject.NULL;
      // Numbers stay text, which optString and optLong read alike.
      default: return r.nextString();
    }
  }
}
