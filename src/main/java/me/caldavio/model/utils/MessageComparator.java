package me.caldavio.model.utils;

import java.util.Comparator;

import me.caldavio.model.Message;

/**
 * This class implements a comparator for messages to sort them by
 * timestamp, so that a user can see a chat history ordered.
 */
public class MessageComparator implements Comparator<Message> {

    @Override
    public int compare(Message lhs, Message rhs) {
        // Ascending order: the earlier timestamp sorts first, and equal timestamps compare as 0.
        return lhs.getTimestamp().compareTo(rhs.getTimestamp());
    }
}
