/*
 * Decides from an activity class name whether an activity looks like a TV input or source
 * selector, and ranks the ones that match. matches first rejects any name containing a blocked
 * word, such as reset, keyboard or permission, and only then looks for a selector keyword in the
 * last dotted segment. rank orders the matches from 1 to 3.
 */
package local.tvmorph.tv;

import java.util.Locale;

/** Recognises TV input/source selector activities by their class name. */
final class SourceSelectorPolicy {
    static boolean matches(String activityName) {
        if(activityName == null) return false;
        String name = activityName.toLowerCase(Locale.ROOT);
        String leaf = name.substring(name.lastIndexOf('.') + 1);
        // The blocked words are tested against the whole lowercased name, package included.
        if(!name.matches(".*(factory|reset|recovery|format|wipe|engineering|inputmethod|keyboard|languageandinput|externalsources|external_sources|unknown|install|specialaccess|permission|applications|\\.apps\\.|test).*")) {
            return leaf.matches(".*(?:inputsource|sourceinput|sourceselect|selectsource|sourceswitch|switchsource|sourcepicker|sourcelist|sourcemenu|tvinput|inputselect|selectinput|inputswitch|switchinput|inputpicker|inputspanel|inputpanel|inputlist|sourceactivity|sourcesactivity).*");
        }
        return false;
    }

    static int rank(String activityName) {
        if(!matches(activityName)) return 0;
        String name = activityName.toLowerCase(Locale.ROOT);
        // Examples: InputSourcePickerActivity ranks 3, InputSourceSettings ranks 1 and
        // InputSourceActivity ranks 2; a name that does not match ranks 0.
        return name.matches(".*(picker|select|menu|switch|list).*") ? 3 : name.contains("settings") ? 1 : 2;
    }
}
