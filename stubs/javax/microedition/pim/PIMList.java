/* Stand-in (see PIM): a list of phone book items. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items();

    void close();
}
