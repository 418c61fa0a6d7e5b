/*
 * Holds one filter rule: the event field to read, how to compare it, the expected texts and an id.
 * The Field and Comparison enums carry numeric codes that fromCode maps back to constants. Their
 * display maps are TreeMaps keyed by code, so spinners built from them list entries in code order
 * and hand codes back as item ids. ValueType tells whether a comparison needs any expected texts.
 */
package com.ralralor.copyevents.filter;

import android.content.Context;

import com.ralralor.copyevents.R;

import java.util.List;
import java.util.TreeMap;

public class Filter {
    public long id;
    public Field field;
    public Comparison comparison;
    /**
     * Expected texts; EventMatcher treats a match against any one of them as a match.
     */
    public List<String> values;

    public enum Field {
        /**
         * Codes are not contiguous: 4 is not used, so fromCode(4) returns null.
         */
        Name(1),
        Description(2),
        Location(3),
        Details(5),
        Attendee(6),
        /**
         * Only this constant carries an info string; the others store 0, meaning none.
         */
        Organizer(7, R.string.filter_field_organizer_info);

        private final int code;
        private final int infoResId;

        Field(int code) {
            this.code = code;
            this.infoResId = 0;
        }

        Field(int code, int infoResId) {
            this.code = code;
            this.infoResId = infoResId;
        }

        public int getCode() {
            return code;
        }

        public String getLabel(Context context) {
            switch (this) {
                case Name:
                    return context.getString(R.string.filter_field_name);

                case Description:
                    return context.getString(R.string.filter_field_description);

                case Location:
                    return context.getString(R.string.filter_field_location);

                case Details:
                    return context.getString(R.string.filter_field_details);

                case Attendee:
                    return context.getString(R.string.filter_field_attendee);

                case Organizer:
                    return context.getString(R.string.filter_field_organizer);
            }

            // Reached only by a constant without a case above, which then shows its enum name.
            return toString();
        }

        public String getInfo(Context context) {
            // Returns null when there is no info, which the edit dialog uses to hide its info
            // line.
            return this.infoResId == 0 ? null : context.getString(this.infoResId);
        }

        /**
         * Linear search over the constants; an unknown code returns null, so callers must pass a
         * known code before using the result.
         */
        public static Field fromCode(long code) {
            for (Field field : values()) {
                if (field.code == code) {
                    return field;
                }
            }

            return null;
        }

        public static TreeMap<Long, String> getDisplayNames(Context context) {
            TreeMap<Long, String> fields = new TreeMap<Long, String>();
            for (Field field : Field.values()) {
                // Fields with info text get " (*)" appended to their label; the keys sort as 1, 2,
                // 3, 5, 6, 7.
                fields.put((long) field.code, field.getLabel(context) + (field.infoResId == 0 ? "" : " (*)"));
            }
            return fields;
        }
    }

    public enum Comparison {
        /**
         * The third argument marks basic comparisons, the only ones getBasicLabels offers;
         * EndsWith, DoesNotEndWith, Matches and DoesNotMatch are not basic.
         */
        Contains(1, ValueType.MultipleText, true),
        DoesNotContain(2, ValueType.MultipleText, true),
        Equals(3, ValueType.MultipleText, true),
        DoesNotEqual(4, ValueType.MultipleText, true),
        StartsWith(5, ValueType.MultipleText, true),
        DoesNotStartWith(6, ValueType.MultipleText, true),
        EndsWith(7, ValueType.MultipleText, false),
        DoesNotEndWith(8, ValueType.MultipleText, false),
        Matches(9, ValueType.MultipleText, false),
        DoesNotMatch(10, ValueType.MultipleText, false),
        /**
         * ValueType.None means the comparison checks only whether the text is blank and needs no
         * expected texts.
         */
        IsBlank(11, ValueType.None, true),
        IsNotBlank(12, ValueType.None, true);

        private final int code;
        private final ValueType valueType;
        private final boolean basic;

        Comparison(int code, ValueType valueType, boolean basic) {
            this.code = code;
            this.valueType = valueType;
            this.basic = basic;
        }

        public int getCode() {
            return code;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public boolean isBasic() {
            return basic;
        }

        public String getLabel(Context context) {
            switch (this) {
                case Contains:
                    return context.getString(R.string.filter_comparison_contains);

                case DoesNotContain:
                    return context.getString(R.string.filter_comparison_does_not_contain);

                case Equals:
                    return context.getString(R.string.filter_comparison_equals);

                case DoesNotEqual:
                    return context.getString(R.string.filter_comparison_does_not_equal);

                case StartsWith:
                    return context.getString(R.string.filter_comparison_starts_with);

                case DoesNotStartWith:
                    return context.getString(R.string.filter_comparison_does_not_start_with);

                case EndsWith:
                    return context.getString(R.string.filter_comparison_ends_with);

                case DoesNotEndWith:
                    return context.getString(R.string.filter_comparison_does_not_end_with);

                case Matches:
                    return context.getString(R.string.filter_comparison_matches);

                case DoesNotMatch:
                    return context.getString(R.string.filter_comparison_does_not_match);

                case IsBlank:
                    return context.getString(R.string.filter_comparison_is_blank);

                case IsNotBlank:
                    return context.getString(R.string.filter_comparison_is_not_blank);
            }

            return toString();
        }

        public static Comparison fromCode(long code) {
            for (Comparison comparison : values()) {
                if (comparison.code == code) {
                    return comparison;
                }
            }

            return null;
        }

        /**
         * Holds codes 1 to 6, 11 and 12; keying by code lets a spinner item id go straight back
         * through fromCode.
         */
        public static TreeMap<Long, String> getBasicLabels(Context context) {
            TreeMap<Long, String> comparisons = new TreeMap<Long, String>();
            for (Comparison comparison : Comparison.values()) {
                if (comparison.isBasic()) {
                    comparisons.put((long) comparison.code, comparison.getLabel(context));
                }
            }
            return comparisons;
        }
    }

    public enum ValueType {
        None,
        MultipleText,
    }
}
