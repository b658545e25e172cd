/*
 * Fixed tags are single instances registered in allTags by the private constructor, so getTag
 * returns the same object and hash sets match them by identity. Three parameterised forms
 * ("@partially ordered by columns", "@time limit", "@this testcase worth") each get a new
 * unregistered Tag holding the lowercased text after '@'. toString restores the '@' form that
 * FatFileWriter writes.
 */
package org.meldalia.fatworm.test.plaintext;

import java.util.ArrayList;

public class Tag {
    private static ArrayList<Tag> allTags;

    public static final Tag NEW_THREAD;
    public static final Tag UNORDERED_SELECT;
    public static final Tag ORDERED_SELECT;
    public static final Tag COMMIT_AFTER;
    public static final Tag ROLLBACK_AFTER;
    public static final Tag TEST_CASE;
    public static final Tag AUTO_COMMIT;
    public static final Tag NO_AUTO_COMMIT;

    public String str;

    static {
        // Must come before the constants, because their constructor adds each one to this list.
        allTags = new ArrayList<Tag>();
        NEW_THREAD = new Tag("NEW_THREAD");
        // The file text for this tag is "@UN_ORDERED_SELECT", not the field name.
        UNORDERED_SELECT = new Tag("UN_ORDERED_SELECT");
        ORDERED_SELECT = new Tag("ORDERED_SELECT");
        COMMIT_AFTER = new Tag("COMMIT_AFTER");
        ROLLBACK_AFTER = new Tag("ROLLBACK_AFTER");
        TEST_CASE = new Tag("TEST_CASE");
        AUTO_COMMIT = new Tag("AUTO_COMMIT");
        NO_AUTO_COMMIT = new Tag("NO_AUTO_COMMIT");
    }

    private Tag(String str) {
        this.str = str;
        allTags.add(this);
    }
    
    // for parameterised tags, not registered in allTags
    private Tag() {
    }

    public static Tag getTag(String s) {
        if (s.toLowerCase().startsWith("@partially ordered by columns")) {
            Tag t = new Tag();
            // Drops the '@', e.g. "@Time Limit 5" gives str "time limit 5".
            t.str = s.toLowerCase().substring(1);
            return t;
        }
        if (s.toLowerCase().startsWith("@time limit")) {
            Tag t = new Tag();
            t.str = s.toLowerCase().substring(1);
            return t;
        }
        if (s.toLowerCase().startsWith("@this testcase worth")) {
            Tag t = new Tag();
            t.str = s.toLowerCase().substring(1);
            return t;
        }
        // Only the first whitespace-separated word is compared, ignoring case, so "@commit_after
        // now" yields COMMIT_AFTER; no match returns null.
        String[] parts = s.split("\\s+", 2);
        for (Tag tag : allTags) {
            if (parts[0].equalsIgnoreCase("@" + tag.str))
                return tag;
        }
        return null;
    }

    @Override
    public String toString() {
        return "@".concat(str);
    }
}
