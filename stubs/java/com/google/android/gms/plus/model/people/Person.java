// Stand-in for a Google+ person: the name of the signed-in account.
package com.google.android.gms.plus.model.people;

public class Person {

    private final Name name;

    public Person(String givenName) {
        this.name = new Name(givenName);
    }

    public Name getName() {
        return name;
    }

    public static class Name {

        private final String givenName;

        Name(String givenName) {
            this.givenName = givenName;
        }

        public String getGivenName() {
            return givenName;
        }
    }
}
