/* Stand-in (see PIM): the list of contacts. */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
