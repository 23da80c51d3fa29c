/*
 * Keeps a tag's attributes as a singly linked list threaded through each attribute's sibling link.
 * Head and tail references let append and insert both run in constant time. Callers walk the list
 * with the iterator or flatten it into a name-to-value map.
 */
package nu.bi.coreapp.treebuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class AttributeList {

    public Attribute head = null;
    public Attribute tail = null;

    // AttributeList methods (Operations for the attribute list)
    public void append(Attribute attr) {
        if (attr != null) {
            // A null attribute is ignored, and the first one added becomes both head and tail.
            if (head == null) {
                head = attr;
                tail = attr;
            } else {
                // Linking onto the old tail before moving tail keeps the chain unbroken.
                tail.setNext(attr);
                tail = attr;
            }
        }
    }

    public Iterator getIterator() {
        return new AttributeIterator(head);
    }

    public boolean hasAttributes() {
        return (head != null);
    }

    public void insert(Attribute attr) {
        if (attr != null) {
            if (head == null) {
                head = attr;
                tail = attr;
            } else {
                // Insert puts the attribute in front and leaves tail alone, so tail only moves
                // here when the list was empty.
                attr.setNext(head);
                head = attr;
            }
        }
    }

    public HashMap<String, String> toMap() {

        // get attributes of node
        HashMap<String, String> tobeReturned = new HashMap<>();
        Iterator iter = this.getIterator();
        while (iter.hasNext()) {
            Attribute attr = (Attribute)iter.next();
            // With duplicate names the later attribute wins, since each put overwrites the earlier
            // value.
            tobeReturned.put(attr.getName(), attr.getValue());
        }

        // return the output
        return tobeReturned;

    }

    public static class AttributeIterator implements Iterator {

        public Attribute current = null;

        public AttributeIterator(Attribute head)  { current = head; }
        public boolean hasNext()           { return (current != null); }

        /**
         * Returns the current attribute and steps along getNext, throwing once the chain is used
         * up.
         */
        public Object next() throws NoSuchElementException {
            if (current == null)
                throw new NoSuchElementException();
            Attribute ret = current;
            current = current.getNext();
            return ret;
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

    } // end AttributeIterator class

} // .AttributeList class
