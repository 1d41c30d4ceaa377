/*
 * Picks the UI language for the app and applies it to the context's Resources. resolveLanguage
 * reads the saved choice from Prefs, where "#" or empty means follow the device, and otherwise
 * forces the saved code. The device path maps the JVM default language onto the supported list and
 * falls back to English. On API 24 and later the locale list is read and written, and before that
 * the single locale field. Errors are swallowed and yield an empty or the current language.
 */
package eu.valriza.tools.wifiauto.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

import eu.valriza.tools.wifiauto.prefs.Prefs;

public class LocaleManager {

    private Context context;

    public LocaleManager(Context context) {
        this.context = context;
    }

    /**
     * Example: with nothing stored and a JVM default of "fr", "#" is stored and "fr" is applied
     * and returned. With a default of "ja" the result is "en".
     */
    public static String resolveLanguage(Context context, String caller) {
        String language = "";
        LocaleManager localeManager = null;
        String currentLanguage = "";
        String defaultLanguage = "";
        String storedLanguage = "";
        Prefs preferences = null;
        // If the context or Prefs cannot be read, an empty string is returned and nothing is
        // changed.
        try {
            localeManager = new LocaleManager(context);
            preferences = new Prefs(context);
            currentLanguage = localeManager.getCurrentLanguage();
            defaultLanguage = localeManager.getDefaultLanguage();
            storedLanguage = preferences.getString(Prefs.languageList, "#");
        } catch (Exception e) {
            return language;
        }
        try {
            if (storedLanguage.equals("") || storedLanguage.equals("#")) {
                // The language comes from the JVM default locale, limited to the supported set.
                language = localeManager.getSupportedLanguage(defaultLanguage, caller);
                // An empty value is replaced by "#", so later calls take the follow-device path
                // without rewriting the preference.
                if (storedLanguage.equals("")) {
                    preferences.putString(Prefs.languageList, "#");
                }
                // The update is skipped only when the follow-device marker was already stored and
                // the resources already show that language. On the first run the language is
                // always applied.
                if (storedLanguage.equals("#") && currentLanguage.equals(language)) {
                    return language;
                }
                localeManager.setAppLanguage(language);
            } else {
                language = storedLanguage;
                // This avoids calling updateConfiguration when the saved language is already
                // active.
                if (!currentLanguage.equals(language)) {
                    localeManager.setAppLanguage(language);
                }
            }
        } catch (Exception e) {
            // Falls back to the language the resources already use.
            return currentLanguage;
        }
        return language;
    }

    public String getCurrentLanguage() {
        String language = "";
        Configuration currentConfiguration = null;
        try {
            currentConfiguration = context.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = getFirstLocale(currentConfiguration).getLanguage();
            } else {
                language = getLocale(currentConfiguration).getLanguage();
            }
        } catch (Exception e) {
        }
        return language;
    }

    /**
     * Matching is on bare language codes, so "pt" covers any region. Anything else, including an
     * empty string, becomes "en". The caller argument does not affect the result.
     */
    public String getSupportedLanguage(String language, String caller) {
        String result = "";
        try {
            if (language.equals("en") || language.equals("de")
                    || language.equals("es") || language.equals("fr")
                    || language.equals("it") || language.equals("pl")
                    || language.equals("pt") || language.equals("ru")
                    || language.equals("uk")) {
                result = language;
            } else {
                result = "en";
            }
        } catch (Exception e) {
        }
        return result;
    }

    public Locale getLocale(Configuration configuration) {
        return configuration.locale;
    }

    public void setLocale(Configuration configuration, Locale locale) {
        configuration.locale = locale;
    }

    /**
     * An empty code leaves the configuration untouched. Otherwise a fresh Configuration carrying
     * only the locale is passed to updateConfiguration on this context's resources.
     */
    public void setAppLanguage(String language) {
        try {
            Resources resources = context.getResources();
            if (!language.equals("")) {
                Locale locale = new Locale(language);
                Configuration configuration = new Configuration();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setFirstLocale(configuration, locale);
                } else {
                    setLocale(configuration, locale);
                }
                context.getResources().updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        } catch (Exception e) {
        }
    }

    public String getDefaultLanguage() {
        String language = "";
        try {
            language = Locale.getDefault().getLanguage();
        } catch (Exception e) {
        }
        return language;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public Locale getFirstLocale(Configuration configuration) {
        return configuration.getLocales().get(0);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void setFirstLocale(Configuration configuration, Locale locale) {
        configuration.setLocale(locale);
    }

}
