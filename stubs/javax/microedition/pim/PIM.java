/*
 * Stand-in phone book (JSR-75 PIM, which MicroEmulator lacks): the contacts are
 * read from the file named by the system property wauwwee.contacts, one contact
 * a line as "name;phone;email". Only the members the MIDlet calls are here.
 */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;

public final class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    private static final PIM instance = new PIM();

    private PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int pimListType, int mode) throws IOException {
        final Vector contacts = new Vector();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("wauwwee.contacts")))) {
            final String[] values = (line + ";;").split(";", -1);
            if (line.trim().length() > 0) {
                contacts.addElement(new Contact() {
                    public int countValues(int field) {
                        return getString(field, 0).length() > 0 ? 1 : 0;
                    }

                    public String getString(int field, int index) {
                        return values[field == FORMATTED_NAME ? 0 : field == TEL ? 1 : 2].trim();
                    }
                });
            }
        }
        return new ContactList() {
            public Enumeration items() {
                return contacts.elements();
            }

            public void close() {
            }
        };
    }
}
