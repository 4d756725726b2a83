/*
 * Serializable contact name and number whose equality looks only at the last ten characters of the
 * number after spaces are removed.
 */
package com.ralrovo.acr.models;

import java.io.Serializable;

public class ContactsInfo implements Serializable {
    public String name;
    public String number;
    /**
     * transient, so selection is not kept across serialization and resets to false.
     */
    public transient boolean selected;

    @Override
    public boolean equals(Object obj) {
        String n1 = number, t_n1 = n1.replace(" ", "");
        // For "+1 555 010 1234" the spaceless form has 12 characters, so this keeps "5550101234",
        // which equals the plain "555 010 1234".
        n1 = t_n1.length() > 10 ? t_n1.substring(t_n1.length() - 10) : t_n1;

        String n2 = ((ContactsInfo) obj).number, t_n2 = n2.replace(" ", "");
        n2 = t_n2.length() > 10 ? t_n2.substring(t_n2.length() - 10) : t_n2;

        return n1.equals(n2);
    }

    @Override
    public int hashCode() {
        // The same digits that equals compares, so equal contacts share a hash.
        String n = number.replace(" ", "");
        return (n.length() > 10 ? n.substring(n.length() - 10) : n).hashCode();
    }

    @Override
    public String toString() {
        return name + ";" + number;
    }
}
