/*
 * Holds one parsed block of a test file: its content lines joined by newlines and the set of tags
 * that came before it.
 */
package org.meldalia.fatworm.test.plaintext;

import java.util.HashSet;
import java.util.Set;

public class Block {

    private StringBuilder content;
    private Set<Tag> tags;

    public Block() {
        content = new StringBuilder();
        tags = new HashSet<Tag>();
    }
    
    public void addLine(String line) {
        content.append(line).append('\n');
    }

    public void addTag(Tag tag) {
        tags.add(tag);
    }

    public String getContent() {
        // Trimming drops the newline added by addLine, so a one-line block returns just that line.
        return content.toString().trim();
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public boolean hasTag(Tag tag) {
        return tags.contains(tag);
    }
}
