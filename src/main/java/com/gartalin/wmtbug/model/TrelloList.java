/*
 * A Trello list's id and name; the name is matched and the id is used.
 */
package com.gartalin.wmtbug.model;

public class TrelloList {
    public String id;
    public String name;
}
