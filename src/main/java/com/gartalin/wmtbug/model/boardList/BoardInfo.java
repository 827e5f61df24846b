/*
 * A board's id and its lists, which are searched for the report list.
 */
package com.gartalin.wmtbug.model.boardList;

import com.gartalin.wmtbug.model.TrelloList;

import java.util.List;

public class BoardInfo {
    public String id;
    public List<TrelloList> lists;
}
