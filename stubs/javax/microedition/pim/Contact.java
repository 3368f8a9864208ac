/* Stand-in (see PIM): one contact, with its name, phone and e-mail fields. */
package javax.microedition.pim;

public interface Contact {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int TEL = 115;

    int countValues(int field);

    String getString(int field, int index);
}
