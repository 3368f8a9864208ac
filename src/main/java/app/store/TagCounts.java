/*
 * Holds a name, a group and an ordered list of tag counts. increment bumps a tag's count or adds
 * it, and summarize turns the list into one string. writeTo and readFrom use the same field order,
 * so a written snapshot can be read back.
 */
package app.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class TagCounts {
    private final String name;
    private final String group;
    /**
     * Each element is an Object[2] of {String tag, Integer count}, kept in the order tags were
     * first added.
     */
    private final Vector counts = new Vector();

    /**
     * Only the Vector is new; the Object[] pairs are shared with the caller's Vector, so later
     * increments show through both.
     */
    public TagCounts(String name, String group, Vector counts) {
        this.name = name;
        this.group = group;
        int n = counts.size();
        for (int i=0; i<n; i++) this.counts.addElement(counts.elementAt(i));
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Searches the list in order and replaces the Integer inside the matching pair, so {"a",2}
     * becomes {"a",3}. A tag not found is added at the end with count 1.
     */
    public void increment(String tag) {
        int n = counts.size();
        for (int i=0; i<n; i++) {
            Object[] v = (Object[]) counts.elementAt(i);
            if (((String)v[0]).equals(tag)) {
                Integer count = (Integer) v[1];
                v[1] = new Integer(count.intValue() + 1);
                return;
            }
        }
        counts.addElement(new Object[] { tag, new Integer(1) });
    }

    /**
     * Returns the live Vector, so a caller's changes alter this object directly.
     */
    public Vector getCounts() {
        return counts;
    }

    /**
     * An empty list gives ""; pairs {"a",2},{"b",1} give "a-2,b-1".
     */
    public String summarize() {
        StringBuffer summary = new StringBuffer();
        int n = counts.size();
        if (n < 1) return "";
        for (int i=0; i<n; i++) {
            Object[] v = (Object[]) counts.elementAt(i);
            String tag = (String) v[0];
            Integer count = (Integer) v[1];
            if (i > 0) summary.append(',');
            summary.append(tag);
            summary.append('-');
            summary.append(count);
        }
        return summary.toString();
    }

    protected static TagCounts readFrom(DataInputStream input) throws IOException {
        String name = input.readUTF();
        String group = input.readUTF();
        int n = input.readInt(), i;
        Vector counts = new Vector();
        for (i=0; i<n; i++) {
            String tag = input.readUTF();
            int count = input.readInt();
            counts.addElement(new Object[] { tag, new Integer(count) });
        }
        return new TagCounts(name, group, counts);
    }

    /**
     * Writes name, group, the number of pairs, then each tag followed by its count; readFrom reads
     * in exactly this order.
     */
    protected void writeTo(DataOutputStream output) throws IOException {
        output.writeUTF(name);
        output.writeUTF(group);
        int n = counts.size();
        output.writeInt(n);
        for (int i=0; i<n; i++) {
            Object[] v = (Object[]) counts.elementAt(i);
            output.writeUTF((String) v[0]);
            output.writeInt(((Integer) v[1]).intValue());
        }
    }
}
