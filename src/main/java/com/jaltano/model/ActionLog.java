/*
 * Serializable record of an action, with a type taken from ActionType, a subject and a count; no
 * constructor or setter is defined, so its values come from deserialization.
 */
package com.jaltano.model;

import java.io.Serializable;

public class ActionLog<T> implements Serializable {
    private ActionType type;
    private String subject;
    private int count;

    public enum ActionType {
        whitelist,
        withdraw,
        deposit,
        cancel,
        market
    }

    public ActionType getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public int getIconRes() {
        return count;
    }


}
