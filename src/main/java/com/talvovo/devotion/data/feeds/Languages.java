package com.talvovo.devotion.data.feeds;

import androidx.annotation.Keep;

import com.talvovo.devotion.data.reader.BookMeta;
import com.talvovo.devotion.util.AssetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
The list of languages and information
 */
@Keep
public final class Languages {
    @com.google.gson.annotations.SerializedName("enabled")
    @Keep
    public boolean enabled;
    @com.google.gson.annotations.SerializedName("languages")
    @Keep
    private List<Language> languages;

    /**
     * Loads feeds/<feedName>.json from assets and drops disabled languages and versions. Unless
     * showOnlineOnly is set, it then puts matching offline bibles at the front.
     */
    public static List<Language> get(final String feedName, final boolean showOnlineOnly) {
        //Load in the feed language information
        final String fileName = String.format("feeds/%s.json", feedName);
        final List<Language> languages = getLanguages(fileName);

        //Apply the enabled feature at each level. This means if there
        //are no language items, or versions items, they will end up
        //with no info. We go backwards so we can delete on the fly
        for (int i = languages.size() - 1; i >= 0; i--) {
            // The loops run backwards so a removal never shifts entries that are still to be
            // visited.
            final Language language = languages.get(i);
            if (language.enabled) {
                final List<Version> versions = language.versions;

                //Check the versions
                for (int v = versions.size() - 1; v >= 0; v--) {
                    final Version version = versions.get(v);
                    if (!version.enabled) {
                        // Version has no equals override, so removing by object deletes exactly
                        // this entry.
                        versions.remove(version);
                    }
                }
            } else {
                languages.remove(language);
            }
        }

        //If requested, add offline text items from the android system
        if (!showOnlineOnly) {
            //First, find all the available bibles
            final List<BookMeta> bibles = BookMeta.getBibles(true);

            //Then find the system locales
            final Locale[] locales = Locale.getAvailableLocales();

            // Several locales can share one language, for example en_US and en_GB. After the first
            // pass adds the language and version, later passes find both and add nothing.
            for (final Locale locale : locales) {
                for (final BookMeta bible : bibles) {
                    //If the language matches the bible language
                    if (locale.getLanguage().equals(new Locale(bible.language).getLanguage())) {
                        //Search the array for the language
                        boolean ordered = true;
                        for (final Language language : languages) {
                            // Codes are compared without regard to case. The locale check above
                            // compares normalized Locale languages instead.
                            if (bible.language.toLowerCase().equals(language.code.toLowerCase())) {
                                //Match the bible to the versions of the
                                //language. If we couldn't find a
                                //match, we'll add it to the front
                                ordered = true;
                                for (final Version version : language.versions) {
                                    // A bible counts as already listed if its code matches bgCode
                                    // or code, or its title matches.
                                    if (bible.code.equals(version.bgCode) ||
                                            bible.code.equals(version.code) ||
                                            bible.title.equals(version.title)) {
                                        ordered = false;
                                    }
                                }

                                //If we didn't find the given version,
                                //create an entry and add it to the front
                                if (ordered) {
                                    // Offline versions go in at index 0 so they show ahead of the
                                    // feed's own versions.
                                    language.versions.add(0, getVersion(bible));
                                }

                                //We're done with searching the languages
                                ordered = false;
                                // A matched language leaves ordered false, so no new language is
                                // created below.
                                break;
                            }
                        }

                        //If we didn't find the given language,
                        //create an entry and add it to the front
                        if (ordered) {
                            // The id is the list size before insertion. For example, with 12
                            // languages the new id is "12".
                            final Language language = getLanguage(bible, locale, languages.size());
                            language.versions.add(0, getVersion(bible));
                            languages.add(0, language);
                        }
                    }
                }
            }
        }

        //Return the filtered languages
        return languages;
    }

    //Converts the given bible meta info into an language object
    private static Language getLanguage(final BookMeta meta, final Locale locale, final int i) {
        // The name is in the default locale's language, and the title is in the locale's own
        // language.
        final Language language = new Language();
        language.id = String.valueOf(i);
        language.code = meta.language;
        language.enabled = true;
        language.name = locale.getDisplayName();
        language.title = locale.getDisplayName(locale);
        language.versions = new ArrayList<>();
        return language;
    }

    /**
     * On a read error this returns an empty, modifiable list, so get() can still filter it and add
     * to it.
     */
    private static List<Language> getLanguages(final String fileName) {
        try (final InputStream inStream = AssetUtils.openAsset(fileName);
             final InputStreamReader reader = new InputStreamReader(inStream)) {
            final Languages root = new com.google.gson.Gson().fromJson(reader, Languages.class);
            return root.languages;
        } catch (final IOException ie) {
            timber.log.Timber.e(ie);
        }

        //If we got here, return an empty list
        return new ArrayList<>(0);
    }

    private static Version getVersion(final BookMeta meta) {
        final Version version = new Version();
        version.enabled = true;
        // Every offline version gets the same id "31" and bgCode "OFFLINE", with both code and
        // version set to the bible code.
        version.id = "31";
        version.bgCode = "OFFLINE";
        version.code = version.version = meta.code;
        version.title = meta.title;
        return version;
    }
}
