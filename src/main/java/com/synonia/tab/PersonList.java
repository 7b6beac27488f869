/*
 * An ArrayList of Person with lookups by id and name, reordering and JSON conversion. Lookups scan
 * in list order and return the first match, so with duplicate ids the earliest entry wins. Several
 * methods read the shared BillSplitSession: moveOthersLast and toJsonForDisplay depend on its
 * owner flag and current user, and the JSON constructor can replace parsed entries with the
 * session's existing Person objects.
 */
package com.synonia.tab;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonList extends ArrayList<Person> {

    public boolean hasPersonId(int userId) {
        return findById(userId) != null;
    }


    /**
     * Matches without regard to case, so "ann" finds "Ann"; the argument must be non-null because
     * equalsIgnoreCase is called on it.
     */
    public boolean containsName(String name) {
        for (Person person : this) {
            if (name.equalsIgnoreCase(person.getName())) {
                return true;
            }
        }
        return false;
    }

    public Person findById(int userId) {
        for (Person person : this) {
            if (person.getUserId() == userId) {
                return person;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no person has the id.
     */
    public int indexOfId(int userId) {
        int i = 0;
        for (Person person : this) {
            if (person.getUserId() == userId) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public int countTemporary() {
        int count = 0;
        for (Person person : this) {
            if (person.isTemporary()) count++;
        }
        return count;
    }

    /**
     * Sets all persons for which isOtherUser() == true to the end of the PersonList,
     * preserving their relative order.
     */
    public PersonList moveOthersLast() {
        // Removing through the iterator avoids a ConcurrentModificationException; the removed
        // people are appended afterwards in their old order, so [A, other B, C] becomes [A, C, B].
        ArrayList<Person> others = new PersonList();
        Iterator<Person> it = this.iterator();
        while (it.hasNext()) {
            Person person = it.next();
            if (person.isOtherUser()) {
                others.add(person);
                it.remove();
            }
        }
        this.addAll(others);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PersonList: [");
        for (Person p : this) {
            sb.append(p.getName()).append(" (");
            sb.append(p.getUserId()).append("), ");
        }
        if (!isEmpty()) {
            // Drops the trailing ", " left by the last entry; an empty list prints "PersonList:
            // []".
            sb.replace(sb.length() - 2, sb.length(), "");
        }
        sb.append("]");
        return sb.toString();
    }

    public JSONArray birthdayIdsJson() {
        JSONArray jsonArray = new JSONArray();
        for (Person person : this) {
            if (person.isBirthday()) {
                jsonArray.put(person.getUserId());
            }
        }
        return jsonArray;
    }

    public JSONArray toJsonArray(boolean includeItems) {
        JSONArray jsonArray = new JSONArray();
        for (Person person : this) {
            jsonArray.put(person.toJson(includeItems));
        }
        return jsonArray;
    }

    /**
     * @return a JSONArray of persons including their items. As the owner it holds the
     * current user and temporary persons, otherwise only the current person.
     */
    public JSONArray toJsonForDisplay() {
        JSONArray jsonArray = new JSONArray();
        BillSplitSession session = BillSplitSession.INSTANCE;
        if (session.isOwner()) {
            for (Person person : this) {
                if (person.isCurrentUser() || person.isTemporary()) {
                    jsonArray.put(person.toJson(true));
                }
            }
        } else {
            // For a non-owner the array always holds exactly one entry, the session's current
            // person.
            jsonArray.put(session.getCurrentPerson().toJson(true));
        }
        return jsonArray;
    }

    public PersonList() {
        super();
    }

    public PersonList(PersonList personList) {
        super(personList);
    }

    /**
     * Entries whose element is not a JSON object are skipped. With findById, each parsed person is
     * replaced by the session's Person with the same id, and findById yields null when no such
     * person exists, so the list can then hold null entries.
     */
    public PersonList(JSONArray peopleJson, boolean findById) {
        super();

        for (int i = 0; i < peopleJson.length(); i++) {
            try {
                JSONObject json = peopleJson.getJSONObject(i);
                Person person = new Person(json);
                if (findById) {
                    add(BillSplitSession.INSTANCE.people.findById(person.getUserId()));
                } else {
                    add(person);
                }
            } catch (JSONException e) {
            }
        }
    }
}
