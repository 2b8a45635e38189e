package local.tvmorph.tv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Extracts one year only, from a leading year in the date fields or a bracketed year in the name. */
final class ReleaseYear {
    /**
     * Date fields are tried in this order, and the first leading year in 1900–2099 wins.
     * "2023-05-01" gives 2023, but "20231" gives nothing. Returns "" when no year is found.
     */
    static String from(JSONObject item) {
        if(item == null) return "";
        String[] fields = {"year", "releaseDate", "releasedate", "release_date", "released", "premiered"};
        Pattern prefix = Pattern.compile("^((?:19|20)[0-9]{2})(?:$|[-/ ])");
        for(String field : fields) {
            String raw = item.optString(field, "").trim();
            Matcher matcher = prefix.matcher(raw);
            if(matcher.find()) return matcher.group(1);
        }
        // In the name, "Film (1999)" gives 1999. The closing bracket must be followed by
        // whitespace or the end of the name.
        Matcher delimited = Pattern.compile("[\\[(]((?:19|20)[0-9]{2})[\\])](?:\\s|$)")
            .matcher(item.optString("name", ""));
        return delimited.find() ? delimited.group(1) : "";
    }
}
