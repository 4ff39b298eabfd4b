/*
 * Holds one named value plus an optional type, namespace, comment and critical flag; equality
 * looks only at the name, and cloning copies every field.
 */
package TalvoLio;

public class Attribute implements Cloneable  {

    public String namespace;
    public String type;

    public String name;
    public String comment;
    public boolean critical;
    public String value;

    /**
     * The default constructor sets every string field to an empty string and critical to false.
     */
    public Attribute() {
        this("", "", "", "", "", false);
    }
    public Attribute(String name, String value) {
        this(name, value, "", "", "", false);
    }

    public Attribute(String name, String value, String type, String namespace, String comment, boolean critical) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.namespace = namespace;
        this.comment = comment;
        this.critical = critical;
    }

    public boolean equals(Object anObject) {
        // A String argument matches when it equals the name, so an attribute named x equals "x"
        // whatever its value.
        if (anObject instanceof String) return name.equals(anObject);
        else if (anObject instanceof Attribute) {
            Attribute attr2 = (Attribute)anObject;
            return name.equals(attr2.name);
        }
        else return super.equals(anObject);
    }

    public String toString() {
        return name + "=" + value;
    }

    /**
     * This is a field-by-field copy; every field is a String or a boolean, so the copy shares
     * nothing mutable.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
