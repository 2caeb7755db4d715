/*
 * Static helpers shared by view code, holding no state of their own. Theme lookups all go through
 * resolveThemeValue: callers either get a default when the attribute is missing or get an
 * IllegalArgumentException from getRequiredThemeValue. The readers for color lists and drawables
 * try the attribute's resource id first and fall back to the typed array. Other helpers cover tint
 * and color math, Material shape and elevation, and animation. A group of date helpers works on
 * compact ddMMyyyy strings: they convert to and from that form and build Russian month and age
 * text from it.
 */
package app.ui.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewParent;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;
import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.firebase.components.Component;
import com.google.firebase.platforminfo.LibraryVersionComponent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class ViewUtils {
    /**
     * Acts only when the background is a MaterialShapeDrawable. It calls setInterpolation() only when the stored value differs, so
     * repeated calls with the same value do nothing.
     */
    public static void setShapeInterpolation(View view, float interpolation) {
        Drawable background = view.getBackground();
        if (background instanceof MaterialShapeDrawable) {
            MaterialShapeDrawable materialShapeDrawable = (MaterialShapeDrawable) background;
            if (materialShapeDrawable.getInterpolation() != interpolation) {
                materialShapeDrawable.setInterpolation(interpolation);
            }
        }
    }

    /**
     * resolveAttribute follows references to the final value because resolveRefs is true. A null
     * return means the theme does not define the attribute, and every caller below treats that as
     * missing.
     */
    public static TypedValue resolveThemeValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value;
        }
        return null;
    }

    /**
     * The raw data word is returned whatever the value's type, so the caller must know how to read
     * it.
     */
    public static int getThemeIntOrDefault(Context context, int attr, int defaultValue) {
        TypedValue value = resolveThemeValue(context, attr);
        return value != null ? value.data : defaultValue;
    }

    public static boolean resolveThemeBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = resolveThemeValue(context, attr);
        // A resolved attribute of another type, such as a plain integer, still yields defaultValue
        // rather than being read as a boolean.
        if (value == null || value.type != TypedValue.TYPE_INT_BOOLEAN) {
            return defaultValue;
        }
        return value.data != 0;
    }

    /**
     * Unlike the other theme readers, a missing attribute is fatal here. The exception message
     * names callerName and the attribute's resource name; otherwise the raw data word is returned.
     */
    public static int getRequiredThemeValue(Context context, int attr, String callerName) {
        TypedValue value = resolveThemeValue(context, attr);
        if (value == null) {
            throw new IllegalArgumentException(
                    String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You "
                                    + "can either set the attribute in your theme or update your theme to inherit"
                                    + " from Theme.MaterialComponents (or a descendant).",
                            callerName, context.getResources().getResourceName(attr)));
        }
        return value.data;
    }

    public static PorterDuffColorFilter createTintFilter(
            Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode) {
        // A null result tells the caller to clear the filter, so either a missing tint list or a
        // missing mode means no tint.
        if (tintList == null || tintMode == null) {
            return null;
        }
        // The color follows the drawable's current state set, falling back to transparent when the
        // list has no match and no default.
        final int color = tintList.getColorForState(drawable.getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, tintMode);
    }

    /**
     * A resource id is resolved through the Context so that a selector resource is loaded with its
     * theme. The typed array's own getColorStateList is used when there is no id or that lookup
     * gives null.
     */
    public static ColorStateList readColorStateList(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList result = context.getColorStateList(resourceId);
                if (result != null) {
                    return result;
                }
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * Same order as readColorStateList, but hasValue and getResourceId are read from the
     * TypedArray wrapped inside the TintTypedArray.
     */
    public static android.content.res.ColorStateList readTintColorStateList(
            Context context, TintTypedArray a, int index) {
        if (a.getWrappedTypeArray().hasValue(index)) {
            int resourceId = a.getWrappedTypeArray().getResourceId(index, 0);
            if (resourceId != 0) {
                android.content.res.ColorStateList result =
                        context.getColorStateList(resourceId);
                if (result != null) {
                    return result;
                }
            }
        }
        return a.getColorStateList(index);
    }

    public static int getThemeColor(View v, int attr) {
        // The view's canonical class name is passed as callerName, so a missing attribute produces
        // an error that names the widget.
        return getRequiredThemeValue(v.getContext(), attr, v.getClass().getCanonicalName());
    }

    public static float lerp(float startValue, float endValue, float fraction) {
        // For example, lerp(10, 20, 0.25) = 0.25 * 20 + 0.75 * 10 = 12.5. A fraction outside 0..1
        // extrapolates and is not clamped.
        return fraction * endValue + (1.0F - fraction) * startValue;
    }

    public static int compositeColorWithAlpha(int bottomColor, int topColor, float alpha) {
        // Only the top color's own alpha is scaled before compositing it over bottomColor. For
        // example, a top alpha of 200 with alpha 0.5 becomes 100.
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(topColor, Math.round(Color.alpha(topColor) * alpha)), bottomColor);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Converts year-month-day text with '-' separators into ddMMyyyy, padding the year to 4 digits
     * and the month and day to 2. Tracing "2021-3-5": the first dash at i=4 gives yyyy "2021" and
     * diff=4. The dash at i=6 gives mm padLeft("3", 1) = "03" and dd padLeft("5", 1) = "05", so
     * the result is "05032021". Input with no dash gives "", and input with one dash gives only
     * the year.
     */
    public static String normalizeDateString(String date) {
        String dd = "";
        String mm = "";
        String yyyy = "";
        int diff = 0;
        for (int i = 0, len = date.length(); i < len; i++) {
            if (date.charAt(i) == '-') {
                if (yyyy.length() == 0) {
                    // The pad count 4 - i is the number of missing year digits. When the year is
                    // already 4 or more characters, the count is zero or negative and nothing is
                    // added.
                    yyyy = padLeft(date.substring(0, i), 4 - i);
                    diff = i;
                } else if (mm.length() == 0) {
                    mm = padLeft(date.substring(diff + 1, i), 3 - i + diff);
                    dd = padLeft(date.substring(i + 1, date.length()), 3 - date.length() + i);
                    break;
                }
            }
        }
        return dd + mm + yyyy;
    }

    public static String padLeft(String s, int n) {
        // Adds exactly n zeros; n of zero or less returns s unchanged.
        for (int i = 0; i < n; i++) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Day and month are zero-padded to two digits but the year is not, so formatDate(5, 3, 2021)
     * gives "05032021".
     */
    public static String formatDate(int dd, int mm, int yyyy) {
        String output = "";
        if (dd < 10) output += "0";
        output += String.valueOf(dd);
        if (mm < 10) output += "0";
        output += String.valueOf(mm);
        output += String.valueOf(yyyy);
        return output;
    }

    public static String toIsoDate(String date) {
        // Only an 8-character ddMMyyyy string is reordered, so "05032021" becomes "2021-03-05".
        // Any other length gives "".
        if (date.length() != 8) {
            return "";
        }
        return date.substring(4, 8) + "-" + date.substring(2, 4) + "-" + date.substring(0, 2);
    }

    public static String getTodayDate() {
        // A new formatter is built on each call, using the device's default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
        return format.format(Calendar.getInstance().getTime());
    }

    public static String getTodayYear() {
        // Characters from index 4 of ddMMyyyy are the year.
        return getTodayDate().substring(4);
    }

    public static String formatAgeText(String dateNow, String birthDate, boolean withIn) {
        // Strings shorter than 8 characters are rejected before parsing.
        if (birthDate.length() < 8) {
            return "";
        }
        String age = " (";
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
        try {
            final Date dateBefore = sdf.parse(birthDate);
            final Date dateAfter = sdf.parse(dateNow);

            // The result is birth minus now, so it is negative for past dates. Only its absolute
            // value is used below, so a future birth date gives the same count.
            final long difference = dateBefore.getTime() - dateAfter.getTime();
            // Long division by the milliseconds in a day truncates before the float conversion, so
            // 400.9 days becomes 400.
            final float daysBetween = (difference / (1000 * 60 * 60 * 24));
            // Years are whole 365-day blocks, and leap days are not treated separately.
            int years = (int) Math.abs(daysBetween) / 365;
            // Zero years gives "Менее года" with no "назад" suffix. Years ending in 5 to 20 (5, 111,
            // 212) always take "лет". Otherwise the last digit decides: 1 gives "год" (21 год), 2 to 4 give "года"
            // (23 года), the rest give "лет".
            if (years == 0) {
                age = " (Менее года";
            } else if ((years % 100 >= 5) && (years % 100 <= 20)) {
                age += years + " лет";
            } else {
                if ((years % 10 == 1)) {
                    age += years + " год";
                } else if ((years % 10 == 2) || (years % 10 == 3) || (years % 10 == 4)) {
                    age += years + " года";
                } else {
                    age += years + " лет";
                }

            }
            // The suffix is added only when withIn is set and at least one year has passed.
            if (years != 0 && withIn) {
                age += " назад";
            }
            age += ")";

        } catch (Exception pe) {
            Log.e("APPLOG", "EXCEPTION_DATE_PARSE: " + pe);
        }
        // A parse failure leaves age at " (", which is shorter than 4 characters, so "" is
        // returned. Any successful result is longer.
        return (age.length() < 4) ? "" : age;
    }

    public static String formatAgeTextFromToday(String birthDate, boolean withIn) {
        return formatAgeText(getTodayDate(), birthDate, withIn);
    }

    /**
     * Returns a set that runs two animators together. One drives the widget's CIRCULAR_REVEAL
     * property to a circle at the given center with maxRadius. The other is the platform clip
     * reveal from the widget's current radius to maxRadius. revealInfo must also be a View,
     * because it is cast for the platform reveal.
     */
    public static Animator createCircularRevealAnimator(
            CircularRevealWidget revealInfo, float centerX, float centerY, float maxRadius) {
        CircularRevealWidget.RevealInfo revealCircle =
                new CircularRevealWidget.RevealInfo(centerX, centerY, maxRadius);
        ObjectAnimator animator = ObjectAnimator.ofObject(revealInfo,
                CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
                CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
                revealCircle);
        CircularRevealWidget.RevealInfo revealInfoData =
                revealInfo.getRevealInfo();
        // The start radius comes from the widget's current reveal info, so that info must already
        // be set.
        if (revealInfoData == null) {
            throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
        }
        float startRadius = revealInfoData.radius;

        Animator circularRevealAnimator =
                ViewAnimationUtils.createCircularReveal(
                        (View) revealInfo,
                        (int) centerX,
                        (int) centerY,
                        startRadius,
                        maxRadius);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator, circularRevealAnimator);
        return animatorSet;
    }

    public static boolean isRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    // Sums the elevations of all ancestor views and stores the total on the drawable when its overlay flag is set and the value changed
    public static void updateParentElevation(View view, MaterialShapeDrawable d) {
        float parentsFullElevation = 0;
        // Runs only when the elevation overlay is enabled. The view's own elevation is not
        // counted, and the walk stops at the first parent that is not a View.
        boolean overlayEnabled = d.isElevationOverlayEnabled();
        if (overlayEnabled) {
            ViewParent parent = view.getParent();
            while (parent instanceof View) {
                final View parentView = (View) parent;
                parentsFullElevation += parentView.getElevation();
                parent = parent.getParent();
            }
            if (d.getParentAbsoluteElevation() != parentsFullElevation) {
                d.setParentAbsoluteElevation(parentsFullElevation);
            }
        }
    }

    public static boolean isLargeFontScale(Context context) {
        float fontScale = context.getResources().getConfiguration().fontScale;
        // Both thresholds are inclusive: 1.3 counts as large, and 2.0 counts as extra large.
        return fontScale >= 1.3F;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        float fontScale = context.getResources().getConfiguration().fontScale;
        return fontScale >= 2;
    }

    /**
     * Only type 1 gives CutCornerTreatment; every other value gives RoundedCornerTreatment.
     */
    public static com.google.android.material.shape.CornerTreatment createByType(int backgroundType) {
        if (backgroundType == 1) {
            return new com.google.android.material.shape.CutCornerTreatment();
        } else {
            return new RoundedCornerTreatment();
        }
    }

    public static Component<?> createComponent(String key, String value) {
        // Delegates to Firebase's LibraryVersionComponent with a fixed version string. The Context
        // variant computes the value through valueProvider instead.
        return LibraryVersionComponent.create(key, value);
    }

    public static Component<?> createContextComponent(String key, LibraryVersionComponent.VersionExtractor<Context> valueProvider) {
        return LibraryVersionComponent.fromContext(key, valueProvider);
    }

    public static PorterDuff.Mode toPorterDuffMode(int attr, PorterDuff.Mode defaultMode) {
        // Only the six codes listed map to a mode; any other value returns defaultMode unchanged.
        switch (attr) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;

            case 5:
                return PorterDuff.Mode.SRC_IN;

            case 9:
                return PorterDuff.Mode.SRC_ATOP;

            case 14:
                return PorterDuff.Mode.MULTIPLY;

            case 15:
                return PorterDuff.Mode.SCREEN;

            case 16:
                return PorterDuff.Mode.ADD;

            default:
                return defaultMode;
        }
    }

    /**
     * Same resource-id-first order as readColorStateList, but drawables are loaded through
     * AppCompatResources.getDrawable before falling back to the typed array.
     */
    public static Drawable readDrawable(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable result = AppCompatResources.getDrawable(context, resourceId);
                if (result != null) {
                    return result;
                }
            }
        }
        return a.getDrawable(index);
    }

    public static String formatRussianDate(String date, boolean isDetailed) {
        // Always asks for the year, which is shown only when the input has 8 characters.
        return formatRussianDateFull(date, isDetailed, true);
    }

    public static String formatRussianDateFull(String date, boolean isDetailed, boolean showYear) {
        // Accepts ddMMyyyy or ddMM. Any other length is returned unchanged.
        if (date.length() != 8 && date.length() != 4) {
            return date;
        }
        String monthNumber = "";
        monthNumber += date.charAt(2);
        monthNumber += date.charAt(3);
        // Non-digit month characters make parseInt throw. A month outside 1..12 matches no case,
        // so "0513" gives just "5".
        int m = Integer.parseInt(monthNumber);
        // The day loses its leading zero: "05" becomes "5".
        String result = String.valueOf(Integer.parseInt(date.substring(0, 2)));
        switch (m) {
            case 1:
                result += " января ";
                break;
            case 2:
                result += " февраля ";
                break;
            case 3:
                result += " марта ";
                break;
            case 4:
                result += " апреля ";
                break;
            case 5:
                result += " мая ";
                break;
            case 6:
                result += " июня ";
                break;
            case 7:
                result += " июля ";
                break;
            case 8:
                result += " августа ";
                break;
            case 9:
                result += " сентября ";
                break;
            case 10:
                result += " октября ";
                break;
            case 11:
                result += " ноября ";
                break;
            case 12:
                result += " декабря ";
                break;
        }
        // The digits from index 4 are appended without leading zeros, and a value of 0 is left
        // out, e.g. "05032021" gives "5 марта 2021"; a ddMM date has none to append.
        if (showYear && date.length() == 8) {
            int year = Integer.parseInt(date.substring(4));
            if (year != 0) {
                result += year;
            }
        }
        if (isDetailed) {
            // When isDetailed is set, a trailing marker is appended after the date text.
            result += " ▼";
        }
        return result;
    }

    /**
     * Finds the longest startDelay plus duration among the items. For example, a delay of 100 with
     * a duration of 300 and a delay of 0 with a duration of 250 give 400.
     */
    public static void playAnimatorsTogether(AnimatorSet set, List<Animator> items) {
        long maxDuration = 0;
        int index = 0;
        final int itemCount = items.size();
        while (index < itemCount) {
            final Animator animator = items.get(index);
            long startDelay = animator.getStartDelay();
            maxDuration = Math.max(maxDuration, startDelay + animator.getDuration());
            index++;
        }
        // This zero-to-zero animator changes nothing but lasts maxDuration, so the set runs at
        // least as long as its longest member.
        ValueAnimator dummy =
                ValueAnimator.ofInt(0, 0);
        dummy.setDuration(maxDuration);
        // The caller's list is changed in place and must allow adding, because the placeholder
        // animator is inserted at index 0.
        items.add(0, dummy);
        set.playTogether(items);
    }

    public static final int floorMod(int x, int y) {
        int r = x % y;
        // Java's % keeps the sign of x, so a negative remainder is shifted up by y. For example,
        // -7 % 3 = -1 gives 2. For positive y the result is in 0..y-1, and y of zero throws
        // ArithmeticException.
        return (r < 0) ? r + y : r;
    }

    public static final <T> kotlin.Lazy<T> createLazy(kotlin.jvm.functions.Function0<? extends T> producer) {
        // A null producer throws with "initializer" as the parameter name. Otherwise Kotlin's
        // default lazy runs the producer once, on first access, under synchronization.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(producer, "initializer");
        return kotlin.LazyKt.lazy(producer);
    }
}
