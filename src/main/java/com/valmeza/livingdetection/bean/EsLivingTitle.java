/*
 * Turns the numeric tip codes of the detection flow, passed as strings, into display text and into
 * a coarser prompt enum. getTitleWithTitleEnum picks a string resource for a code and passes it to
 * getLanguage. getLanguage reads that resource in the locale held by EsLivingDetectionManager
 * rather than the device locale. transEnum maps the same codes to LivingTitleEnum on its own,
 * without touching resources. Both lookups depend on static state in EsLivingDetectionManager, and
 * getLanguage needs its context to be set first.
 */
package com.valmeza.livingdetection.bean;

import android.content.Context;
import android.content.res.Configuration;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.ifaa.esfaceauth.R;

public class EsLivingTitle {

    public enum LivingTitleEnum {
        NONE,
        BLINK,
        CLOSE_SCREEN,
        FARAWAY_SCREEN,
        GOOD,
        MUCH_FACE,
        NOD,
        OPEN_MOUSE,
        SHAKE_HEAD,
        STAY,
        ENV_LIGHT
    }


    /**
     * Matches the exact string, so "07" or " 7" fall to the error text. Code "16" has no case and
     * also gets the error text. A null tipCode throws, because a switch on a String dereferences
     * it. For example, "11" selects living_title_shake_head, and that text is then resolved in the
     * current SDK locale.
     */
    public static String getTitleWithTitleEnum(String tipCode) {

        int titleRes;
        switch (tipCode) {
            case "0":
                titleRes = R.string.living_title_initializing;
                break;
            case "1":
                titleRes = R.string.living_title_stay;
                break;
            case "2":
                titleRes = R.string.living_title_no_face;
                break;
            case "3":
                titleRes = R.string.living_title_much_face;
                break;
            case "4":
                titleRes = R.string.living_title_more_light;
                break;
            case "5":
                titleRes = R.string.living_title_less_light;
                break;
            case "6":
                titleRes = R.string.living_title_face_screen;
                break;
            case "7":
                titleRes = R.string.living_title_detecting;
                break;
            case "8":
                titleRes = R.string.living_title_close_screen;
                break;
            case "9":
                titleRes = R.string.living_title_faraway_screen;
                break;
            case "10":
                titleRes = R.string.living_title_blink;
                break;
            case "11":
                titleRes = R.string.living_title_shake_head;
                break;
            case "12":
                titleRes = R.string.living_title_nod;
                break;
            case "13":
                titleRes = R.string.living_title_open_mouse;
                break;

            case "14":
                titleRes = R.string.living_title_living_success;
                break;
            case "15":
                titleRes = R.string.living_title_envir_too_bright;
                break;
            case "17":
                titleRes = R.string.living_title_close_mouse;
                break;
            case "18":
                titleRes = R.string.living_title_open_eye;
                break;
            case "19":
                titleRes = R.string.living_title_move_to_center;
                break;
            case "20":
                titleRes = R.string.living_title_colorful_detecting;
                break;

            case "21":
                titleRes = R.string.living_title_before_colorful_detecting;
                break;
            case "100":
                titleRes = R.string.living_title_process;
                break;
            case "101":
                titleRes = R.string.living_title_done;
                break;
            default:
                titleRes = R.string.living_title_error;
                break;
        }
        return getLanguage(titleRes);
    }

    /**
     * Copies the app configuration before setting the locale, so the shared Resources
     * configuration is left unchanged. Each call builds a new configuration context, so the lookup
     * always follows the latest value of EsLivingDetectionManager.currentLocale. A null context
     * throws at the first line.
     */
    public static String getLanguage(int titleRes) {
        Context context = EsLivingDetectionManager.context;
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(EsLivingDetectionManager.currentLocale);
        context = context.createConfigurationContext(configuration);
        return context.getResources().getString(titleRes);
    }

    /**
     * Starts at NONE, so any code without a case, such as "0", "2" or "14", yields NONE. The
     * grouped cases 7 and 20 to 24 set the same value explicitly.
     */
    public static LivingTitleEnum transEnum(String tipCode) {
        LivingTitleEnum livingTitleEnum = LivingTitleEnum.NONE;

        switch (tipCode) {
            case "7":
            case "20":
            case "21":
            case "22":
            case "23":
            case "24":
                livingTitleEnum = LivingTitleEnum.NONE;
                break;
            // Distance prompts use the same codes as the text mapping: "8" gets close_screen text
            // and CLOSE_SCREEN, and "9" gets faraway text and FARAWAY_SCREEN.
            case "8":
                livingTitleEnum = LivingTitleEnum.CLOSE_SCREEN;
                break;
            case "9":
                livingTitleEnum = LivingTitleEnum.FARAWAY_SCREEN;
                break;
            case "1":
                livingTitleEnum = LivingTitleEnum.STAY;
                break;
            case "3":
                livingTitleEnum = LivingTitleEnum.MUCH_FACE;
                break;
            case "10":
                livingTitleEnum = LivingTitleEnum.BLINK;
                break;
            case "11":
                livingTitleEnum = LivingTitleEnum.SHAKE_HEAD;
                break;
            case "12":
                livingTitleEnum = LivingTitleEnum.NOD;
                break;
            case "13":
                livingTitleEnum = LivingTitleEnum.OPEN_MOUSE;
                break;
            // Only "15" maps to ENV_LIGHT. The light codes "4" and "5" have their own text in
            // getTitleWithTitleEnum, but here they fall through to NONE.
            case "15":
                livingTitleEnum = LivingTitleEnum.ENV_LIGHT;
                break;
        }

        return livingTitleEnum;
    }
}
